package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An event a rule can be on (WFEvent.NAME, lower case): add, update, delete.
 */
public class WorkFlowEvent {

    private final String event;

    public WorkFlowEvent(String event) {
        this.event = event;
    }

    public String getWorkFlowEventAsString() {
        return event;
    }
}
