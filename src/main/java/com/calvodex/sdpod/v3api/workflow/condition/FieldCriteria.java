/*
 * A workflow condition that evaluates a rule, parsed from a JSON criteria array or supplied
 * directly, against the entity bindings of a workflow run. `evaluate` can test the bindings as
 * given, only the old entity state, or a transition in which the rule must go from false to true
 * between the old and new state. While it evaluates, it sets the request's transient
 * `fetchValueForWorkFlow` flag and clears it afterwards. Setters run a read-only check before
 * changing state, and `clone` rebuilds the condition from a copy of its criteria.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldCriteria implements WorkFlowCondition {

    protected Rule rule;
    /**
     * When set, and the bindings hold an old entity, the condition matches only on a false-to-true
     * change of the rule.
     */
    protected boolean evaluateForFirstMatch;
    protected JSONArray criteriaArray;
    protected boolean isReadOnly = false;
    /**
     * When set, the rule sees the old entity object in both positions of the bindings.
     */
    protected boolean applyOnOldBean = false;

    /**
     * Kept so `setCriteriaArray` and `clone` can re-parse criteria with the same validator.
     */
    protected RuleValidator validator=null;

    public FieldCriteria(final JSONArray ruleJSONArray, final boolean evaluateForFirstMatch , RuleValidator validator) throws Exception {
        this.evaluateForFirstMatch = evaluateForFirstMatch;
        this.validator = validator;
        // A null array leaves `rule` null, and `evaluate` then always returns true.
        if(ruleJSONArray != null) {
            this.criteriaArray = ruleJSONArray;
            this.rule = RuleParser.getRule(ruleJSONArray,validator);
        }
    }
    /**
     * Leaves `criteriaArray` and `validator` null, so `clone` reuses this same Rule instance
     * instead of re-parsing.
     */
    public FieldCriteria(final Rule rule, final boolean evaluateForFirstMatch) throws Exception {
        this.rule = rule;
        this.evaluateForFirstMatch = evaluateForFirstMatch;
    }

    public Rule getRule() {
        return this.rule;
    }
    
    public boolean isEvaluateForFirstMatch() {
        return this.evaluateForFirstMatch;
    }
    
    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
    	WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
    	try {
    	// The flag is set before the null-rule early return; the finally block clears it on every
    	// exit path, including exceptions.
    	workFlowTransientObject.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
        if(this.rule == null) {
            return true;
        }
        if(this.evaluateForFirstMatch && bindings instanceof EntityDOHolder && ((EntityDOHolder) bindings).getOldEntityObject() != null) {
            final EntityDOHolder inputBindings = (EntityDOHolder) bindings;
            // Builds holders of the runtime bindings class through its (Entity, JSONObject,
            // JSONObject) constructor, with the old and new objects in swapped positions for the
            // two holders.
            final VariableHolder oldBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class)
                    .newInstance(inputBindings.getEntity(), inputBindings.getNewEntityObject(), inputBindings.getOldEntityObject());
            final VariableHolder newBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class)
                    .newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getNewEntityObject());
            // True only when the first holder fails and the second passes. Example: false then
            // true gives true; true then true gives false, so an already-matching entity does not
            // fire again.
            return !rule.eval(oldBindings) && rule.eval(newBindings);
        }
        // Reached only when the transition check did not apply. This path requires the bindings to
        // be an EntityDOHolder; otherwise the cast throws.
        if(this.applyOnOldBean) {
            final EntityDOHolder inputBindings = (EntityDOHolder) bindings;
            bindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class)
                    .newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getOldEntityObject());
        }
        return this.rule.eval(bindings);
    	}
    	finally {
    		workFlowTransientObject.fetchValueForWorkFlow = Optional.empty();
    	}
    }

    @Override
    public WorkFlowCondition markAsReadOnly(final boolean readonly) {
        this.isReadOnly = readonly;
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    public JSONArray getCriteriaArray() {
        return this.criteriaArray;
    }
    public FieldCriteria setCriteriaArray(final JSONArray criteriaArray) throws Exception {
        this.checkAndThrowReadOnlyError();
        this.criteriaArray = criteriaArray;
        // The rule is re-parsed immediately, so a bad array throws here and the new criteria are
        // kept while the old rule is retained.
        rule = RuleParser.getRule(criteriaArray,validator);
        return this;
    }

    public FieldCriteria setEvaluateForFirstMatch(final boolean evaluateForFirstMatch) throws Exception {
        this.checkAndThrowReadOnlyError();
        this.evaluateForFirstMatch = evaluateForFirstMatch;
        return this;
    }
    
    public FieldCriteria setApplyOnOldBean(final boolean applyOnOldBean) throws Exception {
        this.checkAndThrowReadOnlyError();
        this.applyOnOldBean = applyOnOldBean;
        return this;
    }
    
   

    @Override
    public String toString() {
        return this.toJSONObject().toString();
    }

    @Override
    public FieldCriteria clone() throws CloneNotSupportedException {
        try {
            // The string round-trip produces an independent copy of the criteria, so edits to the
            // clone's array do not affect this instance.
            JSONArray jsonArr = this.criteriaArray != null ? new JSONArray(this.criteriaArray.toString()) : new JSONArray();
            FieldCriteria fieldCriteria = this.criteriaArray != null ? new FieldCriteria(jsonArr,evaluateForFirstMatch,validator) :new FieldCriteria(this.rule, this.evaluateForFirstMatch);
            // These fields are assigned directly so the copy keeps the read-only state without
            // going through the setters' check.
            fieldCriteria.applyOnOldBean = this.applyOnOldBean;
            fieldCriteria.isReadOnly = this.isReadOnly;
            return fieldCriteria;
        } catch (final Exception e) {
            e.printStackTrace();
            throw new CloneNotSupportedException(e.getMessage());
        }
    }
}
