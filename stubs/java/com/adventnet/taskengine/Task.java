// Stand-in for the outside task engine: a task the engine runs by class name (no-arg constructor).
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws Exception;

    void stopTask();
}
