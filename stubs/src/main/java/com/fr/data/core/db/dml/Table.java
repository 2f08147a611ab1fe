package com.fr.data.core.db.dml;

/**
 * Stand-in of the report platform's API: a table named in a statement.
 */
public class Table {

    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
