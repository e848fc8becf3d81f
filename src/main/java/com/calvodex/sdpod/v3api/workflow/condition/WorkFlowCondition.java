/*
 * Defines the contract of a workflow condition: evaluate against the run's IO and bindings, and a
 * read-only flag that setters elsewhere check through checkAndThrowReadOnlyError. Defaults give a
 * JSON form, combine two conditions with and, and create fixed answers through the nested Constant
 * class, which also backs the combined condition.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONObject;

/**
 * When a rule, list or group applies. A read-only condition refuses changes.
 */
public interface WorkFlowCondition {

    boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception;

    WorkFlowCondition markAsReadOnly(boolean readOnly);

    boolean isReadOnly();

    /**
     * Callers run this before changing a condition's configuration, so a condition shared after
     * being marked read-only cannot be changed.
     */
    default void checkAndThrowReadOnlyError() {
        if (isReadOnly()) {
            throw new WorkFlowException("The condition is read only");
        }
    }

    default JSONObject toJSONObject() {
        // Only the simple class name is written, and for anonymous conditions such as the one and
        // returns that name is empty.
        return new JSONObject().put("condition", getClass().getSimpleName());
    }

    /** Both this and the other condition. */
    default WorkFlowCondition and(WorkFlowCondition other) {
        WorkFlowCondition first = this;
        return new Constant(true) {
            public boolean evaluate(WorkFlowExecutionIO io, VariableHolder bindings) throws Exception {
                // This short-circuits: when the first condition is false, the other is not
                // evaluated.
                return first.evaluate(io, bindings) && other.evaluate(io, bindings);
            }

            public WorkFlowCondition markAsReadOnly(boolean readOnly) {
                // Marking the combined condition also marks both parts, so neither can be changed
                // through its own reference afterwards.
                first.markAsReadOnly(readOnly);
                other.markAsReadOnly(readOnly);
                return super.markAsReadOnly(readOnly);
            }
        };
    }

    static WorkFlowCondition getEmptyCondition(boolean result) {
        return new Constant(result);
    }

    /** A condition with a fixed answer. */
    class Constant implements WorkFlowCondition {
        /**
         * The fixed answer returned by evaluate, whatever the IO and bindings.
         */
        private final boolean result;
        private boolean readOnly;

        Constant(boolean result) {
            this.result = result;
        }

        public boolean evaluate(WorkFlowExecutionIO io, VariableHolder bindings) throws Exception {
            return result;
        }

        public WorkFlowCondition markAsReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public boolean isReadOnly() {
            return readOnly;
        }
    }
}
