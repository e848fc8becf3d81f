/*
 * Wraps the list_info object of input_data. fields_required is read once, in the constructor, and
 * start_index and row_count are read on each call, with defaults and bounds. The caller can
 * replace the required fields and set the allowed-values information afterwards.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: search (search_fields, search_criteria, gsearch), filter_by,
 * fields_required, sort_field/sort_order, start_index/row_count, get_total_count.
 */
public class ListInfo {

    /** For an allowed-values list: the field whose values are listed and the entity holding it. */
    public static class AllowedValuesInfo {
        private final Entity referringEntity;
        private final Field referringField;

        public AllowedValuesInfo(Entity referringEntity, Field referringField) {
            this.referringEntity = referringEntity;
            this.referringField = referringField;
        }

        public Entity getReferringEntity() {
            return referringEntity;
        }

        public Field getReferringField() {
            return referringField;
        }
    }

    private final JSONObject listInfo;
    private List<String> fieldsRequired;
    private AllowedValuesInfo allowedValuesInfo;

    public ListInfo() {
        this(null, new JSONObject());
    }

    public ListInfo(Object unused, JSONObject listInfo) {
        // A null object is replaced by an empty one, so the getters below never see null.
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        JSONArray required = this.listInfo.optJSONArray("fields_required");
        // Without fields_required, getRequiredFields returns null rather than an empty list.
        if (required != null) {
            fieldsRequired = new ArrayList<String>();
            for (int i = 0; i < required.length(); i++) {
                fieldsRequired.add(required.getString(i));
            }
        }
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public List<String> getRequiredFields() {
        return fieldsRequired;
    }

    public void setFieldsRequired(List<String> fieldsRequired) {
        this.fieldsRequired = fieldsRequired;
    }

    public AllowedValuesInfo getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    public void setAllowedValuesInfo(AllowedValuesInfo allowedValuesInfo) {
        this.allowedValuesInfo = allowedValuesInfo;
    }

    public boolean getTotalCount() {
        // Absent or non-boolean values give false.
        return listInfo.optBoolean("get_total_count");
    }

    public JSONArray getGroupByFields() {
        return listInfo.optJSONArray("group_by");
    }

    /** 1-based index of the first row (1 when absent or below 1). */
    public int getStartIndex() {
        // For example, 0 or -5 give 1, and 21 stays 21.
        return Math.max(1, listInfo.optInt("start_index", 1));
    }

    /** Rows per page: row_count, 10 when absent, at most 100. */
    public int getRowCount() {
        // For example, absent gives 10, 0 or -3 give 1, and 500 gives 100.
        return Math.min(100, Math.max(1, listInfo.optInt("row_count", 10)));
    }
}
