/*
 * Tracks what the workflows do to one record in one operation. Each start of a rule, list or
 * action pushes a detail onto the running stack and appends it to the applied list.
 * popCurrentOperationStackTillOperation unwinds the stack when that work ends, as
 * AbstractActionDispatcher does after each action. The stack therefore shows what is running now,
 * while the applied list keeps every start in order. Each new instance adds itself to the chain it
 * is given, field changes are kept per workflow type, and the applied list can be written as JSON
 * filtered by workflow type and operation type.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * What the workflows did to one record in one operation: the rules, lists and actions applied
 * (with their results), the ones running now (a stack), and the field changes each workflow made.
 */
public class WorkFlowOperationInfo {

    private final Long entityId;
    private final String module;
    private final EntityOperation operation;
    private String convenienceOperationName;
    private Object convenienceOperationParam;
    private final Stack<OperationDetail> onGoing = new Stack<OperationDetail>();
    private final List<OperationDetail> applied = new ArrayList<OperationDetail>();
    /**
     * LinkedHashMap keeps workflow types in the order they were first added. Adding a type again
     * replaces its map but keeps its position.
     */
    private final Map<WorkFlowType, Map<String, FieldDiff>> differingValues = new LinkedHashMap<WorkFlowType, Map<String, FieldDiff>>();

    public WorkFlowOperationInfo(Long entityId, String module, EntityOperation operation, Optional<EntityInternalEvent> internalEvent, List<WorkFlowOperationInfo> chain) {
        this.entityId = entityId;
        this.module = module;
        this.operation = operation;
        // The chain is modified here, so it must be a mutable list.
        chain.add(this);
    }

    public void setAPIConvenienceOperation(String name, Object param) {
        this.convenienceOperationName = name;
        this.convenienceOperationParam = param;
    }

    public String getAPIConvenienceOperationName() {
        return convenienceOperationName;
    }

    public void addDifferingValuesForAppliedWorkFlow(WorkFlowType workFlowType, Map<String, FieldDiff> diff) {
        differingValues.put(workFlowType, diff);
    }

    /**
     * The same detail object goes on both the stack and the list, so a result set on it later
     * shows in both. The returned detail is the handle to pass when popping.
     */
    public OperationDetail addOperationInfo(WorkFlowType workFlowType, String actionEntityName, Long id, String name, String operationType, Optional<List<WorkFlowEvent>> events) {
        OperationDetail detail = new OperationDetail(workFlowType, actionEntityName, id, name, operationType);
        onGoing.push(detail);
        applied.add(detail);
        return detail;
    }

    /** Pops the running operations above the given one, and the given one too unless keepOperation; no-op for null. */
    public void popCurrentOperationStackTillOperation(OperationDetail operation, boolean keepOperation) {
        // Both checks compare by identity, because OperationDetail does not override equals and
        // peek is compared with !=. Only the exact object returned by addOperationInfo matches,
        // and one that has already been popped is a no-op.
        if (operation == null || !onGoing.contains(operation)) {
            return;
        }
        // Example: with stack [rule, list, action] and operation list, action is popped, then list
        // too, leaving [rule]. With keepOperation the stack stays [rule, list].
        while (onGoing.peek() != operation) {
            onGoing.pop();
        }
        if (!keepOperation) {
            onGoing.pop();
        }
    }

    public void popCurrentOperationStackTillOperation(OperationDetail operation) {
        popCurrentOperationStackTillOperation(operation, false);
    }

    public Stack<OperationDetail> getOnGoingWorkFlowOperationStack() {
        return onGoing;
    }

    public OperationDetail getRecentAppliedWorkFlowOperation() {
        // Null when nothing has been applied yet.
        return applied.isEmpty() ? null : applied.get(applied.size() - 1);
    }

    public List<OperationDetail> getAppliedWorkFlowOperations() {
        return applied;
    }

    /** The record and the applied operations whose (workflow type, operation type) is in the filter. */
    public JSONObject toJSONObject(Set<Pair<WorkFlowType, String>> filter) {
        JSONObject json = new JSONObject().put("entity_id", entityId).put("module", module).put("operation", operation);
        for (OperationDetail detail : applied) {
            // A null filter writes every applied operation. Otherwise the (workflow type,
            // operation type) pair must match exactly, and a record with no match gets no applied
            // key at all.
            if (filter == null || filter.contains(Pair.of(detail.workFlowType, detail.operationType))) {
                // append creates the applied array on the first match and adds to it after that. A
                // null result JSON leaves the result key out of that entry.
                json.append("applied", new JSONObject().put("type", detail.operationType).put("id", detail.id).put("name", detail.name)
                        .put("result", detail.result.actionResultJSON));
            }
        }
        return json;
    }

    /** One rule, list or action applied. */
    public static class OperationDetail {
        private final WorkFlowType workFlowType;
        private final String actionEntityName;
        private final Long id;
        private final String name;
        private final String operationType;
        /**
         * Starts as an empty result, so toJSONObject can read its JSON before a dispatcher has set
         * one.
         */
        private ActionResult result = new ActionResult();

        OperationDetail(WorkFlowType workFlowType, String actionEntityName, Long id, String name, String operationType) {
            this.workFlowType = workFlowType;
            this.actionEntityName = actionEntityName;
            this.id = id;
            this.name = name;
            this.operationType = operationType;
        }

        public String getOperationType() {
            return operationType;
        }

        public String getOperationName() {
            return name;
        }

        public Long getId() {
            return id;
        }

        public ActionResult getOperationResult() {
            return result;
        }

        public void setOperationResult(ActionResult result) {
            this.result = result;
        }
    }
}
