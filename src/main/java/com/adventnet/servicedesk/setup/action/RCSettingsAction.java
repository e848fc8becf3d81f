/*
 * Struts action for the remote control settings page under the admin tab. execute returns
 * AuthError unless this is an IT help desk with the Assets module enabled, then dispatches on
 * action. edit loads the web remote gateway settings into request attributes. changeStatus
 * switches one method's ISENABLED flag and writes its own JSON reply. Any other request lists all
 * RdsMethods rows for viewRCSettings.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class RCSettingsAction extends Action {

    private static Logger logger = Logger.getLogger(RCSettingsAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

        if (!MDHSettings.getInstance().isITHelpdesk() || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            return mapping.findForward("AuthError");
        }
        try {
            request.setAttribute("tabName", com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            String action = request.getParameter("action");
            String isEdit = request.getParameter("isEdit");
            String trigger = request.getParameter("trigger");
            String changeStatus = request.getParameter("changeStatus");
            String rdsId = request.getParameter("rdsId");
            // ID of the web remote method; only this method may be edited.
            Long rdsWebRDPId = WebRemoteUtil.getInstance().getRDSId("Web Remote");
            
            if (trigger != null) {
                // Passes the ID of the method named by trigger to the page.
                request.setAttribute("triggerRdsId", WebRemoteUtil.getInstance().getRDSId(trigger));
            }
            if (action != null && "edit".equals(action)) {
                logger.log(Level.FINE, "edit the existing option.");
                // Only the web remote method has an edit form; an edit with any other rdsId, or
                // none, gets AuthError.
                if (rdsId != null && rdsWebRDPId != null && rdsWebRDPId.toString().equals(rdsId)) {
                    setEditWebRemoteForm(request);
                    return mapping.findForward("editWebRemoteSettings");
                } else {
                    return mapping.findForward("AuthError");
                }

            } else if (action != null && "changeStatus".equals(action) && (changeStatus != null && !"".equals(changeStatus))) {
                changeRDSStatus(request, response);
                // Null forward because changeRDSStatus has already written the JSON response.
                return null;
            } else {
                Iterator itr = getRDSMethodList();
                request.setAttribute("rdsList", itr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Printed and rethrown so the framework handles the failure.
            throw e;
        }
        return mapping.findForward("viewRCSettings");
    }

    private Iterator getRDSMethodList() throws Exception {
        SelectQuery rdsMethodSQ = new SelectQueryImpl(Table.getTable("RdsMethods"));
        rdsMethodSQ.addSelectColumn(Column.getColumn("RdsMethods", "*"));
        // Sorted first by whether a JRE plugin is required, then by name.
        SortColumn sc = new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true);
        rdsMethodSQ.addSortColumn(sc);
        SortColumn sc1 = new SortColumn(Column.getColumn("RdsMethods", "NAME"), true);
        rdsMethodSQ.addSortColumn(sc1);
        DataObject rdsDO = DataAccessUtil.getInstance().get(rdsMethodSQ);

        // When the integration is active, the DISPLAYNAME of that method's row in the fetched
        // DataObject is set to the mapped name of the integrated product before the rows are
        // returned.
        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {            
            Criteria crit = new Criteria(Column.getColumn("RdsMethods", "NAME"), "UEM Product", QueryConstants.EQUAL);
            Row row = rdsDO.getRow("RdsMethods",crit);
            String dispName= DCBundlingUtil.PRODUCT_TO_KEY_MAP.get(DCBundlingUtil.getInstance().getIntegProdName());
            row.set("DISPLAYNAME", dispName);
            rdsDO.updateRow(row);
        }

        logger.log(Level.FINE, "rdsDO - {0}", rdsDO);
        return rdsDO.getRows("RdsMethods");

    }

    /**
     * Reads the row before updating it so the old ISENABLED can be compared with the new one and
     * audited. The reply carries STATUS, ISENABLED and RDSID.
     */
    private void changeRDSStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonObj = new JSONObject();
        response.setContentType("application/json");
        PrintWriter pout = response.getWriter();
        try {
            String changeStatus = request.getParameter("changeStatus");
            String rdsIdStr = request.getParameter("rdsId");
            // With no rdsId nothing is changed, and an empty JSON object is written.
            if (rdsIdStr != null) {
                // Snapshot of the row before the update, used as the old state for the audit.
                DataObject oldDo = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.valueOf(Long.parseLong(rdsIdStr)), QueryConstants.EQUAL));
                UpdateQuery uq = new UpdateQueryImpl("RdsMethods");
                uq.setCriteria(new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.valueOf(Long.parseLong(rdsIdStr)), QueryConstants.EQUAL));
                // Any value other than the exact string true disables the method.
                if ("true".equals(changeStatus)) {
                    uq.setUpdateColumn("ISENABLED", true);
                    jsonObj.put("ISENABLED", "true");
                } else {
                    uq.setUpdateColumn("ISENABLED", false);
                    jsonObj.put("ISENABLED", "false");
                }
                ResourcesUtil.getInstance().update(uq);
                jsonObj.put("STATUS", "SUCCESS");
                jsonObj.put("RDSID", rdsIdStr);
                // Audits only when the stored value actually changes. Example: old false and
                // changeStatus true compares true with false and records an edit, while true with
                // true records nothing.
                Boolean oldStatus = oldDo.getFirstRow("RdsMethods").getBoolean("ISENABLED");//No I18N
                if (!changeStatus.equalsIgnoreCase(oldStatus.toString())) {//No I18N
                    // Re-reads the row after the update to give the audit the new state.
                    DataObject newDo = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.valueOf(Long.parseLong(rdsIdStr)), QueryConstants.EQUAL));
                    HashMap<String, Object> paraMap = new HashMap<>();
                    paraMap.put("module", "remote_control");//No I18N
                    paraMap.put("operation", "edit");//No I18N
                    paraMap.put("entityId", Long.parseLong(rdsIdStr));//No I18N
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDo, oldDo, paraMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure reply carries STATUS FAILED and the JS-encoded exception message, and is
            // still written below.
            jsonObj.put("STATUS", "FAILED");
            jsonObj.put("MESSAGE", XSSEncoder.getInstance().encodeJS(e.getMessage()));
        }
        pout.print(jsonObj.toString());
        pout.close();
    }

    /**
     * Copies the gateway's server name, port and session recording parameters from GatewayConf
     * into request attributes, along with the web remote cleanup days.
     */
    private void setEditWebRemoteForm(HttpServletRequest request) throws Exception {
        DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria) null);
        Row gatewayRow = new Row();
        String paramValue = new String();
        gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverName", QueryConstants.LIKE));
        paramValue = (String) gatewayRow.get("PARAMVALUE");
        // A stored - means no server name is set, so the local host name is used instead.
        if (paramValue != null && paramValue.equals("-")) {
            paramValue = InetAddress.getLocalHost().getHostName();
        }
        request.setAttribute(WebRemoteUtil.serverName, paramValue);
        gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort", QueryConstants.LIKE));
        paramValue = (String) gatewayRow.get("PARAMVALUE");
        request.setAttribute(WebRemoteUtil.serverPort, paramValue);
        gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "sessionRecording", QueryConstants.LIKE));
        paramValue = (String) gatewayRow.get("PARAMVALUE");//No I18N
        request.setAttribute(WebRemoteUtil.recordingON, paramValue);

        String wrCleanUpDays = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();//No I18N
        request.setAttribute("webremote_cleanup_days", wrCleanUpDays);//No I18N
    }
}
