/*
 * Handles a negate action. fireAction never returns normally: it throws a WorkFlowException that
 * wraps an SDPAPIException with code 4002 and the reason configured on NegateActionDetail. The
 * reason's setter throws once the detail is read-only.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;

/**
 * Rejects the operation with the action's reason (the caller gets 4002 and the reason).
 */
public class NegateActionDispatcher extends AbstractActionDispatcher {

    public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    protected void fireAction(EntityDOHolder entityDOHolder) {
        String reason = ((NegateActionDetail) actionDetail).negateReason;
        // The reason is passed both inside the SDPAPIException and to the WorkFlowException, and a
        // null reason is passed through unchanged.
        throw new WorkFlowException(new SDPAPIException(reason, 4002), true, reason);
    }

    public static class NegateActionDetail extends AbstractActionDetail<NegateActionDetail> {

        protected String negateReason;

        public NegateActionDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, ActionType.NEGATE, actionDispatcherClass);
        }

        public NegateActionDetail setNegateReason(String negateReason) {
            checkAndThrowReadOnlyError();
            this.negateReason = negateReason;
            return this;
        }
    }
}
