/*
 * Runs an ordered list of workflow actions as one unit and describes such lists. A
 * WorkFlowRuleListDetail, or its ConditionalRules subclass that builds if / else-if / else chains,
 * holds the action details, a stack of cascading flags and a guard condition. WorkFlowRuleList
 * wraps one detail together with the shared WorkFlowExecutionIO. Callers check evaluate and then
 * call fire, which builds each action's dispatcher by reflection, evaluates it against the event,
 * completes partial action data through a factory, fires it, and stops once a fired action reports
 * that it does not cascade.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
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

import org.json.JSONObject;

public class WorkFlowRuleList implements WorkFlowList {

    protected final EntityDOHolder bindings;
    /**
     * Stays null when the execution IO carries no event.
     */
    protected EntityEvent event;
    protected final WorkFlowConfig entityWorkFlowConfig;
    protected final WorkFlowConfig.WorkFlowType workFlowType;
    protected WorkFlowOperationInfo workFlowOperationInfo;
    protected WorkFlowFactory workFlowFactory;
    protected final WorkFlowExecutionIO workFlowExecutionIO;
    protected WorkFlowRuleListDetail workFlowRuleListDetail;
    /**
     * This list's own copy of the detail's cascading flags, filled on the first isCascading call
     * and drained one flag per call.
     */
    protected Stack<Boolean> cascadingStack;
    /**
     * Dispatcher for the action being processed in fire; replaced for each action and again when
     * partial data is rebuilt.
     */
    protected WorkFlow currentWorkFlow;
    /**
     * Last action that actually fired, null until one does; isCascading takes its base answer from
     * it.
     */
    protected WorkFlow lastAppliedWorkFLow;

    /**
     * The IO must carry operation info, since Optional.get throws NoSuchElementException when it
     * is empty. The detail must be a WorkFlowRuleListDetail, or the cast throws
     * ClassCastException.
     */
    public WorkFlowRuleList(WorkFlowExecutionIO workFlowExecutionIO , ActionDetail workFlowRuleListDetail) throws Exception{
        this.workFlowExecutionIO = workFlowExecutionIO;
        if(workFlowExecutionIO.getEvent().isPresent()) {
            this.event = workFlowExecutionIO.getEvent().get();
        }
        this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
        this.workFlowType = workFlowExecutionIO.workFlowType;
        this.bindings = workFlowExecutionIO.bindings;
        this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
        this.workFlowRuleListDetail = (WorkFlowRuleListDetail) workFlowRuleListDetail;
        // The detail's own factory class takes precedence over the one configured for the workflow
        // type; if both are null, workFlowFactory stays null and fire falls back to each action's
        // own factory.
        Class workFlowFactoryClass = workFlowRuleListDetail.getActionFactoryClass() != null ? workFlowRuleListDetail.getActionFactoryClass() : entityWorkFlowConfig.getWorkFlowFactory(workFlowType);
        if(workFlowFactoryClass != null) {
            // The factory class needs a public constructor taking a WorkFlowExecutionIO;
            // reflection failures propagate out of this constructor.
            this.workFlowFactory = (WorkFlowFactory) workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
        }
    }

    @Override
    public boolean isCascading() {
        // With no fired action and no flags the answer is true. Example: last fired action
        // cascading and false on top of the stack gives false; the next call then sees the flag
        // beneath it.
        boolean isCascading = true;
        isCascading = lastAppliedWorkFLow != null ? lastAppliedWorkFLow.isCascading() : isCascading;
        // The field starts as null, so the flags are copied from the detail on the first call.
        // The detail hands out a clone, so popping here never
        // changes the detail's own stack.
        if(cascadingStack == null) {
            cascadingStack = workFlowRuleListDetail.getCascadingStack();
        }
        // At most one flag is popped per call, last pushed first; once the stack is empty, only
        // the last fired action decides.
        if(!cascadingStack.isEmpty()) {
            isCascading = isCascading && cascadingStack.pop();
        }
        return isCascading;
    }

    public JSONObject toJSONObject() {
        // Falls back to an empty object, so toString still works without a detail.
        if(workFlowRuleListDetail != null) {
            return workFlowRuleListDetail.toJSONObject();
        }
        return new JSONObject();
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * Call evaluate before fire
     */
    @Override
    public void fire(VariableHolder bindings) {
        // Stays null when the detail has no id, so no operation entry is recorded, yet the finally
        // block still passes this value.
        WorkFlowOperationInfo.OperationDetail workFlowRuleListOperationDetail = null;
        if(workFlowRuleListDetail != null) {
            if(workFlowRuleListDetail.getId() != null) {
                workFlowRuleListOperationDetail = workFlowOperationInfo.addOperationInfo(workFlowType, workFlowRuleListDetail.getActionEntityName(), workFlowRuleListDetail.getId(), workFlowRuleListDetail.getName(), WorkFlowConfig.ActionType.RULE_LIST.toString(), workFlowExecutionIO.getCurrentWorkFlowEvents());
            }
            try {
                // Actions run in list order over an unmodifiable view, so the loop cannot alter
                // the detail's list.
                for (ActionDetail actionDetail : workFlowRuleListDetail.getActions()) {
                    try {
                        // Each action detail must name a dispatcher class with a public
                        // (WorkFlowExecutionIO, ActionDetail) constructor; a fresh instance is
                        // built on every fire.
                        currentWorkFlow = (WorkFlow) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail);
                        // Actions are evaluated against the event captured at construction, which
                        // may be null; an action that evaluates false is skipped.
                        if (currentWorkFlow.evaluate(event)) {
                            // Partial data is completed only after the condition holds, and the
                            // dispatcher is rebuilt from the completed detail. If neither factory
                            // exists, the partial detail is fired as it is.
                            if (actionDetail.isPartialActionData()) {
                                if (workFlowFactory != null) {
                                    actionDetail = workFlowFactory.buildActionDetail(actionDetail);
                                    currentWorkFlow = (WorkFlow) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail);
                                } else if (actionDetail.getActionFactoryClass() != null) {
                                    ActionFactory actionFactory = (ActionFactory) actionDetail.getActionFactoryClass().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                                    actionDetail = actionFactory.buildActionDetail(actionDetail);
                                    currentWorkFlow = (WorkFlow) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail);
                                }
                            }
                            currentWorkFlow.fire(bindings);
                            // Set only after fire returns, so an action that throws never becomes
                            // the one isCascading consults.
                            lastAppliedWorkFLow = currentWorkFlow;
                            // A fired action that reports non-cascading ends the loop, so later
                            // actions are not evaluated.
                            if (!currentWorkFlow.isCascading()) {
                                break;
                            }
                        }
                    }catch(WorkFlowException wfe) {
                        // A WorkFlowException marked to be thrown escapes the whole list and skips
                        // the remaining actions; the finally block still unwinds the operation
                        // stack.
                        if (wfe.hasExceptionToBeThrown()) {
                            throw wfe;
                        }
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow : " + actionDetail.toString());
                        wfe.getException().ifPresent(Throwable::printStackTrace);
                        wfe.printStackTrace();
                        // Other failures are logged, the stack is unwound back to this list's
                        // entry with the extra true argument, and the loop goes on with the next
                        // action.
                        if(workFlowRuleListDetail.getId() != null) {
                            workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail, true);
                        }
                    }catch(Exception e) {
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow : " + actionDetail.toString());
                        e.printStackTrace();
                        if(workFlowRuleListDetail.getId() != null) {
                            workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail, true);
                        }
                    }
                }
            }finally {
                // Runs on normal end, break and rethrow alike.
                workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail);
            }
        }
    }

    public boolean isPreAction() {
        return workFlowRuleListDetail.isPreDBAction();
    }

    @Override
    public boolean evaluate(EntityEvent event) throws Exception {
        // The guard is checked with the bindings captured at construction; the event argument is
        // not used.
        return workFlowRuleListDetail.getWorkFlowCondition().evaluate(workFlowExecutionIO, bindings);
    }

    /**
     * Builder-style description of a rule list. Every mutator first calls
     * checkAndThrowReadOnlyError, so changes are rejected once the detail is read-only.
     */
    public static class WorkFlowRuleListDetail extends AbstractActionDetail<WorkFlowRuleListDetail> {
        protected List<ActionDetail> actions = new ArrayList<>();
        protected Stack<Boolean> cascadingStack = new Stack<>();
        /**
         * Guard used when setWorkFlowCondition is never called.
         */
        protected WorkFlowCondition workFlowCondition = WorkFlowCondition.getEmptyCondition(true);

        public WorkFlowRuleListDetail(String baseEntityName , Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.RULE_LIST, actionDispatcherClass);
        }

        /**
         * The id set here is what makes fire record operation info for the list.
         */
        public WorkFlowRuleListDetail setRuleListData(Long ruleListID , String ruleListName , String ruleListEntityName) {
            checkAndThrowReadOnlyError();
            this.id = ruleListID;
            this.name = ruleListName;
            this.actionEntityName = ruleListEntityName;
            return this;
        }

        public WorkFlowRuleListDetail setWorkFlowRuleDetail(List<ActionDetail> workFlowDetailList) {
            checkAndThrowReadOnlyError();
            // Appends to the actions already present rather than replacing them.
            this.actions.addAll(workFlowDetailList);
            return this;
        }

        public WorkFlowRuleListDetail addActionDetail(ActionDetail actionDetail) {
            checkAndThrowReadOnlyError();
            this.actions.add(actionDetail);
            return this;
        }

        /**
         * Flags pushed at build time are popped by WorkFlowRuleList.isCascading at run time, in
         * reverse order.
         */
        public WorkFlowRuleListDetail pushToCascadingStack(boolean isCascading) {
            checkAndThrowReadOnlyError();
            this.cascadingStack.push(isCascading);
            return this;
        }

        public Stack<Boolean> getCascadingStack() {
            return (Stack<Boolean>) this.cascadingStack.clone();
        }

        public List<ActionDetail> getActions() {
            // The view is read-only, but the list itself still grows through the add methods until
            // the detail is marked read-only.
            return Collections.unmodifiableList(this.actions);
        }

        public WorkFlowRuleListDetail setWorkFlowCondition(WorkFlowCondition workFlowCondition) {
            checkAndThrowReadOnlyError();
            this.workFlowCondition = workFlowCondition;
            return this;
        }

        public WorkFlowCondition getWorkFlowCondition() {
            return workFlowCondition;
        }

        @Override
        public WorkFlowRuleListDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            this.actions.forEach(workFlowRuleDetail -> workFlowRuleDetail.markAsReadOnly(readOnly));
            this.workFlowCondition.markAsReadOnly(readonly);
            return this;
        }
    }

    /**
     * Builds an if / else-if / else chain as a rule list, one WorkFlowRule detail per branch. Each
     * chain method pushes a cascading flag onto the branch added just before it.
     */
    public static class ConditionalRules extends WorkFlowRuleListDetail {

        /**
         * Set by else_if; once true, iF is refused, so plain IF branches must come before any
         * else-if.
         */
        protected boolean if_else_action = false;

        /**
         * Every constructor adds one rule, so actions is never empty when the chain methods read
         * its last element.
         */
        public ConditionalRules(String baseEntityName, Class actionDispatcherClass,WorkFlowRule.WorkFlowRuleDetail rule) {
            super(baseEntityName, actionDispatcherClass);
            addActionDetail(rule);
        }

        public ConditionalRules(String baseEntityName, Class actionDispatcherClass,WorkFlowCondition firstIfCondition, ActionDetail action) {
            super(baseEntityName, actionDispatcherClass);
            addActionDetail(new WorkFlowRule.WorkFlowRuleDetail(baseEntityName,WorkFlowRule.class).setWorkFlowCondition(firstIfCondition).addAction(action));
        }

        public ConditionalRules(String baseEntityName, WorkFlowCondition firstIfCondition, ActionDetail action) {
            // Uses WorkFlowRuleList itself as the dispatcher class.
            super(baseEntityName, WorkFlowRuleList.class);
            addActionDetail(new WorkFlowRule.WorkFlowRuleDetail(baseEntityName,WorkFlowRule.class).setWorkFlowCondition(firstIfCondition).addAction(action));
        }

        public ConditionalRules else_if(WorkFlowCondition condition, ActionDetail action) {
            // The new rule is built for the inherited module value, not a base entity name passed
            // in.
            return else_if(new WorkFlowRule.WorkFlowRuleDetail(module,WorkFlowRule.class).setWorkFlowCondition(condition).addAction(action));
        }

        public ConditionalRules else_if(WorkFlowRule.WorkFlowRuleDetail rule) {
            checkAndThrowReadOnlyError();
            this.if_else_action = true;
            // The instanceof test also rejects null, so a previous action that is not a
            // WorkFlowRuleDetail gets no flag. Example: new ConditionalRules(e, c1,
            // a1).else_if(c2, a2).else_action(a3) pushes false onto the first and second rules and
            // leaves the else rule without a flag.
            ActionDetail previousAction = this.actions.get(this.actions.size()-1);
            if(previousAction != null && previousAction instanceof WorkFlowRule.WorkFlowRuleDetail) {
                ((WorkFlowRule.WorkFlowRuleDetail) previousAction).pushToCascadingStack(false);
            }
            addActionDetail(rule);
            return this;
        }

        public ConditionalRules iF(WorkFlowCondition condition, ActionDetail action) {
            return iF(new WorkFlowRule.WorkFlowRuleDetail(module,WorkFlowRule.class).setWorkFlowCondition(condition).addAction(action));
        }

        public ConditionalRules iF(WorkFlowRule.WorkFlowRuleDetail rule) {
            checkAndThrowReadOnlyError();
            // Adding IF after an else-if is rejected with a WorkFlowException.
            if(this.if_else_action) {
                throw new WorkFlowException("You cannot add IF condition because you have already added else_if condition in this object. Try adding else_if.");
            }
            // Where else_if and else push false, iF pushes true onto the previous rule.
            ActionDetail previousAction = this.actions.get(this.actions.size()-1);
            if(previousAction != null && previousAction instanceof WorkFlowRule.WorkFlowRuleDetail) {
                ((WorkFlowRule.WorkFlowRuleDetail) previousAction).pushToCascadingStack(true);
            }
            addActionDetail(rule);
            return this;
        }

        public ConditionalRules else_action(ActionDetail action) {
            // The else rule gets only the action; no condition is set on it here.
            return else_action(new WorkFlowRule.WorkFlowRuleDetail(module, WorkFlowRule.class).addAction(action));
        }

        public ConditionalRules else_action(WorkFlowRule.WorkFlowRuleDetail rule) {
            // Unlike else_if, this does not set if_else_action, so iF is still accepted
            // afterwards.
            checkAndThrowReadOnlyError();
            ActionDetail previousAction = this.actions.get(this.actions.size()-1);
            if(previousAction != null && previousAction instanceof WorkFlowRule.WorkFlowRuleDetail) {
                ((WorkFlowRule.WorkFlowRuleDetail) previousAction).pushToCascadingStack(false);
            }
            addActionDetail(rule);
            return this;
        }
    }

}
