package com.fr.data.core.db.dialect;

import java.sql.Connection;

/**
 * Stand-in of the report platform's API: gives the dialect of a connection.
 */
public class DialectFactory {

    public static Dialect generateDialect(Connection conn) {
        return new Dialect();
    }
}
