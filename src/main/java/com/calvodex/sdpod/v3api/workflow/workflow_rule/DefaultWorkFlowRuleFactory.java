package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.Optional;

/**
 * The rule factory of the entities' workflows: the rules of the WF* tables for the entity, the
 * workflow type and the current events.
 */
public class DefaultWorkFlowRuleFactory extends WorkFlowRuleFactory {

    public DefaultWorkFlowRuleFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    protected String getDynamicCacheKey() {
        StringBuilder key = new StringBuilder(baseEntityName).append('_').append(workFlowType);
        workFlowExecutionIO.getCurrentWorkFlowEvents().ifPresent(events -> {
            for (WorkFlowEvent event : events) {
                key.append('_').append(event.getWorkFlowEventAsString());
            }
        });
        return key.toString();
    }

    public Optional<ActionDetail> getWorkFlowDetail() throws Exception {
        return fetchWorkFlowRuleListDetail();
    }
}
