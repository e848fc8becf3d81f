/*
 * Declares the calls the help desk makes into optional features: hooks for entity and user
 * deletion, integration and telephony, history records, subscription actions, lookups of fields,
 * variables and notification types, and hooks around workflow requests. The interface holds no
 * state and fixes no order of calls.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * What the help desk asks of the parts that a build may leave out (loaded by class name).
 */
public interface AeSdpBridgeInterface {

    /**
     * This method declares no checked exception, so an implementation must handle its own failures
     * and still return a plain answer.
     */
    boolean isUserAllowedToViewProjectsTab();

    void handleEntityDelete(String entityName, Long[] ids) throws Exception;

    void handleUserDeleteForTelephony(Long userId) throws Exception;

    void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

    void deregisterExtension(String sipUser) throws Exception;

    void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) throws Exception;

    void addHistoryForChildEntity(String operation, String description, DataObject childDO) throws Exception;
    void msSubscriptionAction(String action) throws Exception;

    HashMap<String, String> getAllServiceUDFFields(String displayPrefix) throws Exception;

    JSONArray getReleaseVariables(Long userId, String module, boolean forSubject) throws Exception;

    Collection<String> getImageSupportedNotifyTypeFromRules() throws Exception;

    java.util.Map preWorkFlowHook(com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception;

    /**
     * This hook declares no checked exception, so any failure must be handled inside the
     * implementation.
     */
    void postWorkFlowHook(com.calvodex.sdpod.v3api.APIRequest apiRequest, java.util.Map values);
}
