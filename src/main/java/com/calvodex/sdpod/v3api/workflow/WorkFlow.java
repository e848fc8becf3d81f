package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

/**
 * A dispatcher of an action detail (public (WorkFlowExecutionIO, ActionDetail) constructor).
 */
public interface WorkFlow {

    boolean evaluate(EntityEvent event) throws Exception;

    void fire(VariableHolder bindings);

    boolean isCascading();
}
