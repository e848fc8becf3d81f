package com.adventnet.servicedesk.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * What the help desk asks of the parts that a build may leave out (loaded by class name).
 */
public interface AeSdpBridgeInterface {

    boolean isUserAllowedToViewProjectsTab();

    void handleEntityDelete(String entityName, Long[] ids) throws Exception;

    void handleUserDeleteForTelephony(Long userId) throws Exception;

    void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

    void deregisterExtension(String sipUser) throws Exception;

    java.util.Map preWorkFlowHook(com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception;

    void postWorkFlowHook(com.calvodex.sdpod.v3api.APIRequest apiRequest, java.util.Map values) throws Exception;
}
