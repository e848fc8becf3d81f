package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Comparisons of beans; beans of records.
 */
public class EntityBeanUtil {

    /** A bean of the record holding only its id; the rest is read when first asked for. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = entity.getNewBeanObject();
        bean.put("id", id);
        bean.setPartialObject(true);
        return bean;
    }

    /** The keys whose values differ between the two beans (a null bean counts as empty), by key. */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> toReturn = new LinkedHashMap<String, FieldDiff>();
        Set<String> keys = new LinkedHashSet<String>();
        if (oldBean != null) {
            keys.addAll(oldBean.keySet());
        }
        if (newBean != null) {
            keys.addAll(newBean.keySet());
        }
        for (String key : keys) {
            Object oldValue = oldBean == null ? null : oldBean.opt(key);
            Object newValue = newBean == null ? null : newBean.opt(key);
            if (!String.valueOf(idOf(oldValue)).equals(String.valueOf(idOf(newValue)))) {
                toReturn.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return toReturn;
    }

    /** A reference value compares by its id. */
    private static Object idOf(Object value) {
        return value instanceof JSONObject && ((JSONObject) value).has("id") ? ((JSONObject) value).get("id") : value;
    }
}
