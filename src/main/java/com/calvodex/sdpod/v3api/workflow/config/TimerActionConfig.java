package com.calvodex.sdpod.v3api.workflow.config;

/**
 * The configuration of timer actions: which workflow type holds the rules a timer stage runs.
 */
public class TimerActionConfig extends WorkFlowConfig.ActionConfig {

    public WorkFlowConfig.WorkFlowType getRulesWorkFlowType(WorkFlowConfig.WorkFlowInvocationType invocationType) {
        return WorkFlowConfig.WorkFlowType.BUSINESS_RULE;
    }
}
