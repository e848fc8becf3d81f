/*
 * Runs at most one action per request, chosen by the first matching branch. It then always fills
 * the same page attributes (remote-control state, stored compatible build, licence, cached site
 * rows) and forwards to DCServerSettings. addSite and renameSite change the local database first
 * and then push the change through DCCommonUtil. The other actions are tried only when
 * isDCSeverAndPluginEnabled is true, and the two remote-control actions also need
 * isRemoteControlOn. Each branch leaves its outcome in the request attribute result, or in
 * remoteControlURL for remoteControl.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The endpoint-management integration page. With the integration on (integrated and its service
 * enabled), action= testConnection, validateAPIKey, checkBuild (stores the build compatibility
 * and licence) and syncSites (every site as a remote office) call its server; addSite (siteName)
 * and renameSite (siteId, siteName) change a site here and push it there; remoteControl (wsId,
 * wsName, workOrderId) builds a workstation's remote-control URL and rdsPrompt (wsId, isPrompt)
 * saves and pushes its prompt setting, both while the "UEM Product" remote-control method is on.
 */
public class DCServerSettingsAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DCCommonUtil dcUtil = DCCommonUtil.getInstance();
        // String.valueOf turns a missing parameter into "null", which matches no branch, so the
        // page is simply shown.
        String action = String.valueOf(request.getParameter("action"));
        // Read once and reused both for the branch conditions and for the isDCEnabled attribute.
        boolean isEnabled = dcUtil.isDCSeverAndPluginEnabled();
        request.setAttribute("isDCEnabled", isEnabled);
        // addSite and renameSite do not check isEnabled, so they change the site locally and call
        // DCCommonUtil whether or not the integration is on.
        if (action.equals("addSite")) {
            DataObject siteDO = ResourcesUtil.getInstance().constructDataObject();
            Row orgRow = new Row("SDOrganization");
            orgRow.set("NAME", request.getParameter("siteName"));
            siteDO.addRow(orgRow);
            Row siteRow = new Row("SiteDefinition");
            // The SiteDefinition row takes the organization row's ORG_ID, so both rows go into the
            // store in the single add call below.
            siteRow.set("SITEID", orgRow.get("ORG_ID"));
            siteDO.addRow(siteRow);
            ResourcesUtil.getInstance().add(siteDO);
            // The id is read from orgRow again after add and cast to Long for syncronizeSiteToDC.
            request.setAttribute("result", dcUtil.syncronizeSiteToDC(request.getParameter("siteName"), (Long) orgRow.get("ORG_ID")));
        } else if (action.equals("renameSite")) {
            Long siteId = Long.valueOf(request.getParameter("siteId"));
            // Read before the update, so the push can carry both the old and the new name.
            String oldName = ServiceDeskUtil.getInstance().getSiteName(siteId);
            UpdateQueryImpl query = new UpdateQueryImpl("SDOrganization");
            query.setUpdateColumn("NAME", request.getParameter("siteName"));
            // Only the row whose ORG_ID equals siteId is renamed; a non-numeric siteId has already
            // failed in Long.valueOf.
            query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(query);
            request.setAttribute("result", dcUtil.updateSitesToDC(request.getParameter("siteName"), oldName, siteId));
        } else if (isEnabled && action.equals("testConnection")) {
            request.setAttribute("result", dcUtil.getDCIntegrationParams(request, response));
        } else if (isEnabled && action.equals("validateAPIKey")) {
            request.setAttribute("result", dcUtil.validateAPIKey(request, response));
        } else if (isEnabled && action.equals("checkBuild")) {
            request.setAttribute("result", dcUtil.checkDCBuildCompatability());
        } else if (isEnabled && action.equals("syncSites")) {
            request.setAttribute("result", dcUtil.syncronizeAllSitestoDC(request));
        } else if (isEnabled && isRemoteControlOn() && action.equals("remoteControl")) {
            request.setAttribute("remoteControlURL", dcUtil.getDCRemoteControlURL(request, response));
        } else if (isEnabled && isRemoteControlOn() && action.equals("rdsPrompt")) {
            // parseBoolean gives false for anything but "true" in any letter case, including a
            // missing parameter.
            boolean isPrompt = Boolean.parseBoolean(request.getParameter("isPrompt"));
            UpdateQueryImpl query = new UpdateQueryImpl("SystemInfo");
            query.setUpdateColumn("ISPROMPTUSER", isPrompt);
            // The local SystemInfo row is updated before the push. wsId is parsed here, but the
            // push below receives it as text.
            query.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), Long.valueOf(request.getParameter("wsId")), QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(query);
            dcUtil.updateRdsPromptSettingsToDC(request, response, isPrompt, request.getParameter("wsId"));
            // Set only after both the update and the push return; a failure in either propagates
            // out of execute and leaves result unset.
            request.setAttribute("result", true);
        }
        // Set after the action chain, so the page shows the state even when no branch ran.
        request.setAttribute("isRemoteControlOn", isRemoteControlOn());
        request.setAttribute("compatibleBuild", GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_COMPATABLE_BUILD", "DESKTOPCENTRAL"));
        request.setAttribute("license", dcUtil.getDCLicense());
        request.setAttribute("sites", ServiceDeskUtil.getInstance().getAllSiteDoFromCache().getRows("SDOrganization"));
        return mapping.findForward("DCServerSettings");
    }

    /**
     * True when the remote-control method "UEM Product" is on (RdsMethods.ISENABLED).
     */
    private boolean isRemoteControlOn() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RdsMethods", "NAME"), "UEM Product", QueryConstants.EQUAL);
        // Boolean.TRUE.equals yields false when ISENABLED is null or not a Boolean, so only a
        // stored true turns the method on.
        return Boolean.TRUE.equals(ResourcesUtil.getInstance().get("RdsMethods", criteria).getFirstValue("RdsMethods", "ISENABLED"));
    }
}
