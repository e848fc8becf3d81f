package com.calvodex.servicedesk.utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The JSON a scheduled job gets of the record it works on.
 */
public class JSONUtil {

    private static final JSONUtil INSTANCE = new JSONUtil();

    public static JSONUtil getInstance() {
        return INSTANCE;
    }

    /** The record before and after, the additional info, the module, the operation and the action id. */
    public JSONObject getCompleteJSONObject(Object newBean, Object newDO, Object oldBean, Map additionalInfo, Object oldDO, String module, String operation, Long actionId) {
        return new JSONObject().put("new", newBean).put("old", oldBean).put("additional_info", additionalInfo == null ? null : new JSONObject(additionalInfo))
                .put("module", module).put("operation", operation).put("action_id", actionId);
    }
}
