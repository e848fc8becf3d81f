package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;

/**
 * A timer action: runs the rules of its timer later. No entity here configures timers
 * (WorkFlowConfig.ActionConfig), so reaching one is a configuration error.
 */
public class TimerActionDispatcher extends AbstractActionDispatcher {

    public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    protected void fireAction(EntityDOHolder entityDOHolder) {
        throw new WorkFlowException("No timer is configured for " + module);
    }

    public static class TimerExecutionDetail extends AbstractActionDetail<TimerExecutionDetail> {

        public TimerExecutionDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, ActionType.TIMER, actionDispatcherClass);
        }
    }
}
