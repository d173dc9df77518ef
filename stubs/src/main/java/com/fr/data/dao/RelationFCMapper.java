// Stand-in for the host's API: a relation column (type only).
package com.fr.data.dao;

public abstract class RelationFCMapper extends FieldColumnMapper {
    protected RelationFCMapper(String fieldName) {
        super(fieldName);
    }
}
