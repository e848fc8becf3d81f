package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Active Directory import: users of a synced domain become users (through the v3 API) with the
 * fields SDADMappingUtil maps, their managers are linked, and the outcome of each sync is noted
 * for the administrators (ADUserOpNotify rows, CSV files of the logins that failed).
 */
public class ADUtil {

    private static Logger logger = Logger.getLogger(ADUtil.class.getName());
    private static ADUtil adUtil = null;

    public static synchronized ADUtil getInstance() {
        if (adUtil == null) {
            adUtil = new ADUtil();
        }
        return adUtil;
    }

    /** The id of the domain of that name (DomainInfo), or null when the program does not know it. */
    public Long getDomainIDFromCache(String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
        return (Long) DBUtilities.getInstance().getResultObject("DomainInfo", criteria, "DOMAINID");
    }

    /** The first value of the directory attribute (name case-insensitive), or null. */
    private static String value(Properties objProp, String attribute) {
        for (Map.Entry<Object, Object> entry : objProp.entrySet()) {
            if (attribute != null && attribute.equalsIgnoreCase(entry.getKey().toString()) && !((List<?>) entry.getValue()).isEmpty()) {
                return String.valueOf(((List<?>) entry.getValue()).get(0));
            }
        }
        return null;
    }

    /**
     * Adds or updates the user of a directory entry (login sAMAccountName in the domain; an
     * existing technician is updated as a technician). Answers userStatus (added, updated or
     * failed), userid and manager_dn (the value of the attribute mapped to reporting_to).
     */
    public HashMap processUserData(Properties objProp, Long domainId, String domainName, Properties selectedProps, ArrayList<String> allTechs, Object unused) {
        HashMap result = new HashMap();
        result.put("userStatus", "failed");
        result.put("manager_dn", value(objProp, selectedProps.getProperty("reporting_to")));
        String login = value(objProp, "sAMAccountName");
        try {
            JSONObject user = new JSONObject();
            for (String field : selectedProps.stringPropertyNames()) {
                String value = value(objProp, selectedProps.getProperty(field));
                if (value == null || "reporting_to".equals(field)) {
                    continue;
                }
                user.put(field, "department".equals(field) ? new JSONObject().put("id", CSVUtil.getInstance().getDepartmentID(value, null, null, null, null, "ADImport")) : value);
            }
            if (!user.has("name")) {
                user.put("name", login);
            }
            user.put("login_name", login.toLowerCase());
            user.put("domain", new JSONObject().put("id", domainId));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), login, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            Long userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", criteria, "USER_ID");
            String entity = userId != null && allTechs.contains(userId.toString()) ? "technician" : "user";
            EntityOperation operation = userId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
            APIRequest request = SDPAPIUtil.invokeAPICall(entity, userId, operation, user, null, null, null, true, false, false, null, true, null, true);
            JSONObject answer = request.er.getResultJSON(operation);
            if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                throw new Exception(answer.toString());
            }
            result.put("userid", userId != null ? userId : answer.getJSONObject(entity).getLong("id"));
            result.put("userStatus", userId == null ? "added" : "updated");
        } catch (Exception e) {
            logger.log(Level.INFO, "AD user " + login + " of " + domainName + " not imported", e);
        }
        return result;
    }

    /** Notes that the user reports to the manager of that distinguished name. */
    public void setManagerAssociations(LinkedHashMap<String, JSONArray> managerAssociations, String managerDn, Long userId) {
        managerAssociations.computeIfAbsent(managerDn, dn -> new JSONArray()).put(userId);
    }

    /**
     * Sets the manager (SDUser.REPORTINGTO) of the noted users: the manager is the user whose
     * synced directory entry (ADSUser) has that distinguished name. A manager that was not synced
     * is logged and left.
     */
    public void managerFieldUpdate(LinkedHashMap<String, JSONArray> managerAssociations, ArrayList objectAttrib, String domainName, Long domainId, Properties selectedProps, ArrayList<String> allTechs) throws Exception {
        for (Map.Entry<String, JSONArray> entry : managerAssociations.entrySet()) {
            Criteria byDn = new Criteria(Column.getColumn("ADSUser", "DISTINGUISHED_NAME"), entry.getKey(), QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ADSUser", "DOMAINID"), domainId, QueryConstants.EQUAL));
            Object login = DBUtilities.getInstance().getResultObject("ADSUser", byDn, "NAME");
            Criteria byLogin = new Criteria(Column.getColumn("AaaLogin", "NAME"), login, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            Long managerId = login == null ? null : (Long) DBUtilities.getInstance().getResultObject("AaaLogin", byLogin, "USER_ID");
            if (managerId == null) {
                logger.log(Level.INFO, "AD: manager {0} is not a user", entry.getKey());
                continue;
            }
            for (int i = 0; i < entry.getValue().length(); i++) {
                LDAPUtil.getInstance().setReportingTo(entry.getValue().getLong(i), managerId);
            }
        }
    }

    /** Notes the outcome of a sync for the administrators: notifyType with the number of users, against the system log row. */
    public void updateUserOpNotify(Long systemLogId, Long domainId, String notifyType, int count) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ADUserOpNotify");
        row.set("SYSTEMLOGID", systemLogId);
        row.set("DOMAINID", domainId);
        row.set("NOTIFYTYPE", notifyType);
        row.set("USERCOUNT", count);
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
    }

    /** Writes the failed logins (domain,login per line) to &lt;root&gt;logs/ADImportFailedUsers_&lt;system log id&gt;.csv. */
    public void addFailedUsersAsCSV(HashMap<String, List<String>> failedUsers, Long systemLogId) throws Exception {
        StringBuilder csv = new StringBuilder("Domain,Login\n");
        for (Map.Entry<String, List<String>> entry : failedUsers.entrySet()) {
            for (String login : entry.getValue()) {
                csv.append(entry.getKey()).append(',').append(login).append('\n');
            }
        }
        File file = new File(SDDataManager.getInstance().getRootDir() + "logs", "ADImportFailedUsers_" + systemLogId + ".csv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The technicians among the users: with one help desk, those of UserAdminUtil. */
    public ArrayList<String> updateList(ArrayList users, String domainName, Long domainId, boolean unused) throws Exception {
        return UserAdminUtil.getInstance().getTechList(users);
    }

    /** The reason shown for a failed sync: the framework's message. */
    public String getErrorMessage(String message) {
        return message;
    }

    /** An import option of the domains (GlobalConfig ActiveDirectory/option), off by default. */
    public boolean isImportEnabled(Long domainId, String option) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(option, "ActiveDirectory", "false"));
    }

    /**
     * The groups selected for group-based import (GlobalConfig ActiveDirectory/SELECTED_GROUPS,
     * comma separated). The directory's groups are not synced here, so with onlyMissing every
     * selected group counts as not found.
     */
    public String getCommaSeparatedSelectedGroups(Long domainId, boolean onlyMissing) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SELECTED_GROUPS", "ActiveDirectory", "").trim();
    }
}
