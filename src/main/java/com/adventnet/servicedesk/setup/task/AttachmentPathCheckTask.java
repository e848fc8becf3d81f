package com.adventnet.servicedesk.setup.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

/**
 * The hourly watchdog of the attachment storage folder: records whether it is there and switches
 * the "attachment path not available" notification on or off.
 */
public class AttachmentPathCheckTask implements Task {

    public void executeTask(TaskContext context) throws Exception {
        AttachmentAPIUtil.getInstance().checkAndUpdateStorageFlag();
    }

    public void stopTask() {
    }
}
