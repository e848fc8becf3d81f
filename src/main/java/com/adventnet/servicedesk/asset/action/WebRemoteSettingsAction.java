/*
 * Serves the web remote settings page in two modes chosen by the "action" parameter. "Submit"
 * saves the server port, session recording, web RDP flag, RDP default port and cleanup days.
 * "portcheck" writes an XML status saying whether a given port is valid and free. Saving runs
 * inside one user transaction over the GatewayConf DataObject and then updates the shared
 * WebRemoteUtil hash. It then writes a system log entry and an admin audit entry built from the
 * collected FieldDiff list. Failures while saving roll back and are reported through an
 * "operation_failed" request attribute instead of being thrown.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.setup.form.WebRemoteSettingsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WebRemoteSettingsAction extends Action {

    private static java.util.logging.Logger logger = Logger.getLogger(WebRemoteSettingsAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        String forwardStr = "rcsettings";
        WebRemoteSettingsForm rcForm = (WebRemoteSettingsForm) form;
        String action = request.getParameter("action");
        logger.log(Level.INFO," Edit web Remote form invoked : {0}", action);
        String port = request.getParameter("serverPortCheck");
        // Submit falls through to the "rcsettings" forward; the portcheck branch returns no
        // forward once it has written and closed its XML response.
        if (action != null && "Submit".equals(action)) {
            updateWebRemoteSettings(rcForm, request);
        } else if (action != null && "portcheck".equals(action)) {
            if (port != null) {
                // Integer.parseInt is not guarded, so a non-numeric port throws
                // NumberFormatException out of execute.
                int serverPortCheck = Integer.parseInt(port);
                logger.log(Level.INFO," Web remote server port available check invoked : {0}", serverPortCheck);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                boolean status;
                // A port that fails the validity check is reported as false without probing
                // availability.
                if(AssetUtil.getInstance().isValidPort(serverPortCheck)) {
                    status = PortCheckerUtil.getInstance().checkPortAvailability(serverPortCheck);
                }
                else {
                    status = false;
                }
                // The body is a single element, for example "<status>true</status>" when the port
                // is free.
                out.print("<status>" + status + "</status>");
                out.close();
                return null;
            }
        } 
        // Also reached when "portcheck" arrives without a port, or when the action is missing or
        // unknown.
        return mapping.findForward(forwardStr);
    }

    private void updateWebRemoteSettings(WebRemoteSettingsForm rcForm, HttpServletRequest request) throws Exception {
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            List<FieldDiff> fieldDiffList = new ArrayList<>();
            DataObject gatewayConfDO;
            // A null criteria loads every GatewayConf row; each row is a PARAMETER/PARAMVALUE
            // pair, looked up by name below.
            gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria) null);
            boolean isRestartRequired = false;

            int serverPort = rcForm.getServerPort();
            Row gatewayRow = new Row();
            // Validation happens before any row is touched; the thrown message reaches the catch
            // block, which rolls back and shows it to the user.
            if(!AssetUtil.getInstance().isValidPort(serverPort)) {
                throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.porterror"));
            }
            gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort", QueryConstants.LIKE));
            String parameter =(String) gatewayRow.get("PARAMVALUE");
            // The stored text is compared with the form number as a string, e.g. stored "8443" and
            // form 8443 match, so nothing is written or audited.
            if(!parameter.equalsIgnoreCase(String.valueOf(serverPort))) {
                gatewayRow.set("PARAMVALUE", serverPort);
                gatewayConfDO.updateRow(gatewayRow);
                isRestartRequired = true;
                FieldDiff diff = new FieldDiff("server_port", parameter, serverPort);
                fieldDiffList.add(diff);
            }
            String sessionRecording = rcForm.getSessionRecording();
            // Only the exact value "on" maps to "1"; null, empty or any other value becomes "0".
            if(sessionRecording != null && !sessionRecording.equals("") && sessionRecording.equals("on")) {
                sessionRecording = "1";
            }
            else {
                sessionRecording = "0";
            }
            gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "sessionRecording", QueryConstants.LIKE));
            String storedSessionRecording =(String) gatewayRow.get("PARAMVALUE");
            // A change in session recording, like a change in server port, marks the application
            // as needing a restart.
            if(!storedSessionRecording.equalsIgnoreCase(sessionRecording)) {
                gatewayRow.set("PARAMVALUE", sessionRecording);
                gatewayConfDO.updateRow(gatewayRow);
                isRestartRequired = true;
                // The audit entry shows "on"/"off" instead of the stored "1"/"0".
                FieldDiff diff = new FieldDiff("session_recording", storedSessionRecording.equalsIgnoreCase("0")?"off":"on", sessionRecording.equalsIgnoreCase("0")?"off":"on");
                fieldDiffList.add(diff);
            }
            String webRDP = rcForm.getWebRDP();
            if(webRDP != null && !webRDP.equals("") && webRDP.equals("on")) {
                webRDP = "true";
            }
            else {
                webRDP = "false";
            }
            // The in-memory value is set only after the GatewayConf rows are updated and the
            // transaction is committed.

            gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "webRDP", QueryConstants.LIKE));
            // A change here is audited but does not set the restart flag; the row is rewritten
            // whether or not it changed.
            if(!webRDP.equalsIgnoreCase(gatewayRow.getString("PARAMVALUE"))) {
                FieldDiff diff = new FieldDiff("web_rdp", gatewayRow.getString("PARAMVALUE").equalsIgnoreCase("true")?"on":"off", webRDP.equalsIgnoreCase("true")?"on":"off");
                fieldDiffList.add(diff);
            }
            gatewayRow.set("PARAMVALUE", webRDP);
            gatewayConfDO.updateRow(gatewayRow);

            int rdpDefaultPort = rcForm.getRdpDefaultPort();
            // The RDP port is validated and stored only while web RDP is enabled; when it is
            // disabled, the form value is ignored here but still appears in the system log text.
            if(webRDP != null && webRDP.equals("true")) {
                if (!AssetUtil.getInstance().isValidPort(rdpDefaultPort)) {
                    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.porterror"));
                }
                gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "rdpDefaultPort", QueryConstants.LIKE));
                // The stored text is parsed as a long; a non-numeric stored value throws
                // NumberFormatException, which the catch turns into a rollback and failure
                // message.
                if(rdpDefaultPort != Long.parseLong(gatewayRow.getString("PARAMVALUE"))) {
                    FieldDiff diff = new FieldDiff("rdp_default_port", gatewayRow.getString("PARAMVALUE"), rdpDefaultPort);
                    fieldDiffList.add(diff);
                }
                gatewayRow.set("PARAMVALUE", rdpDefaultPort);
                gatewayConfDO.updateRow(gatewayRow);
            }

            int cleanUpDays = rcForm.getCleanUpDays();
            // Cleanup days are kept in global config under CLEANUP/WEBREMOTE, not in GatewayConf,
            // and are written only when the value differs.
            if(!WebRemoteUtil.getInstance().getWebRemoteCleanUpDays().equals(String.valueOf(cleanUpDays))) {
                FieldDiff diff = new FieldDiff("web_remote_cleanup", WebRemoteUtil.getInstance().getWebRemoteCleanUpDays(), String.valueOf(cleanUpDays));
                fieldDiffList.add(diff);
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLEANUP", "WEBREMOTE", String.valueOf(cleanUpDays));
            }

            // The GatewayConf changes made above are persisted only here, just before the commit.
            ResourcesUtil.getInstance().update(gatewayConfDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The old in-memory values are captured before being overwritten so the system log can
            // show "old to new".
            Object oldWebRDP = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPEnabled);
            Object oldRdpPort = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPPort);
            WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.webRDPEnabled, webRDP);
            // The cached port is refreshed only when web RDP is on, matching the conditional
            // database write above.
            if("true".equals(webRDP)) {
                WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.webRDPPort, String.valueOf(rdpDefaultPort));
            }
            // This method only ever sets restartRequired to "true"; it never clears it.
            if(isRestartRequired) {
                logger.log(Level.INFO, "important fields are updated. so application restarted required.");
                WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.restartRequired, Boolean.toString(isRestartRequired));
            }

            // The old port and recording values are read from the hash keys serverPort and
            // recordingON, which this method does not write.
            ServiceDeskUtil.getInstance().populateSystemLog("Remote Control Settings", "Web remote", "Updated details info. Port: "+ WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort)+ " to "+serverPort+" session recored :  "+ WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.recordingON)+" to "+sessionRecording+" WebRemote enable : "+oldWebRDP+" to "+webRDP+ " Web Remote Port : "+ oldRdpPort +" to "+String.valueOf(rdpDefaultPort), "", 2, 2);
            request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.update.success"));
            
            // The "Web Remote" RdsMethods row supplies the entity id that the audit entry is
            // attached to.
            DataObject webRemoteDo = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "NAME"), "Web Remote", QueryConstants.EQUAL));
            // An audit entry is written only if at least one field changed and the RdsMethods row
            // exists.
            if (!fieldDiffList.isEmpty() && webRemoteDo.containsTable("RdsMethods")) {
                HashMap<String, Object> paraMap = new HashMap<>();
                paraMap.put("module", "remote_control");
                paraMap.put("operation", "edit");
                paraMap.put("entityId", webRemoteDo.getFirstRow("RdsMethods").getLong("RDSID"));
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
            }
        } catch (Exception e) {
            // Any exception in the block, including the port validation messages, triggers the
            // rollback call, and its message is appended to the generic failure text.
            ServiceDeskUtil.getInstance().rollback("Web remote settings not saved");
            request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + e.getMessage());
            e.printStackTrace();
        }
    }
}
