package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks that the fields a rule's criteria name belong to the entity the rule is on (the first
 * part of a dotted path); with no entity known every field passes.
 */
public class RuleValidator {

    private final Entity entity;

    public RuleValidator(Entity entity) {
        this.entity = entity;
    }

    public void validateField(String field) throws SDPAPIException {
        if (entity != null && entity.getFieldByName(field.split("\\.")[0]) == null) {
            throw new SDPAPIException("Invalid field in criteria: " + field, 4001, "criteria");
        }
    }
}
