/*
 * Works out which workflow events an operation raises, and so which rules' events can match. An
 * internal event takes precedence and supplies its own name; otherwise any operation other than a
 * read gives a single event named after the operation in lower case. The holder, convenience
 * operation, workflow type and entity event are accepted but not used.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The events of an operation: the operation's own (add, update, delete), or the internal event's
 * name; none for a read.
 */
public class WorkFlowEventFactory {

    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder holder, EntityOperation operation, String convenienceOperation,
            WorkFlowType workFlowType, Optional<EntityInternalEvent> internalEvent, Optional<EntityEvent> event) {
        // An internal event wins even when the operation is a read.
        if (internalEvent.isPresent()) {
            return Optional.of(Collections.singletonList(new WorkFlowEvent(internalEvent.get().getName())));
        }
        if (operation == null || operation == EntityOperation.GET) {
            // No event, so no rules run for a read or when no operation is given.
            return Optional.empty();
        }
        // For example, EntityOperation.ADD gives the event "add".
        return Optional.of(Collections.singletonList(new WorkFlowEvent(operation.name().toLowerCase())));
    }
}
