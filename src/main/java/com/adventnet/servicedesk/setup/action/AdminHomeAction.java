/*
 * Serves the admin home tab. unspecified marks Admin as the logged-in user's current tab and
 * forwards to the viewhome page. adminSettings writes the admin home details as a JSON response,
 * or a JSON error object when they cannot be loaded.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AdminSettingsUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminHomeAction {
    
    Logger logger = Logger.getLogger(AdminHomeAction.class.getName());
     
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        logger.log(Level.INFO, "AdminHome page invoked. Setting the tab value");
        // The admin home shows no setup wizard, so both wizard attributes are cleared.
        request.setAttribute("showWizard", "false"); //No I18N
        request.setAttribute("wizardName", null); //No I18N
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // Records Admin as this user's current tab in the shared static map keyed by user ID.
        ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
        return mapping.findForward("viewhome");
       
    }
    
    public void adminSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException{
        PrintWriter out = null;
        JSONObject jObj;
        try {
            response.setContentType("application/json");//No I18N
            response.setCharacterEncoding("UTF-8");//No I18N
            out = response.getWriter();
            jObj = AdminSettingsUtil.getInstance().getAdminHomePageDetails(request);
        } catch (Exception e1) {
            // On any failure, the reply is a JSON object with a single Error key. It holds the
            // localized failure message, or a fixed English text if the resource bundle cannot be
            // loaded.
            jObj = new JSONObject();
            String errorMessage = null;
            SDResourceBundle rb = null;
            try {
                rb = new SDResourceBundle(request);
                errorMessage = rb.getString("sdp.common.failed");
            }catch(Exception e2) {
                e2.printStackTrace();
                errorMessage = "Exception occured while getting Admin Settings";//No I18N
            }finally {
                // Placed in finally so Error is set even when the bundle lookup itself throws.
                jObj.put("Error", errorMessage);
            }
        }
        out.println(jObj.toString());
        out.flush();
    }
}
