/*
 * Gives each action dispatcher the context of its run, copied once from the execution IO when it
 * is constructed. It wraps the subclass's fireAction with bookkeeping. fire records the action as
 * a running operation and shares this dispatcher's result object with that record. It then runs
 * the action and logs it on success, and on every path pops the running stack back past it.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;

/**
 * The common part of action dispatchers: an action always applies when reached, and running it
 * is recorded in the operation info with its result.
 */
public abstract class AbstractActionDispatcher implements WorkFlow, ActionDispatcher {

    protected ActionDetail actionDetail;
    protected String module;
    protected Long entityID;
    protected Optional<WorkFlowExecutionIO> workFlowExecutionIO;
    protected WorkFlowType workFlowType;
    protected EntityOperation entityOperation;
    protected Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    protected String baseEntityName;
    protected ActionResult actionResult = new ActionResult();

    public AbstractActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.actionDetail = actionDetail;
        this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
        // A null IO is allowed. The context fields then stay null and the operation info stays
        // empty, so fire records nothing.
        if (workFlowExecutionIO != null) {
            this.workFlowType = workFlowExecutionIO.workFlowType;
            this.entityOperation = workFlowExecutionIO.entityOperation;
            this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();
            this.baseEntityName = workFlowExecutionIO.baseEntityName;
            if (workFlowExecutionIO.bindings != null) {
                // The id comes from the new entity object, so the bindings' new object must be an
                // EntityBeanObject.
                this.entityID = ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).getId();
            }
        }
        // baseEntityName is set just above. Without a detail, the module falls back to the IO's
        // base entity name, or to null when there is no IO.
        this.module = actionDetail != null ? ((AbstractActionDetail) actionDetail).module : baseEntityName;
    }

    public boolean evaluate(EntityEvent event) throws Exception {
        return true;
    }

    public boolean isCascading() {
        return true;
    }

    public void fire(VariableHolder bindings) {
        AbstractActionDetail detail = (AbstractActionDetail) actionDetail;
        // The lambda calls workFlowExecutionIO.get() only when operation info is present. The
        // constructor sets operation info only from a non-null IO.
        WorkFlowOperationInfo.OperationDetail operation = workFlowOperationInfo.map(info -> info.addOperationInfo(workFlowType, detail.getActionEntityName(),
                detail.getId(), detail.getName(), String.valueOf(detail.getActionType()), workFlowExecutionIO.get().getCurrentWorkFlowEvents())).orElse(null);
        if (operation != null) {
            // The record holds this same ActionResult object, so whatever fireAction writes into
            // it later appears in the operation info.
            operation.setOperationResult(actionResult);
        }
        try {
            fireAction((EntityDOHolder) bindings);
            WorkFlowRuleUtil.logInfoMessage(this, "Action " + detail.getActionType() + " " + detail.getName() + " on " + module + " " + entityID + ": " + actionResult.actionResultJSON);
        } catch (WorkFlowException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped as not to be thrown. A WorkFlowException is rethrown
            // with its own flag.
            throw new WorkFlowException(e, false, e.getMessage());
        } finally {
            // Pops this operation and anything that nested dispatchers left above it, even when
            // the action failed. With no record the call does nothing.
            workFlowOperationInfo.ifPresent(info -> info.popCurrentOperationStackTillOperation(operation));
        }
    }

    protected abstract void fireAction(EntityDOHolder entityDOHolder) throws Exception;
}
