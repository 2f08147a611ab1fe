package com.fr.fs;

import com.fr.data.core.db.DBUtils;
import com.fr.record.DBRecordManager;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Stand-in of the report platform's API: the platform's data, created from schema.sql where absent.
 */
public class FSContext {

    public static void initData() throws Exception {
        InputStream in = FSContext.class.getResourceAsStream("schema.sql");
        String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Connection con = DBRecordManager.getDB().createConnection();
        try {
            Statement statement = con.createStatement();
            for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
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
