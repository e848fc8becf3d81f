package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * On a remote site server, the run of the RemoteDataProcessorSchedule: exports the asset data to a
 * zip and pushes it to the central server (a failure is recorded and mailed by the push).
 */
public class RemoteDataPushTask implements Task {

    private static Logger logger = Logger.getLogger(RemoteDataPushTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        try {
            ExportImportUtil util = ExportImportUtil.getInstance();
            util.sendDataToServer(util.exportDevices(), true, 1, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Scheduled push to the central server failed", e);
        }
    }

    @Override
    public void stopTask() {
    }
}
