// Stand-in for the outside AD-sync framework: the sync of the domains' directory objects. For every
// domain of ADSDomain it runs a full sync through an instance of the implementation class that the
// setting GlobalConfig ADSync/IMPL_CLASS names: initialize the domain; per object type
// (organizationalUnit, then user while the domain syncs users) initialize it, mark its rows
// (handleDeletedObjects "initial"), search the directory with the filter it answers, addRow each
// entry (attribute -> ArrayList of values, with domainName), then handleDeletedObjects "final"
// ("error" when the search fails); at last postNativeUpdation with IS_FULL_SYNC_ATTEMPT and, on
// failure, ERROR_MESSAGE. addRow here keeps the object's row (ADSOrganizationalUnit, ADSUser).
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.json.JSONObject;

public class ADSADSyncImpl {

    private static final Logger logger = Logger.getLogger(ADSADSyncImpl.class.getName());
    private static final List<String> ATTRIBUTES = Arrays.asList("*", "entryUUID");
    private JSONObject domain;
    private String currentObjectType;

    public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded) {
        logger.log(Level.INFO, "AD sync of {0}: {1}", new Object[] {domainName, objects});
    }

    /** The search filter of the object type: the one given. */
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        return searchString;
    }

    /** Keeps the object's row (by objectGUID, else entryUUID) as present (NOT_DELETED). */
    public void addRow(Properties objProp) {
        String table = ADSyncUtil.getTableNameForObjectType(currentObjectType);
        String guid = first(objProp, "objectGUID") != null ? first(objProp, "objectGUID") : first(objProp, "entryUUID");
        try {
            DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, QueryConstants.EQUAL));
            Row row = dataObject.getFirstRow(table);
            boolean isNew = row == null;
            if (isNew) {
                row = new Row(table);
                row.set("OBJECT_GUID", guid);
            }
            row.set("DOMAINID", objProp.containsKey("domainId") ? Long.valueOf(first(objProp, "domainId")) : domain.getLong("DOMAIN_ID"));
            row.set("DISTINGUISHED_NAME", first(objProp, "distinguishedName"));
            row.set("NAME", first(objProp, "sAMAccountName") != null ? first(objProp, "sAMAccountName") : first(objProp, "ou"));
            row.set("IS_DELETED", ADSyncConstants.NOT_DELETED);
            if (isNew) {
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } else {
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot keep " + objProp.get("distinguishedName"), e);
        }
    }

    public void handleDeletedObjects(String stage) throws Exception {
    }

    public void postNativeUpdation(Hashtable statusInfo) {
    }

    private static String first(Properties objProp, String attribute) {
        List<?> values = (List<?>) objProp.get(attribute);
        return values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
    }

    /** Syncs every domain of ADSDomain, one after the other, through one instance of the implementation class. */
    public static void syncDomains() throws Exception {
        Criteria setting = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ADSync", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IMPL_CLASS", QueryConstants.EQUAL));
        String implClass = (String) DataAccess.get("GlobalConfig", setting).getFirstValue("GlobalConfig", "PARAMVALUE");
        ADSADSyncImpl impl = implClass == null ? new ADSADSyncImpl() : (ADSADSyncImpl) Class.forName(implClass).getDeclaredConstructor().newInstance();
        for (Iterator<?> rows = DataAccess.get("ADSDomain", (Criteria) null).getRows("ADSDomain"); rows.hasNext();) {
            impl.sync((String) ((Row) rows.next()).get("DOMAIN_NAME"));
        }
    }

    void sync(String domainName) throws Exception {
        domain = ADSDomainHandler.getDomainDetails(domainName);
        ArrayList<String> objects = new ArrayList<String>(Arrays.asList("organizationalUnit"));
        if (domain.optBoolean("SYNC_USERS")) {
            objects.add("user");
        }
        initialize(domainName, objects, false);
        Hashtable<String, Object> statusInfo = new Hashtable<String, Object>();
        statusInfo.put("IS_FULL_SYNC_ATTEMPT", Boolean.TRUE);
        String baseDN = domain.optString("BASE_DN", "");
        try {
            LdapContext context = ADSyncUtil.connect(domain);
            try {
                for (String objectType : objects) {
                    if (objectType.startsWith("user") && !ADSDomainHandler.getDomainDetails(domainName).optBoolean("SYNC_USERS")) {
                        continue;
                    }
                    currentObjectType = objectType;
                    String filter = initialize(objectType, true, "organizationalUnit".equals(objectType) ? "(objectClass=organizationalUnit)" : "(objectClass=user)", new ArrayList<String>(ATTRIBUTES), baseDN);
                    handleDeletedObjects("initial");
                    try {
                        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, ATTRIBUTES.toArray(new String[0]), false, false);
                        NamingEnumeration<SearchResult> results = context.search(baseDN, filter, controls);
                        while (results.hasMore()) {
                            addRow(toProperties(results.next(), domainName));
                        }
                        handleDeletedObjects("final");
                    } catch (Exception e) {
                        handleDeletedObjects("error");
                        throw e;
                    }
                }
            } finally {
                context.close();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "AD sync of " + domainName + " failed", e);
            statusInfo.put("ERROR_MESSAGE", e.toString());
        }
        postNativeUpdation(statusInfo);
    }

    private static Properties toProperties(SearchResult result, String domainName) throws Exception {
        Properties objProp = new Properties();
        for (NamingEnumeration<? extends Attribute> attributes = result.getAttributes().getAll(); attributes.hasMore();) {
            Attribute attribute = attributes.next();
            ArrayList<String> values = new ArrayList<String>();
            for (NamingEnumeration<?> all = attribute.getAll(); all.hasMore();) {
                values.add(String.valueOf(all.next()));
            }
            objProp.put(attribute.getID(), values);
        }
        objProp.putIfAbsent("distinguishedName", new ArrayList<String>(Arrays.asList(result.getNameInNamespace())));
        objProp.put("domainName", new ArrayList<String>(Arrays.asList(domainName)));
        return objProp;
    }
}
