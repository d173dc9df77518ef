// Stand-in for the host's API: a column to add to a table.
package com.fr.data.core.db.tableObject;

public class Column {
    private final String name;
    private final int type;

    public Column(String name, int type, ColumnSize size, int defaultValue, boolean nullable, boolean primaryKey, boolean autoIncrement) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
