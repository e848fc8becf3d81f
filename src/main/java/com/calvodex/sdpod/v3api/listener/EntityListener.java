package com.calvodex.sdpod.v3api.listener;

/**
 * Told before and after each write of an entity (entity metadata "listeners").
 */
public interface EntityListener {

    void beforeDBEvent(EntityEvent event) throws Exception;

    void afterDBEvent(EntityEvent event) throws Exception;
}
