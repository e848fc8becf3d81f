/*
 * Evaluates a condition by running an ExternalActionDispatcher built from the wrapped detail, then
 * reading the result recorded for the most recently applied workflow operation in the run's
 * operation info. The condition is true only when that result JSON has "result" set to true.
 * Marking it read-only also marks the wrapped action detail.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher.ExternalActionDetail;

/**
 * A condition decided by an external action (a rule's custom function): true when the action
 * runs and answers {"result": true}.
 */
public class ExternalCriteria implements WorkFlowCondition {

    private final ExternalActionDetail externalActionDetail;
    private boolean readOnly;

    public ExternalCriteria(ExternalActionDetail externalActionDetail) {
        this.externalActionDetail = externalActionDetail;
    }

    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        ExternalActionDispatcher dispatcher = new ExternalActionDispatcher(workFlowExecutionIO, externalActionDetail);
        try {
            // A new dispatcher is built on every evaluation, so the action runs once each time the
            // condition is checked.
            dispatcher.fire(bindings);
        } catch (RuntimeException e) {
            // A runtime failure of the action counts as false; checked exceptions still leave
            // evaluate.
            return false;
        }
        ActionResult result = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentAppliedWorkFlowOperation().getOperationResult();
        // A result with no JSON, a missing key or a non-boolean value evaluates to false.
        return result.actionResultJSON != null && result.actionResultJSON.optBoolean("result");
    }

    public WorkFlowCondition markAsReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        externalActionDetail.markAsReadOnly(readOnly);
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
