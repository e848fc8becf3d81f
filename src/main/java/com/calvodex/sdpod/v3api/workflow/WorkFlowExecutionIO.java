/*
 * Carries the shared state of one workflow run from the executor to every dispatcher it builds.
 * The constructor copies the current entity name, the operation and the user from the event and
 * its request, and the base entity name from the configuration's module. Dispatchers copy the
 * public fields and the operation info when they are constructed, so the operation info must be
 * set before any of them is built. The post-DB run reads the operation info without a presence
 * check.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.List;
import java.util.Optional;

/**
 * What one workflow execution works with: the event, the record, the workflow type and its
 * configuration, the current events and the operation info.
 */
public class WorkFlowExecutionIO {

    public boolean persistHistory;
    public EntityDOHolder bindings;
    public WorkFlowConfig entityWorkFlowConfig;
    public WorkFlowType workFlowType;
    public WorkFlowInvocationType invocationType;
    public String baseEntityName;
    public String currentEntityName;
    public EntityOperation entityOperation;
    public Long loginUserID;
    public boolean executeAllJobsInSameThread;
    private final EntityEvent event;
    /**
     * Empty until set. The setter stores the Optional exactly as given, and
     * AbstractActionDispatcher passes it on when it records each operation.
     */
    private Optional<List<WorkFlowEvent>> currentWorkFlowEvents = Optional.empty();
    private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    private Optional<WorkFlowHistory> workFlowHistory = Optional.empty();

    /**
     * The event must be non-null, because its entity and request are read directly here.
     */
    public WorkFlowExecutionIO(EntityEvent event, WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowType workFlowType, WorkFlowConfig config) {
        this.event = event;
        this.invocationType = invocationType;
        this.bindings = bindings;
        this.workFlowType = workFlowType;
        this.entityWorkFlowConfig = config;
        this.currentEntityName = event.getEntity().getName();
        this.baseEntityName = config.getModule();
        this.entityOperation = event.request.operation;
        this.loginUserID = event.request.userId;
    }

    public Optional<EntityEvent> getEvent() {
        return Optional.ofNullable(event);
    }

    public Optional<List<WorkFlowEvent>> getCurrentWorkFlowEvents() {
        return currentWorkFlowEvents;
    }

    public void setCurrentWorkFlowEvents(Optional<List<WorkFlowEvent>> events) {
        this.currentWorkFlowEvents = events;
    }

    public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
        return workFlowOperationInfo;
    }

    /**
     * Wrapping with ofNullable means that passing null clears the operation info instead of
     * storing null.
     */
    public void setWorkFlowOperationInfo(WorkFlowOperationInfo info) {
        this.workFlowOperationInfo = Optional.ofNullable(info);
    }

    public Optional<WorkFlowHistory> getWorkFlowHistory() {
        return workFlowHistory;
    }

    public void setWorkFlowHistory(Optional<WorkFlowHistory> history) {
        this.workFlowHistory = history;
    }
}
