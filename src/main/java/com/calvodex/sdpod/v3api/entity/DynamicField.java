package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined field of a UDF holder: its definition (name, type, display_type, display_name,
 * selectable, relational_mapping "TABLE.COLUMN") and the alias id it was made from.
 */
public class DynamicField extends Field {

    private final Field udfHolder;
    private final Long aliasId;

    public DynamicField(Field udfHolder, JSONObject def, Long aliasId) {
        super(udfHolder.getEntity(), def);
        this.udfHolder = udfHolder;
        this.aliasId = aliasId;
        String mapping = def.optString("relational_mapping", null);
        if (mapping != null && mapping.contains(".")) {
            def.put("table", mapping.substring(0, mapping.indexOf('.')));
            def.put("column", mapping.substring(mapping.indexOf('.') + 1));
        }
    }

    public Field getUDFHolder() {
        return udfHolder;
    }

    public Long getAliasId() {
        return aliasId;
    }
}
