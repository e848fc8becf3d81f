package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Transaction;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.tools.BackUp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Application-wide answers: licence, build kind, settings, and the user of the current request.
 */
public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil serviceDeskUtil = null;
    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    public static boolean IS_MOBILE_APP_REDIRECTION_ENABLED = isSettingEnabled("MobileAppRedirection", "MobileApp");

    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /**
     * True when the GlobalConfig setting holds the text true.
     */
    static boolean isSettingEnabled(String parameter, String category) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read setting " + category + "/" + parameter, e);
            return false;
        }
    }

    /**
     * The installation has no licence file, so it is neither an MSP nor an SCP licence.
     */
    public static boolean isMSPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        return false;
    }

    public boolean isServiceDeskBuild() throws Exception {
        return "ServiceDesk".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_TYPE", "BuildInfo"));
    }

    /**
     * A module is enabled by its GlobalConfig row in the category Modules.
     */
    public boolean isModuleEnabled(String moduleName) {
        return isSettingEnabled(moduleName, "Modules");
    }

    public boolean isAssetBuild() throws Exception {
        return "Asset".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_TYPE", "BuildInfo"));
    }

    /**
     * The text of the login page setting that hides the sample login details.
     */
    public String hideLoginDetails() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("hideLoginDetails", "LoginPage", "false");
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return SDAuthorizationUtil.getInstance();
    }

    /**
     * Puts a failure message on the request for the view (attribute failureMessage).
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean isFailure) {
        request.setAttribute("failureMessage", message);
    }

    /**
     * Adds a SystemLog row. status: 1 failure, 2 success; operation: 1 add, 2 update, 3 delete,
     * 4 other.
     */
    public void populateSystemLog(String category, String subCategory, String message, String details, int status, int operation) {
        ErrorLogUtil.getInstance().populateCommonSystemLog(category, subCategory, message, details, status, operation);
    }

    /**
     * Rolls back the transaction of the calling thread when one is open.
     */
    public static void rollback(String logMessage) {
        try {
            logger.log(Level.INFO, logMessage);
            Transaction transaction = ResourcesUtil.getInstance().getUserTransaction();
            if (transaction.getStatus() == Transaction.STATUS_ACTIVE) {
                transaction.rollback();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Rollback failed", e);
        }
    }

    /**
     * Binds the request being served to the calling thread (null unbinds it).
     */
    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            currentRequest.remove();
        } else {
            currentRequest.set(request);
        }
    }

    /**
     * The user id (AaaLogin.USER_ID) of the request's signed-in login name, or null.
     */
    public Long getLoggedInUserID(HttpServletRequest request) throws Exception {
        if (request == null || request.getRemoteUser() == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), request.getRemoteUser(), QueryConstants.EQUAL, false);
        return (Long) ResourcesUtil.getInstance().get("AaaLogin", criteria).getFirstValue("AaaLogin", "USER_ID");
    }

    /**
     * The user of the current request.
     */
    public Long getUserId() throws Exception {
        return getLoggedInUserID(currentRequest.get());
    }

    /**
     * The user id of a local login name (AaaLogin.USER_ID), or null.
     */
    public Long getUserID(String loginName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        return (Long) ResourcesUtil.getInstance().get("AaaLogin", criteria).getFirstValue("AaaLogin", "USER_ID");
    }

    /**
     * The sites: their SDOrganization rows.
     */
    public DataObject getAllSiteDoFromCache() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * The server home folder (system property server.home, else the working folder).
     */
    public String getServerHomeDir() {
        return new java.io.File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath();
    }

    /**
     * Changes the setting, or adds it when it is missing.
     */
    public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
    }

    /**
     * The message the page shows for the request (request attribute successMessage).
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("successMessage", message);
    }

    /**
     * Roles come from the container's sign-in.
     */
    public boolean isUserContainsRole(String role) {
        HttpServletRequest request = currentRequest.get();
        return request != null && request.isUserInRole(role);
    }

    /**
     * The tab each signed-in user is on, by user id.
     */
    public static Map<Long, String> userTabMap = Collections.synchronizedMap(new HashMap<Long, String>());

    /**
     * True on an IT360 build (GlobalConfig BuildInfo/IT360).
     */
    public static boolean isIT360 = isSettingEnabled("IT360", "BuildInfo");

    /**
     * An instance of the class registered for the key (GlobalConfig UtilClass/key holds its name),
     * or null when none is registered.
     */
    public static Object getUtilClassInstance(String key, Object arg) throws Exception {
        String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UtilClass");
        return (className == null) ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * The ids of the sites of a user (null: the current user), from UserSiteMapping. The view
     * ("ForHeader": the site list of the page header) does not change the answer here.
     */
    public Vector<Long> getSites(Long userId, String view) throws Exception {
        Long id = (userId == null) ? getUserId() : userId;
        Vector<Long> sites = new Vector<Long>();
        DataObject dataObject = ResourcesUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), id, QueryConstants.EQUAL));
        for (Iterator<?> rows = dataObject.getRows("UserSiteMapping"); rows.hasNext();) {
            sites.add((Long) ((Row) rows.next()).get("SITEID"));
        }
        return sites;
    }

    /**
     * The ids of the settings that site admins may configure for their sites (GlobalConfig
     * SiteAdmin/PermittedSettings, comma separated): 1 operational hours, 2 holidays,
     * 3 departments, 4 support groups, 6 SLAs.
     */
    public HashSet<Integer> getSiteAdminPermittedSettings() throws Exception {
        HashSet<Integer> settings = new HashSet<Integer>();
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("PermittedSettings", "SiteAdmin", "");
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                settings.add(Integer.valueOf(id.trim()));
            }
        }
        return settings;
    }

    /**
     * The licence edition; the installation has no licence, so there is none.
     */
    public String getLicenseType() {
        return null;
    }

    public boolean isCTIEnabled() {
        return isSettingEnabled("enabled", "CTI");
    }

    public boolean isPurchaseRequestEnabled() {
        return isSettingEnabled("enabled", "PurchaseRequest");
    }

    /**
     * The name of the site (SDOrganization.NAME), null for an unknown site.
     */
    public String getSiteName(Long siteId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL);
        return (String) ResourcesUtil.getInstance().get("SDOrganization", criteria).getFirstValue("SDOrganization", "NAME");
    }

    /**
     * The name of the department (DepartmentDefinition.DEPTNAME), null for an unknown department.
     */
    public String getDepartmentName(Long deptId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
        return (String) ResourcesUtil.getInstance().get("DepartmentDefinition", criteria).getFirstValue("DepartmentDefinition", "DEPTNAME");
    }

    /**
     * A user without the SDAdmin role sees only the sites mapped to the user (UserSiteMapping).
     */
    public boolean isRestrictedAccess() {
        return !isUserContainsRole("SDAdmin");
    }

    /** The installation has no licence file, so it is not an SCP licence. */
    public static boolean isSCPLicense() {
        return false;
    }

    /** "Requester" for a signed-in user with the Requester role, else "Technician". */
    public String getUserType() {
        return isUserContainsRole("Requester") ? "Requester" : "Technician";
    }

    /** Contacts collected from a deleted user's mails go with the user; none are collected here. */
    public void handleUserDeleteForContactCollection(Long userId) {
        logger.log(Level.FINE, "No collected contacts to remove for user {0}", userId);
    }

    /**
     * The time in the user's time zone, or defaultValue when there is none.
     */
    public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception {
        if (time == null) {
            return defaultValue;
        }
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy hh:mm a");
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new java.util.Date(time));
    }

    public String getProductName() throws Exception {
        return isAssetBuild() ? "AdventNet CalvoDex Asset Manager" : "AdventNet CalvoDex ServiceDesk";
    }

    public String getUserName(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        return (String) ResourcesUtil.getInstance().get("AaaUser", criteria).getFirstValue("AaaUser", "FIRST_NAME");
    }

    /**
     * The user's mail address (AaaContactInfo.EMAILID), or null.
     */
    public String getUserEMailID(Long userId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        return (String) ResourcesUtil.getInstance().get(query).getFirstValue("AaaContactInfo", "EMAILID");
    }

    /**
     * True once the scheduled backup password is no longer the default one.
     */
    public boolean isDefaultBackupPwdChanged() throws Exception {
        return !new SDBackUp().getScheduledBackupConfiguredPassword().equals(BackUp.getInstance().getDefaultBackupPassword());
    }

    /**
     * The task engine.
     */
    public static Scheduler getScheduler() {
        return Scheduler.getInstance();
    }

    /**
     * True when the asset notification is on (GlobalConfig AssetNotification/name).
     */
    public boolean getAssetNotification(String name) {
        return isSettingEnabled(name, "AssetNotification");
    }

    /**
     * All GlobalConfig rows.
     */
    public DataObject getGlobalConfigCache() throws Exception {
        return ResourcesUtil.getInstance().get("GlobalConfig", (Criteria) null);
    }

    /** The attachment storage folder (GlobalConfig FileAttachment/AttachmentPath), by default the server home. */
    public String getAttachmentPath() throws Exception {
        String path = GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentPath", "FileAttachment");
        return path == null || path.trim().isEmpty() ? getServerHomeDir() : path.trim();
    }

    /** The AttachmentConfig value of the parameter, or null. */
    public String getAttachmentConfigParamValue(String parameter) throws Exception {
        return (String) ResourcesUtil.getInstance().get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, QueryConstants.EQUAL))
                .getFirstValue("AttachmentConfig", "PARAMVALUE");
    }

    /** The largest attachment in MB (AttachmentConfig FileAttachmentSize, default 10). */
    public String getFileAttachmentSize() throws Exception {
        String size = getAttachmentConfigParamValue("FileAttachmentSize");
        return size == null ? "10" : size.trim();
    }

    /** True when the file's extension is not in the list ("[exe,bat]"). */
    public boolean validateFileExtension(String fileName, String extensions) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        for (String listed : extensions.replace("[", "").replace("]", "").split(",")) {
            if (listed.trim().equalsIgnoreCase(extension)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the user sees only the sites mapped to the user in the module (no SDAdmin role). */
    public boolean isRestrictedAccess(String module, Long userId) {
        return isRestrictedAccess();
    }

    /** The role of the signed-in user of the request being served (the user whose roles are known). */
    public boolean isUserContainsRole(String role, Long userId) {
        return isUserContainsRole(role);
    }

    /** The sites mapped to the user. */
    public Vector<Long> getUserSiteMappingCache(Long userId) throws Exception {
        return new Vector<Long>(getSites(userId, null));
    }

    /**
     * Limits a query over resources (it holds ResourceLocation) to the user's sites, and to
     * resources in no site when the user holds "Resources not in any site".
     */
    public void addSiteCriteria(SelectQuery query, Object unused, Long userId) throws Exception {
        List<Long> sites = getSites(userId, null);
        Column site = Column.getColumn("ResourceLocation", "SITEID");
        Criteria criteria = new Criteria(site, sites.isEmpty() ? new Object[] {-1L} : sites.toArray(), QueryConstants.IN);
        if (isUserContainsRole("Resources not in any site")) {
            criteria = criteria.or(new Criteria(site, null, QueryConstants.EQUAL));
        }
        query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
    }

    /** Remembers an item the user opened (RecentItems), the latest first. */
    public void updateRecentItems2Call(Long entityId, String module, Long userId, String url, String title, String image) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RecentItems", "URL"), url, QueryConstants.EQUAL)));
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("RecentItems");
        row.set("USERID", userId);
        row.set("MODULE", module);
        row.set("ENTITYID", entityId);
        row.set("URL", url);
        row.set("TITLE", title);
        row.set("IMAGE", image);
        row.set("ACCESSTIME", System.currentTimeMillis());
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    public static String getDouble2DecStr(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /** The message of the key in the current user's language. */
    public String getI18nMessageUserLocale(String key) throws Exception {
        return new SDResourceBundle(currentRequest.get()).getString(key);
    }

    /** The message of an error key. */
    public String getAdventNetErrorMsg(String key) throws Exception {
        return getI18nMessageUserLocale(key);
    }
    /**
     * The active users (AaaUser rows of SDUser STATUS ACTIVE); userId is not used.
     */
    public DataObject getAllActiveUser(long userId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * The password given to users that an import adds: none, since passwords belong to the
     * sign-in service, which is not part of the program.
     */
    public String getUserExactPassword() {
        return null;
    }

    /** True when an import matches existing users by mail address (GlobalConfig LDAP/EMAIL_BASED_IMPORT). */
    public boolean isEmailIDBasedUserImportEnabled() {
        return isSettingEnabled("EMAIL_BASED_IMPORT", "LDAP");
    }

    /** The user's first site (UserSiteMapping), or null. */
    public Long getRequesterSite(Long userId) throws Exception {
        List<Long> sites = getSites(userId, null);
        return sites.isEmpty() ? null : sites.get(0);
    }

    /** Every site, id to name (SDOrganization). */
    public Map<Long, String> getAllSite() throws Exception {
        Map<Long, String> sites = new HashMap<Long, String>();
        for (Iterator<?> rows = ResourcesUtil.getInstance().get("SDOrganization", (Criteria) null).getRows("SDOrganization"); rows.hasNext();) {
            Row row = (Row) rows.next();
            sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
        }
        return sites;
    }

    /** The login name of the user (AaaLogin.NAME), or null when the user has no login. */
    public String getLoginNameFor(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        return (String) ResourcesUtil.getInstance().get("AaaLogin", criteria).getFirstValue("AaaLogin", "NAME");
    }

    /** The date format of date values read from the directory (GlobalConfig LDAP/DATE_FORMAT). */
    public String getADFieldDateFormat() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "LDAP", "yyyyMMddHHmmss");
    }

    /** True when the signed-in user is a requester. */
    public boolean isLoggedInUserRequester() {
        return "Requester".equals(getUserType());
    }

    public boolean isTechnician() {
        return !isLoggedInUserRequester();
    }

    /** The user type of the API call's user: "requester" or "technician". */
    public String getUserTypeFromAPIContext() {
        return getUserType().toLowerCase();
    }

    /** The role of the API call's user (the signed-in user's when no API call runs). */
    public boolean isUserContainsRoleInAPIContext(String role) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return apiRequest != null ? apiRequest.isUserInRole(role) : isUserContainsRole(role);
    }

    /** True when the API call runs for no signed-in user: the program's own work. */
    public boolean isSystemUserInAPI() {
        return APIContext.getAPIRequest() != null && APIContext.getLoggedInUserId() == null;
    }

    /** True when notifications are sent as HTML (GlobalConfig Notification/HTMLEnabled). */
    public boolean isHtmlEnabledForNotification() {
        return isSettingEnabled("HTMLEnabled", "Notification");
    }

    /** The additional fields (UDF columns) of a table: its ColumnAliases rows. */
    public DataObject getUDFDO(String tableName) throws Exception {
        return ResourcesUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL));
    }

    /** The language of the installation (GlobalConfig Language/SystemLanguage), null when unset. */
    public String getSystemLanguage() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SystemLanguage", "Language");
    }

    /** The user the program's own work runs as: the administrator login. */
    public Long getSystemUser() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL, false);
        return (Long) ResourcesUtil.getInstance().get("AaaLogin", criteria).getFirstValue("AaaLogin", "USER_ID");
    }

    /** The name shown for changes made by no signed-in user. */
    public static String getMandatoryUser() {
        return "System";
    }

    public String getUserName() throws Exception {
        Long userId = getUserId();
        return userId == null ? getMandatoryUser() : getUserName(userId);
    }

    /** The user of the API call being served, else the signed-in user. */
    public Long getUserIdFromAPIContext() throws Exception {
        Long userId = com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId();
        return userId != null ? userId : getUserId();
    }

    public boolean isTechnicianInAPIContext() {
        return !"Requester".equals(getUserType());
    }

    /** A column (NAME: the field of the record naming the user to notify) of a notification placeholder (PlaceHolders). */
    public String getPlaceHolderName(Long placeHolderId, String column) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PlaceHolders", "PLACEHOLDERID"), placeHolderId, QueryConstants.EQUAL);
        return String.valueOf(ResourcesUtil.getInstance().get("PlaceHolders", criteria).getFirstValue("PlaceHolders", column));
    }
}
