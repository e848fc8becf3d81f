package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The bean of an asset (asset, and through its subclasses the workstation family and the CI
 * views): the owner user, department and "used by" asset of the input, and whether the caller
 * changed the association (the key association_change).
 */
public class AssetBean extends EntityBeanObject {

    /** True or false when the input says so (association_change), null when it says nothing. */
    public Boolean getAssociationChange() {
        Object value = opt("association_change");
        return value instanceof Boolean ? (Boolean) value : value == null || JSONObject.NULL.equals(value) ? null : Boolean.valueOf(value.toString());
    }

    public Long getUsedByAssetID() {
        return refId("used_by_asset");
    }

    public Long getUserID() {
        return refId("user");
    }

    public Long getDepartmentID() {
        return refId("department");
    }

    /** The id of a reference value ({id} or a bare id), null when absent or null. */
    protected Long refId(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String && !((String) value).isEmpty() ? Long.valueOf((String) value) : null;
    }
}
