/*
 * Saving runs in a set order. An empty password is filled from the stored one, the stored USERNAME
 * and PASSWORD are deleted, each FIELDS pair is written from the form, PASSWORD is added back when
 * sign-in is required, and then updateMailServerSettings is called. Every request, saved or not,
 * ends by reloading the FIELDS values into the form and deriving requireAuthentication from the
 * reloaded user name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The outgoing mail server settings (GlobalConfig category MailServer). mode=save stores the form
 * (USERNAME and PASSWORD only when it asks for sign-in; an empty password keeps the saved one) and sends the settings to the
 * endpoint-management server when that integration is on; any other mode shows them.
 */
public class EMailDefAction extends Action {

    /** GlobalConfig parameter, form property. */
    private static final String[][] FIELDS = {{"SERVERNAME", "outgoingHost"}, {"PORT", "outgoingPort"}, {"SENDER", "fromEmail"},
        {"SENDERNAME", "senderName"}, {"TLS", "outgoingTlsEnabled"}, {"TYPE", "outgoingEmailType"}, {"USERNAME", "smtpUserName"}};

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        EMailDefForm mailForm = (EMailDefForm) form;
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        if ("save".equals(request.getParameter("mode"))) {
            boolean isAuthentication = "true".equals(mailForm.getRequireAuthentication());
            // Must run before the delete below, or the stored password would already be gone. For
            // example, with sign-in on, an empty password field and a stored password, the stored
            // value is copied into the form and written back unchanged.
            if (isAuthentication && (mailForm.getSmtpPassword() == null || mailForm.getSmtpPassword().isEmpty())) {
                mailForm.setSmtpPassword(config.getGlobalConfigValue("PASSWORD", "MailServer"));
            }
            // Both rows are cleared first, and only the steps below re-add them when sign-in is
            // on. A save with sign-in off therefore leaves no USERNAME or PASSWORD stored.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailServer", QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"USERNAME", "PASSWORD"}, QueryConstants.IN)));
            for (String[] field : FIELDS) {
                if (isAuthentication || !field[0].equals("USERNAME")) {
                    // The property value is cast to String, so each form property listed in FIELDS
                    // must hold a String.
                    config.addOrUpdateGlobalConfig(field[0], "MailServer", (String) PropertyUtils.getSimpleProperty(mailForm, field[1]));
                }
            }
            if (isAuthentication) {
                config.addOrUpdateGlobalConfig("PASSWORD", "MailServer", mailForm.getSmtpPassword());
            }
            // Called on every save, with the form already holding any password taken from storage.
            DCPluginUtil.getInstance().updateMailServerSettings(request, mailForm);
            request.setAttribute("saved", true);
        }
        for (String[] field : FIELDS) {
            PropertyUtils.setSimpleProperty(mailForm, field[1], config.getGlobalConfigValue(field[0], "MailServer"));
        }
        // PASSWORD is not in FIELDS, so the form keeps the password it had. requireAuthentication
        // becomes "true" exactly when the reloaded user name is non-null.
        mailForm.setRequireAuthentication(String.valueOf(mailForm.getSmtpUserName() != null));
        request.setAttribute("isDCEnabled", DCPluginUtil.getInstance().isDCSeverAndPluginEnabled());
        return mapping.findForward("EMailDef");
    }
}
