package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * One write of an entity record: the request, the operation, the record id, the new bean and the
 * bean before the write, and the fields that differ.
 */
public class EntityEvent {

    public APIRequest request;
    public EntityOperation operation;
    public Long entityId;
    public EntityBeanObject new_beanobj;
    public EntityBeanObject old_ro_beanobj;
    public Map<String, FieldDiff> differingValues;

    public EntityEvent(APIRequest request, EntityOperation operation, Long entityId, EntityBeanObject newBean, EntityBeanObject oldBean, Map<String, FieldDiff> differingValues) {
        this.request = request;
        this.operation = operation;
        this.entityId = entityId;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
        this.differingValues = differingValues;
    }

    public Entity getEntity() {
        return request.entity;
    }
}
