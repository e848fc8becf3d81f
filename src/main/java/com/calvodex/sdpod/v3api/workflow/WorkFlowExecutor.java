package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;

import java.util.Optional;

/**
 * Runs one workflow type on one record: the type's factory gives the top-level list of rules,
 * whose dispatcher evaluates and fires them.
 */
public class WorkFlowExecutor {

    protected final WorkFlowExecutionIO workFlowExecutionIO;

    public WorkFlowExecutor(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
    }

    public void executeAuthorizationFlows() throws Exception {
        execute();
    }

    public void executePreDBFlows() throws Exception {
        execute();
    }

    public void executePostDBFlows() throws Exception {
        execute();
    }

    protected void execute() throws Exception {
        WorkFlowExecutionIO io = workFlowExecutionIO;
        WorkFlowFactory factory = (WorkFlowFactory) io.entityWorkFlowConfig.getWorkFlowFactory(io.workFlowType)
                .getConstructor(WorkFlowExecutionIO.class).newInstance(io);
        Optional<ActionDetail> detail = factory.getWorkFlowDetail();
        if (detail.isPresent()) {
            WorkFlow list = (WorkFlow) detail.get().getActionDispatcherClass()
                    .getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(io, detail.get());
            if (list.evaluate(io.getEvent().orElse(null))) {
                list.fire(io.bindings);
            }
        }
    }
}
