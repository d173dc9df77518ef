// Stand-in for the host's API: a plain field column.
package com.fr.data.dao;

import com.fr.data.core.db.tableObject.ColumnSize;

public class CommonFieldColumnMapper extends FieldColumnMapper {
    public CommonFieldColumnMapper(String fieldName, int sqlType, String columnName, ColumnSize size, boolean nullable) {
        super(fieldName);
    }
}
