package com.calvodex.sdpod.v3api.workflow.config;

/**
 * A workflow configuration whose rules may carry an operational-hours condition.
 */
public class RuleConfig extends WorkFlowConfig {

    protected RuleConfig(String module, WorkFlowType workFlowType) {
        super(module, workFlowType);
    }

    public boolean hasOperationalHoursCriteria() {
        return true;
    }
}
