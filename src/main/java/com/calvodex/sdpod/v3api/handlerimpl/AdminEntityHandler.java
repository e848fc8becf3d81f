package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

/**
 * The base handler of the admin settings entities: how a record and the records it refers to are
 * named in the admin audit history.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    /** The record's name: the value of the entity's name field in the record's rows, or null. */
    protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field nameField = entity.getFieldByName(entity.getNameFieldName());
        if (nameField == null || nameField.isVirtual() || !dataObject.containsTable(nameField.getTableName())) {
            return null;
        }
        Object value = dataObject.getFirstValue(nameField.getTableName(), nameField.getColumnName());
        return value == null ? null : value.toString();
    }

    /** The value a reference field's column holds, as the history shows it (the value itself). */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        return value;
    }
}
