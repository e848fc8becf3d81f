/*
 * Routes on forwardTo first: ExportImport forwards at once, and anything other than LDAP goes to
 * AuthError. For LDAP, at most one operation runs through LDAPUtil. Any exception from it is
 * logged and shown as a failure message instead of ending the request. The page is then always
 * rebuilt with the adapter rows and whether LDAP login is on. A missing or unknown operation runs
 * nothing and only lists the adapters.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The set-up pages of the admin menu (/SetUpWizard.do?forwardTo=...). forwardTo=ExportImport: the
 * export/import page (/ExportImport.do). forwardTo=LDAP: the LDAP
 * adapters; operation save (add or edit, then connect; changePwd=true takes the new password),
 * edit (fills the form from the adapter ldapId), delete (the adapters checked), import (the users
 * of the adapter ldapId, with the counts), enableLDAPAuth (LDAP login on).
 */
public class SetUpWizardAction extends Action {

    private static Logger logger = Logger.getLogger(SetUpWizardAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("ExportImport".equals(request.getParameter("forwardTo"))) {
            return mapping.findForward("ExportImport");
        }
        // A missing forwardTo also lands here.
        if (!"LDAP".equals(request.getParameter("forwardTo"))) {
            return mapping.findForward("AuthError");
        }
        ImportLdapUserForm ldapForm = (ImportLdapUserForm) form;
        LDAPUtil ldapUtil = LDAPUtil.getInstance();
        String operation = request.getParameter("operation");
        try {
            if ("save".equals(operation)) {
                LdapContext context = ldapUtil.saveLdap(ldapForm, request.getParameter("changePwd"));
                // The context from saveLdap only proves the connection and is closed at once. The
                // success message is set only if saving and closing both succeed.
                context.close();
                request.setAttribute("successMessage", "Connected to " + ldapForm.getDomainController());
            } else if ("edit".equals(operation)) {
                ldapUtil.setLDAPFormValues(ldapForm.getLdapId(), ldapForm, ldapUtil.editLdap(ldapForm.getLdapId()));
            } else if ("delete".equals(operation)) {
                ldapUtil.deleteLdap(ldapForm);
            } else if ("import".equals(operation)) {
                // The form is filled from the adapter ldapId before getLdapEnumeration and
                // importUsers receive it.
                ldapUtil.setLDAPFormValues(ldapForm.getLdapId(), ldapForm, ldapUtil.editLdap(ldapForm.getLdapId()));
                LdapContext context = ldapUtil.getLdapEnumeration(ldapForm.getLdapId(), ldapForm);
                try {
                    request.setAttribute("importCounts", ldapUtil.importUsers(context, ldapForm));
                } finally {
                    // Closed in finally, so the connection is released even when importUsers
                    // throws; that exception still reaches the catch below.
                    context.close();
                }
            } else if ("enableLDAPAuth".equals(operation)) {
                ldapUtil.enableLDAPAuthentication();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "LDAP " + operation + " failed", e);
            // The exception is logged at INFO and passed on as e.toString(), so the page still
            // renders with the adapter list below.
            ServiceDeskUtil.addFailureMessage(request, e.toString(), true);
        }
        List<Row> adapters = new ArrayList<Row>();
        // LDAPAdapter is read with a null Criteria, and the rows are copied from the iterator into
        // the List set as ldapList.
        for (Iterator<?> rows = DataAccessUtil.getInstance().get("LDAPAdapter", (Criteria) null).getRows("LDAPAdapter"); rows.hasNext();) {
            adapters.add((Row) rows.next());
        }
        request.setAttribute("ldapList", adapters);
        request.setAttribute("isLDAPAuthenticationEnabled", ldapUtil.isLDAPAuthenticationEnabled());
        return mapping.findForward("LDAP");
    }
}
