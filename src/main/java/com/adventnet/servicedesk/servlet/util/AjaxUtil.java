/*
 * Builds the pipe-separated list of domains in which a given login name exists, for a domain
 * dropdown. Both searches first check the dropdown and filtering switches, returning null or the
 * marker showAllDomains. They then query AaaLogin rows whose NAME equals the search, sorted by
 * DOMAINNAME, and join the domain names with |. getInstance lazily creates one shared instance,
 * and the class keeps no other state. Query errors are only logged, and the caller gets whatever
 * list was built before the error, often null.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AjaxUtil {

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * share one instance.
     */
    private static AjaxUtil ajaxUtil = null;
    private static Logger logger = Logger.getLogger(AjaxUtil.class.getName());

    private AjaxUtil() {
    }

    public static synchronized AjaxUtil getInstance() throws Exception {
        if (ajaxUtil == null) {
            ajaxUtil = new AjaxUtil();
        }
        return ajaxUtil;
    }

    /**
     * Keeps only logins backed by a directory. With AD authentication on, the login's domain must
     * match a public DomainInfo row; otherwise the user must belong to an imported LDAP adapter.
     */
    public String searchDomain(String search) {
        // Domain dropdown disabled: no domain list is returned
        if (!AuthenticationUtil.isDomainDropdownEnabled()) {
            return null;
        }
       // Domain filtering disabled: the client shows all domains
       if (!AuthenticationUtil.isDomainFilteringEnabled()) {
                return "showAllDomains";
    }
        String strDomainList = null;
        int domainCount = 0;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
            sql.addSelectColumn(new Column("AaaLogin", "*"));
            // Left join from each login to its SDUser row, through which DomainInfo or LDAPAdapter
            // is reached.
            Join IdJoin = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
            boolean adAuthEnabled = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
            Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), search, QueryConstants.EQUAL, false);
            Join DomainJoin = null;
            Criteria crt3 = null;

            if (adAuthEnabled) {
                DomainJoin = new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
                // Ties the login's DOMAINNAME to the DomainInfo row joined through SDUser, so
                // ISPUBLIC below is checked on the login's own domain.
                crt1 = crt1.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), new Column("DomainInfo", "DOMAINNAME"), QueryConstants.EQUAL));
                crt3 = new Criteria(new Column("DomainInfo", "ISPUBLIC"), "true", QueryConstants.EQUAL);
            } else {
                DomainJoin = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, Join.LEFT_JOIN);
                crt3 = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"), "true", QueryConstants.EQUAL);
            }
            SortColumn sortColumn = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);
            sql.addSortColumn(sortColumn);
            // The branch-specific condition is ANDed onto the name match, so both branches share
            // the name filter.
            crt1 = crt1.and(crt3);
            sql.addJoin(IdJoin);
            sql.addJoin(DomainJoin);
            sql.setCriteria(crt1);
            logger.log(Level.FINE, " Query to fetch domain name for given loginname {0} ", RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject daob = ResourcesUtil.getInstance().get(sql);
            Iterator it = daob.getRows("AaaLogin");
            int intPos = 0;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String strData = null;
                // A DOMAINNAME of - is shown as Not in Domain. Example: rows CORP then - give
                // CORP|Not in Domain.
                strData = r.get("DOMAINNAME").toString();
                if ((strData != null) && ("-".equals(strData))) {
                    strData = "Not in Domain";   // NO i18N
                }
                // The first row starts the list and later rows follow a pipe, so there is never a
                // leading or trailing separator.
                if (intPos == 0) {
                    strDomainList = strData;
                    ++domainCount;
                } else {
                    strDomainList = strDomainList + "|" + strData;
                    ++domainCount;
                }
                ++intPos;
            }
        } catch (Exception domainNameSearch) {
            logger.log(Level.INFO, domainNameSearch.getMessage());
        }
        return strDomainList;
    }

    public String searchLocalAuthDomain(String search) {
        // Same search with no account filtering.
        return searchLocalAuthDomain(search, null);
    }

    /**
     * Unlike searchDomain, no AD or LDAP condition applies, so every login with the name counts. A
     * null DOMAINNAME is reported once as Not in Domain at the end rather than read.
     */
    public String searchLocalAuthDomain(String search, Object[] accountId) {
        // Domain dropdown disabled: no domain list is returned
        if (!AuthenticationUtil.isDomainDropdownEnabled()) {
            return null;
        }
        // Domain filtering disabled: the client shows all domains
        if (!AuthenticationUtil.isDomainFilteringEnabled()) {
            return "showAllDomains";
        }
        String strDomainList = null;
        int domainCount = 0;
        try {
            SelectQueryImpl sql1 = null;
            // On asset builds the query starts from PortalTechnicians and reaches AaaLogin through
            // PortalUsers and SDUser.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                sql1 = new SelectQueryImpl(new Table("AaaLogin"));
            } else {
                sql1 = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                String sduser_userId_Col[] = {"USERID"};
                String aaalogin_userId_Col[] = {"USER_ID"};
                sql1.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));  //No I18N
                sql1.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //No I18N
                Join sdUser_aaalogin_join = new Join("SDUser", "AaaLogin", sduser_userId_Col, aaalogin_userId_Col, Join.LEFT_JOIN); //No I18N
                sql1.addJoin(sdUser_aaalogin_join);
            }
            sql1.addSelectColumn(new Column("AaaLogin", "*"));
            Criteria crt5 = new Criteria(new Column("AaaLogin", "NAME"), search, QueryConstants.EQUAL, false);
            // With an MSP license and account IDs given, inner joins through department and site
            // to AccountSiteMapping keep only logins linked to one of those accounts.
            if (ServiceDeskUtil.getInstance().isMSPLicense() && accountId != null) {//Join for filtering accounts in search
                Join userDept = new Join("AaaLogin", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
                Join deptSite = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN);
                Join siteAccount = new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
                sql1.addJoin(userDept);
                sql1.addJoin(deptSite);
                sql1.addJoin(siteAccount);
                Criteria crit = new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.IN);
                crt5 = crt5.and(crit);
            }
            sql1.setCriteria(crt5);
            SortColumn sortColumn = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);
            sql1.addSortColumn(sortColumn);
            System.out.println(RelationalAPI.getInstance().getSelectSQL(sql1));
            DataObject daob1 = ResourcesUtil.getInstance().get(sql1);
            Iterator it1 = daob1.getRows("AaaLogin");

            String strData = null;
            boolean bolNotInDomain = false;
            int intPos = 0;
            while (it1.hasNext()) {
                Row r1 = (Row) it1.next();
                // Rows with a null DOMAINNAME set the flag and are skipped; the label is appended
                // once after the loop.
                if (r1.get("DOMAINNAME") != null) {
                    strData = r1.get("DOMAINNAME").toString();
                    if ((strData != null) && ("-".equals(strData))) {
                        strData = "Not in Domain";   // NO i18N
                    }
                } else {
                    bolNotInDomain = true;
                    continue;
                }
                // Either the first branch or the last branch starts the list, depending on whether
                // a null-domain row came first. Example: rows null, CORP, EU go through the flag,
                // then the else branch, then the append branch, and the tail gives CORP|EU|Not in
                // Domain.
                if ((intPos == 0) && !bolNotInDomain) {
                    strDomainList = strData;
                    ++domainCount;
                } else if (strDomainList != null) {
                    strDomainList = strDomainList + "|" + strData;
                    ++domainCount;
                } else {
                    strDomainList = strData;
                }
                ++intPos;
            }
            if (bolNotInDomain) {
                if (strDomainList != null) {
                    strDomainList = strDomainList + "|Not in Domain";   // NO i18N
                } else {
                    strDomainList = "Not in Domain";   // NO i18N
                }
            }
        } catch (Exception domainNameSearch) {
            logger.log(Level.INFO, domainNameSearch.getMessage());
        }
        return strDomainList;
    }
}
