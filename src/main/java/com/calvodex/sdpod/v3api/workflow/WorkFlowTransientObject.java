package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Workflow state carried by an API request (transient value WORKFLOW_TRANSIENT_OBJECT) from its
 * before-write to its after-write listeners, and into the calls a workflow makes.
 */
public class WorkFlowTransientObject {

    public EntityDOHolder entityDOHolder;
    public WorkFlowOperationInfo currentWorkFlowOperationInfo;
    public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
    public Optional<Boolean> isEntityBeanFilled = Optional.empty();
    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public List<WorkFlowOperationInfo> workFlowOperationInfoChain = new ArrayList<WorkFlowOperationInfo>();
    public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
    public Set<WorkFlowType> skippedWorkFlows = new HashSet<WorkFlowType>();
    /** The post-DB actions of the rules the pre-DB run fired, each with the operations running then; run after the write. */
    public List<Pair<List<WorkFlowOperationInfo.OperationDetail>, ActionDetail>> postDBActions = new ArrayList<>();
    private boolean invokedFromPostDBWorkFlow;

    /** True for a workflow type skipped on this request, and for every type on a call a post-DB workflow made. */
    public boolean checkForSkipWorkFlow(WorkFlowType workFlowType) {
        return invokedFromPostDBWorkFlow || skippedWorkFlows.contains(workFlowType);
    }

    public void setInvokedFromPostDBWorkFlow(boolean invokedFromPostDBWorkFlow) {
        this.invokedFromPostDBWorkFlow = invokedFromPostDBWorkFlow;
    }
}
