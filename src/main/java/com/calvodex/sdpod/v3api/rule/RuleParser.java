/*
 * Turns a criteria array into a Rule tree under a root group, recursing into nested groups. When a
 * validator is given, it checks each comparison's field at every depth.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a rule's criteria (WFRule.CRITERIAJSON), an array of criteria in the form
 * {"field":"name","condition":"starts with","value":"PC"} (or "values":[...]), each after the
 * first with "logical_operator" AND or OR, a group as {"logical_operator":..,"children":[...]}.
 */
public class RuleParser {

    public static Rule getRule(JSONArray criteria, RuleValidator validator) throws Exception {
        Rule group = new Rule(null);
        addChildren(group, criteria, validator);
        return group;
    }

    private static void addChildren(Rule group, JSONArray criteria, RuleValidator validator) throws Exception {
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject criterion = criteria.getJSONObject(i);
            // A missing logical_operator counts as and.
            Rule rule = new Rule(criterion.optString("logical_operator", "and"));
            // A criterion with children is a group even if it also names a field.
            if (criterion.has("children")) {
                addChildren(rule, criterion.getJSONArray("children"), validator);
            } else {
                // getString throws JSONException when field, or later condition, is missing.
                String field = criterion.getString("field");
                if (validator != null) {
                    validator.validateField(field);
                }
                List<Object> values = new ArrayList<Object>();
                JSONArray given = criterion.optJSONArray("values");
                for (int j = 0; given != null && j < given.length(); j++) {
                    values.add(given.get(j));
                }
                // A values array takes precedence over value. Without one, exactly one value is
                // used, and it is null when value is absent, which the conditions then treat as
                // empty text.
                if (given == null) {
                    values.add(criterion.opt("value"));
                }
                rule.setComparison(field, Operation.Conditions.getValueForString(criterion.getString("condition")), values);
            }
            group.addChild(rule);
        }
    }
}
