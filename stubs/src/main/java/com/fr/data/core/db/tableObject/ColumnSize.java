// Stand-in for the host's API: a column size.
package com.fr.data.core.db.tableObject;

public class ColumnSize {
    private final int size;

    public ColumnSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
