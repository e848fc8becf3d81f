package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The dispatcher of one rule: it applies when its condition holds, and then runs its actions in
 * order (recorded in the operation info as a RULE); in a pre-DB run a post-DB action is left, with
 * the operations running, for after the write. Whether the list goes on after it is popped from
 * the rule's own copy of its cascading flags (true once they are used up).
 */
public class WorkFlowRule implements WorkFlow {

    protected final WorkFlowExecutionIO workFlowExecutionIO;
    protected final WorkFlowRuleDetail workFlowRuleDetail;
    protected final Stack<Boolean> cascadingStack;

    public WorkFlowRule(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.workFlowRuleDetail = (WorkFlowRuleDetail) actionDetail;
        this.cascadingStack = workFlowRuleDetail.getCascadingStack();
    }

    public boolean evaluate(EntityEvent event) throws Exception {
        return workFlowRuleDetail.getWorkFlowCondition().evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings);
    }

    public void fire(VariableHolder bindings) {
        WorkFlowOperationInfo info = workFlowExecutionIO.getWorkFlowOperationInfo().get();
        WorkFlowOperationInfo.OperationDetail operation = info.addOperationInfo(workFlowExecutionIO.workFlowType, workFlowRuleDetail.getActionEntityName(),
                workFlowRuleDetail.getId(), workFlowRuleDetail.getName(), WorkFlowConfig.ActionType.RULE.toString(), workFlowExecutionIO.getCurrentWorkFlowEvents());
        try {
            for (ActionDetail action : workFlowRuleDetail.getActions()) {
                if (!action.isPreDBAction() && workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
                    WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(workFlowExecutionIO.getEvent().get().request).postDBActions
                            .add(Pair.of(new ArrayList<>(info.getOnGoingWorkFlowOperationStack()), action));
                    continue;
                }
                WorkFlow workFlow = dispatcher(action);
                if (workFlow.evaluate(workFlowExecutionIO.getEvent().orElse(null))) {
                    if (action.isPartialActionData() && action.getActionFactoryClass() != null) {
                        action = ((ActionFactory) action.getActionFactoryClass().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO)).buildActionDetail(action);
                        workFlow = dispatcher(action);
                    }
                    workFlow.fire(bindings);
                }
            }
        } catch (WorkFlowException e) {
            throw e;
        } catch (Exception e) {
            throw new WorkFlowException(e, false, e.getMessage());
        } finally {
            info.popCurrentOperationStackTillOperation(operation);
        }
    }

    private WorkFlow dispatcher(ActionDetail action) throws Exception {
        return (WorkFlow) action.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, action);
    }

    public boolean isCascading() {
        return cascadingStack.isEmpty() || cascadingStack.pop();
    }

    /** A rule: its condition, its actions, whether it is a sub-rule, and its cascading flags. */
    public static class WorkFlowRuleDetail extends AbstractActionDetail<WorkFlowRuleDetail> {

        protected WorkFlowCondition workFlowCondition = WorkFlowCondition.getEmptyCondition(true);
        protected List<ActionDetail> actions = new ArrayList<ActionDetail>();
        protected Boolean isSubRule = false;
        protected Stack<Boolean> cascadingStack = new Stack<Boolean>();

        public WorkFlowRuleDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.RULE, actionDispatcherClass);
        }

        public WorkFlowRuleDetail setWorkFlowCondition(WorkFlowCondition workFlowCondition) {
            checkAndThrowReadOnlyError();
            this.workFlowCondition = workFlowCondition;
            return this;
        }

        public WorkFlowCondition getWorkFlowCondition() {
            return workFlowCondition;
        }

        public WorkFlowRuleDetail addAction(ActionDetail action) {
            checkAndThrowReadOnlyError();
            actions.add(action);
            return this;
        }

        public List<ActionDetail> getActions() {
            return Collections.unmodifiableList(actions);
        }

        public WorkFlowRuleDetail setIsSubRule(Boolean isSubRule) {
            checkAndThrowReadOnlyError();
            this.isSubRule = isSubRule;
            return this;
        }

        public boolean isSubRule() {
            return Boolean.TRUE.equals(isSubRule);
        }

        public WorkFlowRuleDetail pushToCascadingStack(boolean isCascading) {
            checkAndThrowReadOnlyError();
            cascadingStack.push(isCascading);
            return this;
        }

        public void resetCascadingStack() {
            checkAndThrowReadOnlyError();
            cascadingStack.clear();
        }

        /** A copy, so that popping it leaves the rule's flags for the next run. */
        public Stack<Boolean> getCascadingStack() {
            return (Stack<Boolean>) cascadingStack.clone();
        }

        public String getBaseEntityName() {
            return module;
        }

        public WorkFlowRuleDetail markAsReadOnly(boolean readOnly) {
            super.markAsReadOnly(readOnly);
            actions.forEach(action -> action.markAsReadOnly(readOnly));
            workFlowCondition.markAsReadOnly(readOnly);
            return this;
        }
    }
}
