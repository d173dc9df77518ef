// Stand-in for the host's API: the primary key field column.
package com.fr.data.dao;

import com.fr.data.core.db.tableObject.ColumnSize;

public class PrimaryKeyFCMapper extends FieldColumnMapper {
    public PrimaryKeyFCMapper(String fieldName, int sqlType, ColumnSize size) {
        super(fieldName);
    }

    public PrimaryKeyFCMapper(String fieldName, int sqlType, ColumnSize size, boolean nullable, boolean autoIncrement) {
        super(fieldName);
    }
}
