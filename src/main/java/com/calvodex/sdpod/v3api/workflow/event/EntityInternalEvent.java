package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An event the program raises on a record by itself (not through an API operation); carries its name.
 */
public class EntityInternalEvent {

    private final String name;

    public EntityInternalEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
