// Stand-in for the host's API: maps a class to a table of the platform database.
package com.fr.data.dao;

import com.fr.data.core.db.dml.Table;

public class ObjectTableMapper {
    private final Class classType;
    private final Table table;
    private final FieldColumnMapper[] mappers;

    public ObjectTableMapper(Class classType, Table table, FieldColumnMapper[] mappers) {
        this.classType = classType;
        this.table = table;
        this.mappers = mappers;
    }

    public Class getClassType() {
        return classType;
    }

    public FieldColumnMapper[] getFieldColumnMappers() {
        return mappers;
    }
}
