/*
 * Holds one node of a rule's criteria tree and evaluates it against a VariableHolder. A node with
 * a field compares that variable; a node without a field folds its children's results.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A parsed criteria tree: either one comparison (field, condition, values) or a group of rules
 * joined left to right by their logical operators (AND binds as written, no precedence).
 */
public class Rule {

    private final String logicalOperator;
    private String field;
    private Operation.Conditions condition;
    private final List<Object> values = new ArrayList<Object>();
    private final List<Rule> children = new ArrayList<Rule>();

    Rule(String logicalOperator) {
        this.logicalOperator = logicalOperator == null ? "and" : logicalOperator;
    }

    void setComparison(String field, Operation.Conditions condition, List<Object> values) {
        this.field = field;
        this.condition = condition;
        this.values.addAll(values);
    }

    void addChild(Rule child) {
        children.add(child);
    }

    public boolean eval(VariableHolder holder) throws Exception {
        // A group with no children is true. The first child's own operator is ignored, and later
        // children are skipped once the result is settled. With A false and B and C true, "A and B
        // or C" gives (false and B) or C, which is true.
        if (field == null) {
            boolean result = true;
            for (int i = 0; i < children.size(); i++) {
                Rule child = children.get(i);
                if (i == 0) {
                    result = child.eval(holder);
                } else if ("or".equalsIgnoreCase(child.logicalOperator)) {
                    result = result || child.eval(holder);
                } else {
                    result = result && child.eval(holder);
                }
            }
            return result;
        }
        BaseType base = holder.getValue(new Variable(field));
        Object value = base == null ? null : base.getValue();
        // A reference is compared by its name, or by its id when it has no name.
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            value = ref.has("name") ? ref.opt("name") : ref.opt("id");
        }
        if (value == JSONObject.NULL) {
            value = null;
        }
        // A positive condition needs one matching given value, and a negative one needs every
        // given value to mismatch: IS_NOT with [a, b] is false when the value is a or b. With no
        // values the loop is skipped and only negative conditions pass.
        boolean negative = condition.isNegative();
        for (Object given : values) {
            boolean matched = condition.test(value, given);
            if (!negative && matched) {
                return true;
            }
            if (negative && !matched) {
                return false;
            }
        }
        return negative;
    }
}
