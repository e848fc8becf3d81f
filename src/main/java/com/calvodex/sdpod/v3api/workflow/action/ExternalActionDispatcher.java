/*
 * Runs a script action in three steps. It writes the record and the detail's additional info to a
 * temporary JSON file, then runs the configured command with that file's path appended and turns
 * the printed output into this action's result. It then builds and fires a dispatcher for each
 * input entry of each returned operation registered on the detail. Those dispatchers run while
 * this action is still on the running stack, so they are recorded nested under it. The nested
 * detail class holds the command or function id, the return-operation map and the additional info,
 * and can be rebuilt from toJSONObject's output.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An external action. A script (WFExternalAction.COMMAND) is run with the path of a JSON file
 * holding the record and the additional info; what it prints, when JSON, is the action's result,
 * and each of its "operation" entries ({OPERATIONNAME, INPUT_DATA:[...]}) of a registered return
 * operation runs through that operation's dispatcher (NOTIFICATION: {to, cc, subject, content}).
 * Java classes, custom functions and webhooks have no engine in this installation and fail.
 */
public class ExternalActionDispatcher extends AbstractActionDispatcher {

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        ExternalActionDetail detail = (ExternalActionDetail) actionDetail;
        // Every type other than SCRIPT fails before any file is written.
        if (detail.getActionType() != ActionType.SCRIPT) {
            throw new WorkFlowException(detail.getActionType() + " actions are not available in this installation");
        }
        File input = File.createTempFile("workflow", ".json");
        try {
            Files.write(input.toPath(), new JSONObject().put("entity", entityDOHolder.getNewEntityObject())
                    .put("additional_info", detail.additionalInfo).toString().getBytes(StandardCharsets.UTF_8));
            // The command is trimmed and split on runs of spaces, with no quoting. Example: "sh
            // run.sh -v" becomes [sh, run.sh, -v], and then the file path is added as the last
            // argument.
            List<String> command = new ArrayList<String>(Arrays.asList(detail.command.trim().split(" +")));
            command.add(input.getPath());
            // Standard error is merged into standard output, so error text also becomes the result
            // or the failure message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output;
            try {
                // The output is read to its end before waitFor, so a script that prints a lot
                // cannot stall on a full pipe.
                output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8).trim();
                int exitStatus = process.waitFor();
                if (exitStatus != 0) {
                    throw new WorkFlowException("Script exited with status " + exitStatus + ": " + output);
                }
            } finally {
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getOutputStream());
                // The streams are closed and the process is destroyed on every path, including a
                // non-zero exit.
                process.destroy();
            }
            // Output starting with a brace is parsed as the whole result, and malformed JSON
            // throws, which fire wraps. Anything else, including empty output, becomes {"output":
            // text}.
            actionResult.actionResultJSON = output.startsWith("{") ? new JSONObject(output) : new JSONObject().put("output", output);
        } finally {
            // The file is removed whether the script succeeded or not, before the returned
            // operations run.
            input.delete();
        }
        JSONArray operations = actionResult.actionResultJSON.optJSONArray("operation");
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            // An operation name not registered on the detail gives a null dispatcher, and the
            // entry is skipped. An entry without an INPUT_DATA array is skipped too.
            String dispatcher = detail.returnOperationDetail.optString(operation.optString("OPERATIONNAME"), null);
            JSONArray inputData = operation.optJSONArray("INPUT_DATA");
            for (int j = 0; dispatcher != null && inputData != null && j < inputData.length(); j++) {
                // The dispatcher class must have a (WorkFlowExecutionIO, String, JSONObject)
                // constructor. It receives this action's module and one input element. Example: an
                // entry with two INPUT_DATA objects builds two dispatchers.
                AbstractActionDispatcher returned = (AbstractActionDispatcher) Class.forName(dispatcher).getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class)
                        .newInstance(workFlowExecutionIO.orElse(null), module, inputData.getJSONObject(j));
                // a notification answered before the write goes after it, as a rule's own does
                if (!WorkFlowRuleUtil.leaveForAfterTheWrite(workFlowExecutionIO.orElse(null), returned.actionDetail)) {
                    // Fired while this action is still on the running stack, so its record nests
                    // under this one and its own pop stops at itself.
                    returned.fire(entityDOHolder);
                }
            }
        }
    }

    public static class ExternalActionDetail extends AbstractActionDetail<ExternalActionDetail> {

        protected String command;
        protected Long functionId;
        protected JSONObject returnOperationDetail = new JSONObject();
        protected JSONObject additionalInfo = new JSONObject();
        protected boolean executeInSchedule;

        public ExternalActionDetail(String module, ActionType actionType, Class actionDispatcherClass) {
            super(module, actionType, actionDispatcherClass);
        }

        /**
         * Every typed setter goes through here. Each one checks the read-only flag and overwrites
         * all five values, which clears the one it does not take.
         */
        private ExternalActionDetail set(Long id, String name, String actionEntityName, String command, Long functionId) {
            checkAndThrowReadOnlyError();
            this.id = id;
            this.name = name;
            this.actionEntityName = actionEntityName;
            this.command = command;
            this.functionId = functionId;
            return this;
        }

        public ExternalActionDetail setCustomFunctionActionDetail(Long id, String name, String actionEntityName, Long functionId) {
            return set(id, name, actionEntityName, null, functionId);
        }

        public ExternalActionDetail setWebhookActionDetail(Long id, String name, String actionEntityName, Long webhookId) {
            // A webhook id is stored in the function id field. A Java class name, set below, is
            // stored in the command field.
            return set(id, name, actionEntityName, null, webhookId);
        }

        public ExternalActionDetail setScriptActionDetail(Long id, String name, String actionEntityName, String command) {
            return set(id, name, actionEntityName, command, null);
        }

        public ExternalActionDetail setJavaClassActionDetail(Long id, String name, String actionEntityName, String className) {
            return set(id, name, actionEntityName, className, null);
        }

        public ExternalActionDetail addReturnOperationDetail(String operationName, String dispatcherClassName) {
            checkAndThrowReadOnlyError();
            returnOperationDetail.put(operationName, dispatcherClassName);
            return this;
        }

        public ExternalActionDetail setReturnOperationDetail(JSONObject returnOperationDetail) {
            checkAndThrowReadOnlyError();
            this.returnOperationDetail = returnOperationDetail;
            return this;
        }

        public ExternalActionDetail includeAdditionalInfoForJSONFile(String key, Object value) {
            checkAndThrowReadOnlyError();
            additionalInfo.put(key, value);
            return this;
        }

        public ExternalActionDetail setExecuteInSchedule(boolean executeInSchedule) {
            checkAndThrowReadOnlyError();
            this.executeInSchedule = executeInSchedule;
            return this;
        }

        public static ExternalActionDetail getExternalActionDetailFromJSON(JSONObject json) throws ClassNotFoundException {
            // actionType and actionDispatcherClass must be present: getString throws on a missing
            // key, and Class.forName throws on an unknown class. The other keys are optional.
            ExternalActionDetail detail = new ExternalActionDetail(json.optString("module", null), ActionType.getValueForString(json.getString("actionType")),
                    Class.forName(json.getString("actionDispatcherClass")));
            detail.set(json.has("id") ? json.getLong("id") : null, json.optString("name", null), json.optString("actionEntityName", null),
                    json.optString("command", null), json.has("functionId") ? json.getLong("functionId") : null);
            detail.returnOperationDetail = json.optJSONObject("returnOperationDetail") == null ? new JSONObject() : json.getJSONObject("returnOperationDetail");
            // A missing flag reads as false.
            detail.executeInSchedule = json.optBoolean("executeInSchedule");
            return detail;
        }
    }
}
