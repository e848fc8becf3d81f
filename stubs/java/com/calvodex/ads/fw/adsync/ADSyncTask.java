// Stand-in for the outside AD-sync framework: the task-engine task (TaskEngine_Task ADSyncTask) that
// runs the sync of all domains when its schedule is due.
package com.calvodex.ads.fw.adsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

public class ADSyncTask implements Task {

    public void executeTask(TaskContext context) throws Exception {
        ADSADSyncImpl.syncDomains();
    }

    public void stopTask() {
    }
}
