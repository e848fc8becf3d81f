// Stand-in for the outside AD-sync framework: its tables of synced objects (ADSOrganizationalUnit,
// ADSUser), the domain's sync switches, the directory look-up of deleted objects.
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.json.JSONObject;

public class ADSyncUtil {

    public static String getTableNameForObjectType(String objectType) {
        if ("organizationalUnit".equals(objectType)) {
            return "ADSOrganizationalUnit";
        }
        return objectType != null && objectType.startsWith("user") ? "ADSUser" : null;
    }

    /** Stops syncing users ("user") of the domain. */
    public static void disableSync(Long domainId, String objectType, Object unused) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("ADSDomain");
        query.setUpdateColumn("SYNC_USERS", false);
        query.setCriteria(new Criteria(Column.getColumn("ADSDomain", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    /** The distinguished names of the table's objects still UNKNOWN under baseDN. */
    public static List<String> getUnknownObjectsBaseDN(String table, String dnColumn, String baseDN) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(table, "IS_DELETED"), ADSyncConstants.UNKNOWN, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, dnColumn), baseDN, QueryConstants.ENDS_WITH, false));
        List<String> dns = new ArrayList<String>();
        for (Iterator<?> rows = DataAccess.get(table, criteria).getRows(table); rows.hasNext();) {
            dns.add((String) ((Row) rows.next()).get(dnColumn));
        }
        return dns;
    }

    /** The object GUIDs (of any synced table) of those distinguished names that the directory no longer has. */
    public static List<String> getDeletedObjectsGUIDs(String domainName, List<String> dns) throws Exception {
        List<String> guids = new ArrayList<String>();
        LdapContext context = connect(ADSDomainHandler.getDomainDetails(domainName));
        try {
            for (String dn : dns) {
                try {
                    context.getAttributes(dn, new String[] {"1.1"});
                } catch (NameNotFoundException gone) {
                    for (String table : new String[] {"ADSOrganizationalUnit", "ADSUser"}) {
                        Object guid = DataAccess.get(table, new Criteria(Column.getColumn(table, "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false)).getFirstValue(table, "OBJECT_GUID");
                        if (guid != null) {
                            guids.add(guid.toString());
                        }
                    }
                }
            }
        } finally {
            context.close();
        }
        return guids;
    }

    /** A connection to the domain's directory server (SIMPLE bind with its user, anonymous without one). */
    static LdapContext connect(JSONObject domain) throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, domain.getString("SERVER_URL"));
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        if (domain.optString("USER_NAME", "").isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, domain.getString("USER_NAME"));
            env.put(Context.SECURITY_CREDENTIALS, domain.optString("PASSWORD", ""));
        }
        return new InitialLdapContext(env, null);
    }
}
