package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Beans of entity records.
 */
public class EntityBeanUtil {

    /** A bean of the record holding only its id; the rest is read when first asked for. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = entity.getNewBeanObject();
        bean.put("id", id);
        bean.setPartialObject(true);
        return bean;
    }
}
