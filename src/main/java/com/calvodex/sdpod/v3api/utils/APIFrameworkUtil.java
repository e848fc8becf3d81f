package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * Metadata helpers of the v3 API.
 */
public class APIFrameworkUtil {

    /** The field marking an inactive (deleted) record (metadata "inactive": true), or null. */
    public static Field getInactiveField(Entity entity) {
        for (Field field : EntityFields.getFields(entity)) {
            if (field.getDefinition().optBoolean("inactive")) {
                return field;
            }
        }
        return null;
    }

    public static NavigationInfo getNavigationInfo(String reqPath) throws Exception {
        return SDPAPIUtil.getNavigationInfo(reqPath);
    }

    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        return ((DefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
    }

    /** The text of a value with HTML's special characters escaped. */
    public static String encodeHTML(Object value) {
        return value == null ? null : org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(value.toString());
    }
}
