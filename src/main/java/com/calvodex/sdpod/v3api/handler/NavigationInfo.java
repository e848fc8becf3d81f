/*
 * Records one step of the path to a nested entity: the parent entity and id, the parent field that
 * leads to the child and, optionally, the parent's own navigation, forming a chain toward the top
 * record. The second constructor starts a chain with no grandparent and keeps an already loaded
 * parent bean. The parent bean can also be set later.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Where a request's entity is reached from: the parent entity and id, the parent's field that
 * leads to it, and the parent's own navigation.
 */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    /**
     * Null at the top of the chain and whenever the bean constructor was used.
     */
    private NavigationInfo grandParentInfo;
    /**
     * Filled only by the bean constructor or setParentBean; otherwise it stays null, and
     * getParentBean answers null.
     */
    private EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, EntityBeanObject parentBean) {
        this(parentEntity, parentId, refField, (NavigationInfo) null);
        this.parentBean = parentBean;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    public EntityBeanObject getParentBean() {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }
}
