package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of a request: the parsed input_data (entity data under the entity name, or list_info),
 * the ids addressed, the other request parameters and files.
 */
public class InputData {

    private final JSONObject inputJSON;
    private final Entity entity;
    private final Long[] entityIds;
    private Long entityId;
    private Object currentEntityId;
    private EntityBeanObject currentBean;
    private ListInfo listInfo;
    private Map<String, String[]> params = new HashMap<String, String[]>();
    private String contextParam;
    private List<UploadedFileItem> fileList = new ArrayList<UploadedFileItem>();

    public InputData(JSONObject inputJSON, Entity entity, Long[] entityIds) {
        this.inputJSON = inputJSON == null ? null : (JSONObject) normalize(inputJSON);
        this.entity = entity;
        this.entityIds = entityIds;
    }

    /** Integral numbers become Long (org.json gives Integer for small ones), in place. */
    public static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : new ArrayList<String>(json.keySet())) {
                json.put(key, normalize(json.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, normalize(array.get(i)));
            }
        }
        return value;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /**
     * The bean of the record being processed: the object under the entity name in input_data, in
     * a bulk request the element of the plural array with the current id (its keys tracked), or
     * the bean the handler set (an update overlays the stored record).
     */
    public EntityBeanObject getCurrentBeanObject() {
        if (currentBean == null && entity != null) {
            currentBean = entity.getNewBeanObject();
            JSONObject given = inputJSON == null ? null : entityIds == null ? inputJSON.optJSONObject(entity.getName())
                    : AssetApiUtil.getInputJSONForBulkOp(inputJSON.optJSONArray(entity.getPluralName()), getCurrentEntityID());
            if (given != null) {
                for (String key : given.keySet()) {
                    currentBean.putTracked(key, given.get(key));
                }
            }
        }
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        this.currentBean = bean;
    }

    public Object getCurrentEntityID() {
        return currentEntityId != null ? currentEntityId : entityId;
    }

    public void setCurrentEntityID(Object id) {
        this.currentEntityId = id;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long[] getEntityIDs() {
        return entityIds;
    }

    /** The list_info of input_data (an empty one when absent). */
    public ListInfo getListInfo() {
        if (listInfo == null) {
            JSONObject info = inputJSON == null ? null : inputJSON.optJSONObject("list_info");
            listInfo = new ListInfo(null, info == null ? new JSONObject() : info);
        }
        return listInfo;
    }

    public void setListInfo(ListInfo listInfo) {
        this.listInfo = listInfo;
    }

    public Map<String, String[]> getParams() {
        return params;
    }

    public void setParams(Map<String, String[]> params) {
        this.params = params;
    }

    public String getContextParam() {
        return contextParam;
    }

    public void setContextParam(String contextParam) {
        this.contextParam = contextParam;
    }

    public List<UploadedFileItem> getFileList() {
        return fileList;
    }
}
