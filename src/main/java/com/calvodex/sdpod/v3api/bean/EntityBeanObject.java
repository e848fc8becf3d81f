/*
 * Holds one record as a JSON object tied to its Entity metadata, with Field-based accessors that
 * look values up by the field's name. Values put through putTracked are recorded in an
 * insertion-ordered key set, which isUserGivenField and getTrackedJSONKeys read. When the partial
 * flag is set, opt fetches the full record once through the entity's handler, by this object's id,
 * and fills in only the keys not yet present. clone copies the values, tracked keys and flag into
 * a fresh bean of the same entity.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON of one entity record. It remembers the keys the caller gave (tracked keys) and, as a
 * partial object, loads the rest of the record the first time a missing key is read.
 */
public class EntityBeanObject extends JSONObject implements Cloneable {

    private Entity entity;
    /**
     * Holds the keys the caller gave, in the order first given. A key given twice is kept once,
     * and it stays even if a later put overwrites its value.
     */
    private Set<String> trackedKeys = new LinkedHashSet<String>();
    /**
     * While true, the first read of an absent key triggers one load of the full record.
     */
    private boolean partial;

    public static EntityBeanObject getNewBeanObject(Entity entity) {
        return entity.getNewBeanObject();
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public Long getId() {
        // Reads through super.opt so that reading the id never starts the partial load, since opt
        // itself calls getId. A numeric id gives its long value, for example 12.0 gives 12. A
        // string id is parsed, and a non-numeric string throws NumberFormatException. Any other
        // value, or no id, gives null.
        Object id = super.opt("id");
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return (id instanceof String) ? Long.valueOf((String) id) : null;
    }

    /** Puts a value the caller gave, remembering its key. */
    public void putTracked(String key, Object value) {
        put(key, value);
        trackedKeys.add(key);
    }

    public Collection<String> getTrackedJSONKeys() {
        return trackedKeys;
    }

    public boolean isUserGivenField(String key) {
        return trackedKeys.contains(key);
    }

    public void setPartialObject(boolean partial) {
        this.partial = partial;
    }

    public void setValue(String key, Object value) {
        // Stores JSONObject.NULL for null so the key stays present. org.json's put with a null
        // value would remove the key instead.
        put(key, value == null ? JSONObject.NULL : value);
    }

    public Object get(Field field) {
        return opt(field.getName());
    }

    public JSONArray getJSONArray(Field field) {
        return getJSONArray(field.getName());
    }

    public JSONObject getJSONObject(Field field) {
        return getJSONObject(field.getName());
    }

    public EntityBeanObject put(Field field, JSONArray value) {
        put(field.getName(), value);
        return this;
    }

    /** The reference under key as a bean of the referenced entity. */
    public EntityBeanObject getEntityBeanObject(String key) {
        Field field = entity == null ? null : entity.getFieldByName(key);
        // Uses the bean class of the field's referenced entity when the metadata declares one.
        // Otherwise it falls back to a plain bean with no entity set.
        EntityBeanObject bean = field != null && field.getRefEntity() != null ? field.getRefEntity().getNewBeanObject() : new EntityBeanObject();
        // getJSONObject throws JSONException when the key is absent or not an object. The entries
        // are copied one by one, so nested values are shared with this bean, not duplicated.
        JSONObject value = getJSONObject(key);
        for (String valueKey : value.keySet()) {
            bean.put(valueKey, value.get(valueKey));
        }
        return bean;
    }

    public Object opt(String key) {
        // Loads only when the key is absent, the entity is known and the record has an id. A key
        // that is present, even holding JSONObject.NULL, never triggers the load.
        if (partial && key != null && !has(key) && entity != null && getId() != null) {
            // Cleared before loading, so the load runs at most once per bean, even when it fails.
            partial = false;
            try {
                JSONObject full = ((DefaultEntityHandler) entity.getHandlerInstance()).get(getId());
                for (String fullKey : full.keySet()) {
                    // Values already in the bean, including the caller's edits, win over the
                    // loaded ones.
                    if (!has(fullKey)) {
                        put(fullKey, full.get(fullKey));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load " + entity.getName() + " " + getId(), e);
            }
        }
        return super.opt(key);
    }

    public Object clone() {
        EntityBeanObject copy = entity != null ? entity.getNewBeanObject() : new EntityBeanObject();
        // Round-trips through the JSON text for a deep copy, so the clone shares no nested objects
        // with this bean. The parsed copy is passed through InputData.normalize before its values
        // are copied.
        JSONObject deep = (JSONObject) InputData.normalize(new JSONObject(toString()));
        for (String key : deep.keySet()) {
            copy.put(key, deep.get(key));
        }
        // The clone gets its own set, so a later putTracked on either bean does not affect the
        // other.
        copy.trackedKeys = new LinkedHashSet<String>(trackedKeys);
        copy.partial = partial;
        return copy;
    }

    public boolean has(Field field) {
        // A key holding JSONObject.NULL counts as present, because opt returns it rather than
        // null. On a partial bean this check may start the full load.
        return opt(field.getName()) != null;
    }
}
