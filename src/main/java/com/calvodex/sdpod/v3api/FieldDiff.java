package com.calvodex.sdpod.v3api;

/**
 * One changed field: its name with the value before and after the change.
 */
public class FieldDiff {

    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** The additional-fields holder the field is under; the fields here are the entity's own. */
    public String getUDFHolder() {
        return null;
    }

    /** The fields whose values differ between two beans of an entity (a null bean counts as empty). */
    public static java.util.Map<String, FieldDiff> getDiff(com.calvodex.sdpod.v3api.bean.EntityBeanObject oldBean, com.calvodex.sdpod.v3api.bean.EntityBeanObject newBean) {
        return com.calvodex.sdpod.v3api.utils.EntityBeanUtil.getDiff(oldBean, newBean);
    }
}
