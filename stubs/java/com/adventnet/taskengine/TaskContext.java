// Stand-in for the outside task engine: what a run of a task is given (its Task_Input row, schedule, task and properties).
package com.adventnet.taskengine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TaskContext {

    private final Long instanceId;
    private final String scheduleName;
    private final String taskName;
    private final Map<String, Object> userProperties;

    public TaskContext(Long instanceId, String scheduleName, String taskName, Map<String, Object> userProperties) {
        this.instanceId = instanceId;
        this.scheduleName = scheduleName;
        this.taskName = taskName;
        this.userProperties = Collections.unmodifiableMap(userProperties == null ? new HashMap<>() : new HashMap<>(userProperties));
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public String getTaskName() {
        return taskName;
    }

    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    public Object getUserProperty(String name) {
        return userProperties.get(name);
    }
}
