package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo.OperationDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs one workflow type on one record: the type's factory gives the top-level list of rules,
 * whose dispatcher evaluates and fires them; the post-DB actions they leave (the transient
 * object's postDBActions) run after the write, each with its own condition.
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
        postDBActions().clear();
        execute();
    }

    /**
     * The rules ran before the write: after it only the post-DB actions they left run, inside the
     * operations (their rules) that were running when they were left.
     */
    public void executePostDBFlows() throws Exception {
        List<Pair<List<OperationDetail>, ActionDetail>> actions = new ArrayList<>(postDBActions());
        postDBActions().clear();
        Stack<OperationDetail> onGoing = workFlowExecutionIO.getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();
        for (Pair<List<OperationDetail>, ActionDetail> action : actions) {
            onGoing.addAll(action.getLeft());
            try {
                fire(action.getRight());
            } finally {
                onGoing.removeAll(action.getLeft());
            }
        }
    }

    protected List<Pair<List<OperationDetail>, ActionDetail>> postDBActions() {
        return WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(workFlowExecutionIO.getEvent().get().request).postDBActions;
    }

    protected void execute() throws Exception {
        WorkFlowExecutionIO io = workFlowExecutionIO;
        WorkFlowFactory factory = (WorkFlowFactory) io.entityWorkFlowConfig.getWorkFlowFactory(io.workFlowType)
                .getConstructor(WorkFlowExecutionIO.class).newInstance(io);
        Optional<ActionDetail> detail = factory.getWorkFlowDetail();
        if (detail.isPresent()) {
            fire(detail.get());
        }
    }

    protected void fire(ActionDetail detail) throws Exception {
        WorkFlow workFlow = (WorkFlow) detail.getActionDispatcherClass()
                .getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, detail);
        if (workFlow.evaluate(workFlowExecutionIO.getEvent().orElse(null))) {
            workFlow.fire(workFlowExecutionIO.bindings);
        }
    }
}
