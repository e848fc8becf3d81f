package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Last touch on each bean answered: in a list with fields_required, only those fields (and id)
 * stay.
 */
public class DefaultEntityTransformer {

    protected Entity entity;

    public DefaultEntityTransformer(Entity entity) {
        this.entity = entity;
    }

    public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
        if (required != null && !required.isEmpty()) {
            for (String key : new ArrayList<String>(bean.keySet())) {
                if (!"id".equals(key) && !required.contains(key)) {
                    bean.remove(key);
                }
            }
        }
    }

    /** {id, name, ...} of a referenced record. */
    public JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
        return ((DefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(id);
    }

    /** A field value as a mail shows it: the name of a reference, the text of anything else. */
    public String getTransformedValueForMail(Field field, Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).optString("name", ((JSONObject) value).optString("id"));
        }
        return value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
    }
}
