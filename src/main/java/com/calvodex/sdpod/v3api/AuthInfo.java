package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What is being authorized: the operation (and custom operation name), the field of a parent the
 * entity is reached through, the parent, and the record as it was before an update.
 */
public class AuthInfo {
    public String operationName;
    public EntityOperation originalEntityOperation;
    public Field referringField;
    public NavigationInfo parentInfo;
    public EntityBeanObject oldBean;

    public AuthInfo(EntityOperation operation, String operationName, NavigationInfo parentInfo) {
        this.originalEntityOperation = operation;
        this.operationName = operationName;
        this.parentInfo = parentInfo;
        this.referringField = parentInfo == null ? null : parentInfo.getRefField();
    }
}
