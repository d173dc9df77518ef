// Stand-in for the host's API: maps an object field to a table column.
package com.fr.data.dao;

public abstract class FieldColumnMapper {
    private final String fieldName;

    protected FieldColumnMapper(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
