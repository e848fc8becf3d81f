package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import org.json.JSONObject;

/**
 * The record a workflow runs on: the bean before and after the operation. A rule's variables are
 * read from the new bean, a dotted path going into referenced objects ("site.name"); a reference
 * given by its id alone is read first.
 */
public class EntityDOHolder implements VariableHolder {

    private final Entity entity;
    private final JSONObject oldObj;
    private final JSONObject newObj;

    public EntityDOHolder(Entity entity, JSONObject oldObj, JSONObject newObj) {
        this.entity = entity;
        this.oldObj = oldObj;
        this.newObj = newObj;
    }

    public Entity getEntity() {
        return entity;
    }

    public Object getOldEntityObject() {
        return oldObj;
    }

    public Object getNewEntityObject() {
        return newObj;
    }

    public BaseType getValue(Variable variable) throws Exception {
        Object value = newObj;
        Entity current = entity;
        for (String part : variable.getName().split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            Field field = current == null ? null : current.getFieldByName(part);
            current = field == null ? null : field.getRefEntity();
            // a reference given by its id alone (a record not yet written) is read
            if (current != null && value instanceof JSONObject && ((JSONObject) value).length() == 1 && ((JSONObject) value).has("id")) {
                value = ((DefaultEntityHandler) current.getHandlerInstance()).getPartialData(((JSONObject) value).getLong("id"));
            }
        }
        return new BaseType(value);
    }
}
