package com.adventnet.servicedesk.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The bridge from the service desk to the integrations around it (telephony, integration
 * actions, entity clean-up).
 */
public interface AeSdpBridgeInterface {

    void handleEntityDelete(String entityName, Long[] ids) throws Exception;

    void handleUserDeleteForTelephony(Long userId) throws Exception;

    void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

    void deregisterExtension(String sipUser) throws Exception;
}
