package com.fr.data.core.db.dml;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in of the report platform's API: conditions joined by AND, each a column, an operator
 * (0 =, 3 >=, 5 <=) and a value bound as a parameter of its java.sql.Types type.
 */
public class Where {

    private final List<String> conditions = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Object> values = new ArrayList<Object>();

    public void addColumn(String column, int sqlType, int operator, Object value) {
        conditions.add(column + " " + operatorOf(operator) + " ?");
        types.add(sqlType);
        values.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
    }

    private static String operatorOf(int operator) {
        switch (operator) {
            case 0:
                return "=";
            case 3:
                return ">=";
            case 5:
                return "<=";
            default:
                throw new IllegalArgumentException("unknown operator: " + operator);
        }
    }

    String toSQL() {
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    void bind(PreparedStatement ps) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i), types.get(i));
        }
    }
}
