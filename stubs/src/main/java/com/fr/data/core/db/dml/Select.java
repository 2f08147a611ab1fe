package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in of the report platform's API: SELECT * FROM a table under a Where, with its values
 * bound as parameters.
 */
public class Select {

    private final Table table;
    private final Where where;

    public Select(Table table, Where where, Dialect dialect) {
        this.table = table;
        this.where = where;
    }

    public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table.getName() + where.toSQL());
        where.bind(ps);
        return ps;
    }
}
