package com.fr.record;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in of the report platform's API: the platform's database, an H2 database whose JDBC URL is
 * the system property fr.db.url (default a file database in the working folder, open to a second
 * process while the server runs).
 */
public class DBRecordManager {

    public static final String DEFAULT_URL = "jdbc:h2:./fr_platform;AUTO_SERVER=TRUE";

    private static final DBRecordManager INSTANCE = new DBRecordManager();

    public static DBRecordManager getDB() {
        return INSTANCE;
    }

    /**
     * A new connection to the database; the caller closes it.
     */
    public Connection createConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("fr.db.url", DEFAULT_URL), "sa", "");
    }
}
