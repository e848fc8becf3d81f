package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * One field of an entity as the metadata (v3-entities.json) declares it: its API name, where it
 * is stored (table, column) and, for a reference, the entity it refers to.
 */
public class Field {

    protected final JSONObject def;
    private final Entity entity;

    public Field(Entity entity, JSONObject def) {
        this.entity = entity;
        this.def = def;
    }

    public String getName() {
        return def.getString("name");
    }

    public String getTableName() {
        return def.optString("table", null);
    }

    public String getColumnName() {
        return def.optString("column", null);
    }

    public String getRefEntityName() {
        return def.optString("ref", null);
    }

    public Entity getRefEntity() {
        return getRefEntityName() == null ? null : Entity.getByName(getRefEntityName());
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isIdentifier() {
        return def.optBoolean("identifier");
    }

    public boolean isGroupHolder() {
        return def.optBoolean("group");
    }

    public boolean isCollection() {
        return def.optBoolean("collection");
    }

    public boolean isAddRefEntityEnabled() {
        return def.optBoolean("add_ref");
    }

    public boolean appendOnEdit() {
        return def.optBoolean("append_on_edit");
    }

    public boolean isDeletePriorityHighest() {
        return def.optBoolean("delete_priority_highest");
    }

    public boolean isUDFHolder() {
        return def.optBoolean("udf");
    }

    /** A mandatory field must be given (not null, not empty) on add. */
    public boolean isMandatory() {
        return def.optBoolean("mandatory");
    }

    /** A read-only field is answered but never written from input. */
    public boolean isReadOnly() {
        return def.optBoolean("read_only") || isIdentifier();
    }

    /** A virtual field has no storage of its own (input only, or searched through handler code). */
    public boolean isVirtual() {
        return def.optBoolean("virtual") || getTableName() == null;
    }

    public boolean isHtml() {
        return def.optBoolean("html");
    }

    public String getSingularFieldName() {
        return def.optString("singular", getName());
    }

    public FieldType getFieldType() {
        return FieldType.valueOf(def.optString("type", "string").toUpperCase());
    }

    public String getDisplayValue() {
        return def.optString("display_name", getName());
    }

    /** The metadata of the field (for metainfo). */
    public JSONObject getDefinition() {
        return def;
    }
}
