package com.fr.fs;

import com.fr.data.core.db.DBUtils;
import com.fr.record.DBRecordManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Stand-in of the report platform's API: the platform's data, created from schema.sql where absent.
 */
public class FSContext {

    /**
     * The statements of schema.sql, read once; initData runs on every request of the service.
     */
    private static final String[] SCHEMA;

    static {
        Scanner scanner = new Scanner(FSContext.class.getResourceAsStream("schema.sql"), "UTF-8");
        SCHEMA = scanner.useDelimiter("\\A").next().replaceAll("--[^\n]*", "").split(";");
        scanner.close();
    }

    public static void initData() throws Exception {
        Connection con = DBRecordManager.getDB().createConnection();
        try {
            Statement statement = con.createStatement();
            for (String sql : SCHEMA) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
            DBUtils.closeStatement(statement);
        } finally {
            DBUtils.closeConnection(con);
        }
    }
}
