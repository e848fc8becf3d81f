package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;

/**
 * Completes a partial action detail (made with a public (WorkFlowExecutionIO) constructor).
 */
public interface ActionFactory {

    ActionDetail buildActionDetail(ActionDetail actionDetail);
}
