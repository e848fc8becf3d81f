/*
 * Manages directory-server connection settings and imports directory users into the user store.
 * saveLdap or getLdapEnumeration turns an LDAPAdapter row into a bound JNDI LdapContext.
 * importUsers then drives the import: importLdap pages the search, getValuesFromLdap turns each
 * page into per-entry attribute maps in usermap, and addUsersInSDP adds or updates each user
 * through the API and records DN to user id. importAndAssignManagers then resolves the collected
 * manager links, importing missing managers and setting REPORTINGTO. The steps share instance
 * fields (usermap, userlist, the counters, userDnVsUserIdMap, userManagerMap) on the single
 * instance from getInstance, so they must run in that order. Separate methods switch the LDAP
 * login module on in SDPamConf and write admin audit history for adapter changes.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class LDAPUtil
{
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(LDAPUtil.class.getName());
    private static LDAPUtil util = null;
    /**
     * Used only to ask whether AD authentication is on while the LDAP login module is being
     * enabled.
     */
    ADAuthenticationUtil authutil = new ADAuthenticationUtil();
    /**
     * Maps the running entry number (datacount) to that entry's field map for the page being
     * processed. getValuesFromLdap and each manager pass replace it with a new map, and
     * addUsersInSDP consumes it.
     */
    TreeMap usermap =  new TreeMap();
    /**
     * The field map of the entry getValuesFromLdap is reading right now. forSplHandling writes
     * into this field rather than a parameter, so it must be called while the current entry is
     * still held here.
     */
    TreeMap userlist =  new TreeMap();
    /**
     * Import counters, reset by clearImportCount and read by getImportCount. addFailure counts
     * failed adds, failed updates and entries without a login name alike.
     */
    int addSuccess = 0;
    int addFailure = 0;
    int updateSuccess = 0;
    /**
     * Set from datacount at the start of addUsersInSDP, so it holds the number of entries read
     * since the last reset, not just those of the current page.
     */
    int totalEntries = 0;
    /**
     * Scratch values for the entry addUsersInSDP is processing. user and fullname are cleared per
     * entry. dn keys both userManagerMap and userDnVsUserIdMap.
     */
    String user = null;
    String email = null;
    String dn = null;
    String displayname = null;
    String department = null;
    String fullname = "Name not Provided";
    /**
     * Set by saveLdap to the id of the adapter row just added or updated.
     */
    Long ldapid = null;
    /**
     * Running count of directory entries read. getValuesFromLdap increments it once per entry
     * across all pages, and clearImportCount sets it back to zero.
     */
    int datacount=0;
    /**
     * User DN to manager DN, filled when a ReportingTo value is read. An entry is removed once its
     * REPORTINGTO has been set or its manager cannot be imported, so an empty map means no links
     * are left.
     */
    HashMap<String, String> userManagerMap = new HashMap<String, String>();
    /**
     * DN to user id for every entry addUsersInSDP processed, including a null id when the add
     * failed. Manager resolution checks key presence, so a failed manager still counts as seen,
     * and setReportingTo then skips the null id.
     */
    HashMap<String, Long> userDnVsUserIdMap = new HashMap<String, Long>();
    /**
     * Static, so it is shared by all callers. importUsers sets it at the start and clears it in
     * its finally block.
     */
    private static boolean isLdapImportInProgress = false;
    
    /**
     * Creates the single shared instance the first time it is asked for. All import state lives on
     * that instance.
     */
    public static LDAPUtil getInstance(){
        if(util == null){
            util = new LDAPUtil();
        }
        return util;
    }
    
    /**
     * Acts only when the LDAP login module is not already configured in SDPamConf. It removes the
     * RememberMeLoginModule configuration row, inserts LDAPLoginModule, then writes a system log
     * entry and an audit diff from false to true. Any failure propagates before the log and audit
     * are written.
     */
    public void enableLDAPAuthentication() throws Exception{
        String pammoduletoDelete = "RememberMeLoginModule";
        if(!isLDAPAuthenticationEnabled()){
            deleteAuthModule_LDAP(pammoduletoDelete);
            // The relational login module's row is removed only when AD authentication is on.
            // Otherwise it stays configured next to the LDAP module.
            if(authutil.isADAuthenticationEnabled())
            {
                deleteAuthModule_LDAP("SDRelationalLoginModule");
                
            }
            insertAuthModule_LDAP("LDAPLoginModule");
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","LDAP", "LDAP Authentication enabled","", 2, 2);
            List<FieldDiff> historyDiffValues = new ArrayList<>();
            historyDiffValues.add(new FieldDiff("is_ldap_auth_enabled", false, true));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("ldap_auth_edit", "ldap", 1L, null, null, true));			
        }
    }
    
    
    /**
     * Resolves the module's PAMMODULE_ID from AaaPamModule by exact name and adds one SDPamConf
     * row for it with EXECORDER 1. The name must exist in AaaPamModule because the first row's id
     * is read without a check.
     */
    private void insertAuthModule_LDAP(String moduleName) throws Exception
    {
        logger.log (java.util.logging.Level.INFO,"Going to insert Auth module : {0}", moduleName);
        Long moduleID;
        String tableName = "AaaPamModule";
        DataObject loginModule =getLoginModuleData(moduleName);
        Row row = loginModule.getFirstRow(tableName);
        moduleID = (Long) row.get("PAMMODULE_ID");
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row confRow = new Row("SDPamConf");
        confRow.set("PAMMODULE_ID", moduleID);
        confRow.set("EXECORDER", Integer.valueOf(1));
        logger.log (java.util.logging.Level.INFO,"PAM DataObject to be inserted in SDPamConf: {0}", dobj);
        dobj.addRow(confRow);
        dobj = ResourcesUtil.getInstance().add(dobj);
    }
    
    /**
     * Resolves the module id by name, then deletes every SDPamConf row that references it. The
     * AaaPamModule row itself is kept, so insertAuthModule_LDAP can find it again later.
     */
    private void deleteAuthModule_LDAP(String moduleName) throws Exception
    {
        logger.log(java.util.logging.Level.INFO,"Going to delete Auth module : {0}", moduleName);
        Long moduleID;
        String tableName = "AaaPamModule";
        DataObject loginModule = getLoginModuleData(moduleName);
        Row row = loginModule.getFirstRow(tableName);
        moduleID = (Long) row.get("PAMMODULE_ID");
        Criteria ct1= new Criteria (Column.getColumn("SDPamConf","PAMMODULE_ID"),moduleID,QueryConstants.EQUAL);
        DBUtilities.getInstance().deleteRecord(ct1);
    }
    /**
     * Selects only PAMMODULE_ID and NAME from AaaPamModule rows whose name equals the argument
     * exactly. Both the insert and delete helpers depend on this lookup.
     */
    private DataObject getLoginModuleData(String LoginModule) throws Exception
    {
        String tableName = "AaaPamModule";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
        Criteria c =  new Criteria (Column.getColumn("AaaPamModule","NAME"),LoginModule,QueryConstants.EQUAL);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }
    
    //To Edit LDAP 
    public Row editLdap(String ldapId) throws Exception {
        // Fetches the LDAPAdapter row with this id. getLdapEnumeration uses the returned row as
        // the source of every stored connection setting.
        Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapId, QueryConstants.EQUAL);
        DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
        Row row = ldapDo.getRow("LDAPAdapter");
        return row;
    }
    /**
     * Deletes the adapters whose ids the form's checkboxes carry, then writes one audit entry per
     * deleted adapter with its domain controller as the previous value. Database and audit errors
     * are logged, not thrown, but a non-numeric id fails before the try block and propagates.
     */
    public void deleteLdap(ImportLdapUserForm ldapUserForm) throws Exception {
    	String[] checkbox = ldapUserForm.getCheckbox();
    	String[] temp = new String[0];
    	// The form's selection is emptied before the work starts, so the same ids are not
    	// submitted again when the form is redisplayed.
    	ldapUserForm.setCheckbox(temp);
    	StringBuffer ldapId = new StringBuffer();
    	if (checkbox != null && checkbox.length > 0) {
    		Long[] ldapList = new Long[checkbox.length];
    		for (int m = 0; m < checkbox.length; m++) {
    			ldapList[m] = new Long(checkbox[m]);
    			ldapId.append(ldapList[m] + " ,");
    		}
    		// Removes only the trailing comma of the log text. For checkboxes "3" and "7" the
    		// buffer goes from "3 ,7 ," to "3 ,7 ".
    		ldapId.deleteCharAt(ldapId.length() - 1);
    		try{
    			 // This query has no criteria, so it reads every adapter. It runs before the
    			 // delete so the deleted rows' domain controllers are still available for the
    			 // audit entries.
    			 SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("LDAPAdapter"));
    		    	 selectQuery.addSelectColumn(Column.getColumn("LDAPAdapter","LDAP_ID"));
    		    	 selectQuery.addSelectColumn(Column.getColumn("LDAPAdapter","DOMAINCONTROLLER"));
    		    	 Criteria delcri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapList, QueryConstants.IN);
    		    	 DataObject ldapDO= ResourcesUtil.getInstance().get(selectQuery);
    		    	 ResourcesUtil.getInstance().delete(delcri);                                 
                     // Filters the in-memory copy by the same IN criteria used for the delete, so
                     // only the removed adapters get audit entries.
                     Iterator it = ldapDO.getDataObject("LDAPAdapter", delcri).getRows("LDAPAdapter");
    		    	 while(it.hasNext())
    		    	 {
                         List<FieldDiff> historyDiffValues = new ArrayList<>();
    		    		 Row curRow = (Row)it.next();
                         historyDiffValues.add(new FieldDiff("ldap_domain_controller", curRow.getString("DOMAINCONTROLLER"), null));
                         HashMap paramMap=AdminAuditHistoryUtil.getParamMapForAdminAudit("delete","ldap_domain_controller",curRow.getLong("LDAP_ID"), null, null, true);
                         paramMap.put("previousValue",curRow.getString("DOMAINCONTROLLER"));
                         AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
    		    	 }
    							
    				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","LDAP", "Deleted LDAP, LDAPId(s):" + ldapId,"", 2, 3);
    		}catch(Exception e){
                                e.printStackTrace();
    			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","LDAP", "Failure while deleting LDAP",e.toString(), 1, 3);
    		}
    	}
    }
    
    /**
     * Adds or updates an adapter from the form, together with its password row, writes a system
     * log entry and an audit diff, and then binds to the directory with those settings. The row is
     * saved before the bind is tried, so a failed connection still leaves the saved settings
     * behind and rethrows.
     */
    public LdapContext saveLdap(ImportLdapUserForm ldapUserForm, String changePwd) throws Exception{
    		DataObject oldDO = null ;
    		DataObject newDO = null ;     
        String ldapID = ldapUserForm.getLdapId();
        String DomainController = ldapUserForm.getDomainController();
        logger.log(java.util.logging.Level.INFO, "ldapid:::::::"+ldapID);
        String ldapDomainName = ldapUserForm.getLdapDomainName(); //Domain name
        logger.log(java.util.logging.Level.FINE, "saveLdap ldapDomainName::::::: "+ldapDomainName);
        // SIMPLE bind when a user name is given, anonymous (NONE) otherwise. The same value is
        // stored in the IS_SECURED column.
        String authType = "";
        String userName = ldapUserForm.getUserName();
        if (userName != null && !userName.equals("")) {
            authType = "SIMPLE";
        }
        else {
            authType = "NONE";
        }
        // The form sends the password RSA-encrypted. It is decrypted only when non-blank, so a
        // blank password stays as given.
        String password = ldapUserForm.getUserPassword();
        if(password!=null && !password.trim().equals("")){
        	password = SecurityUtil.getInstance().decryptDataWithRSA(password);
        }        		
        String baseDN = ldapUserForm.getBaseDn();
        String searchFilter = ldapUserForm.getSearchFilter();
        String factoryName = ldapUserForm.getInitialContextFactory();
        String samAccountName = ldapUserForm.getLoginAttribute();
        String mail = ldapUserForm.getMailAttribute();
        String distinguishedname = ldapUserForm.getDnAttribute();
        String ldapType = ldapUserForm.getLdapType();
        String connectionmode = "";    
        if ( DomainController.endsWith("636") ) {
			connectionmode = "SSL";
        }
        logger.log(java.util.logging.Level.INFO, "Ldap isSecured 2 : {0}",connectionmode);
        logger.log(java.util.logging.Level.INFO, "Ldap Type : "+ ldapType);
        boolean isupdate = false;
        // Summary of the settings for the system log. The password is left out of it.
        StringBuffer ldapbuf = new StringBuffer();
        ldapbuf.append("authType:"+authType+" ,userName:"+userName+" ,Base DN:"+baseDN+" ,");
        ldapbuf.append("searchFilter:"+searchFilter+" ,factoryName:"+factoryName+" ,samAccountName:"+samAccountName+" ,");
        ldapbuf.append("mail:"+mail+" ,distinguishedname:"+distinguishedname+" ,ldapType:"+ldapType+" ,connectionmode:"+connectionmode+", domainname:"+ldapDomainName);
        // A non-blank id in the form means edit. Otherwise a new adapter and password row are
        // created.
        if (ldapID != null && !ldapID.trim().equals("")) {
            Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL);
            DataObject dataObj = DataAccessUtil.getInstance().get("LDAPAdapter", cri);	
    		// The clone keeps the values before the edit, so
    		// getDomainControllerHistoryFieldDiffList can compare before and after.
    		oldDO = (DataObject) dataObj.clone();		
            Row ldapRow = dataObj.getRow("LDAPAdapter");
            ldapid = (Long) ldapRow.get("LDAP_ID");
            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("DOMAINCONTROLLER", DomainController);
            ldapRow.set("IS_SECURED", authType);
            ldapRow.set("USERNAME", userName);
            // The stored password is replaced only when changePwd is non-blank and not "false".
            // Otherwise the stored password is read back so the bind below still has credentials.
            if (changePwd != null && !changePwd.trim().equals("") && !changePwd.equals("false")) {
            	Long passid = (Long) ldapRow.get("PASSWORDID");
            	Criteria crit1 = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passid, QueryConstants.EQUAL);
                DataObject passDO = DataAccessUtil.getInstance().get("PasswordInfo", crit1);
                Row passRow = passDO.getRow("PasswordInfo");
                passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));
                passDO.updateRow(passRow);
                ResourcesUtil.getInstance().update(passDO);
                ldapRow.set("PASSWORDID", (Long) passRow.get("PASSWORDID"));
            }else{
            	password = getLDAPPassword(ldapRow.get("LDAP_ID").toString());
            }
            ldapRow.set("BASE_DN", baseDN);
            ldapRow.set("SEARCH_FILTER", searchFilter);
            ldapRow.set("LOGIN_ATTRIBUTE", samAccountName);
            ldapRow.set("MAIL_ATTRIBUTE", mail);
            ldapRow.set("DN_ATTRIBUTE", distinguishedname);
            ldapRow.set("LDAPSERVER_TYPE", ldapType);
            // Every save marks the adapter as not imported. setImportedTrue marks it imported
            // again after a completed import.
            ldapRow.set("ISIMPORTED", false);
            ldapRow.set("DOMAINNAME", ldapDomainName);
            dataObj.updateRow(ldapRow);
            ResourcesUtil.getInstance().update(dataObj);
            newDO = dataObj		;
            // Writes the id back to the form, so the caller's following importUsers call works on
            // this adapter.
            ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
            isupdate = true;            
        }
        else {
        	// The password row and the adapter row are added in one data object. PASSWORDID is
        	// copied from the not-yet-added password row, so both rows must go in the same add
        	// call.
        	DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        	Row passRow = new Row("PasswordInfo");
        	passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));
        	dObj.addRow(passRow);
            Row ldapRow = new Row("LDAPAdapter");         
            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("DOMAINCONTROLLER", DomainController);
            ldapRow.set("IS_SECURED", authType);
            ldapRow.set("USERNAME", userName);
            ldapRow.set("PASSWORDID", passRow.get("PASSWORDID"));
            ldapRow.set("BASE_DN", baseDN);
            ldapRow.set("SEARCH_FILTER", searchFilter);
            ldapRow.set("LOGIN_ATTRIBUTE", samAccountName);
            ldapRow.set("MAIL_ATTRIBUTE", mail);
            ldapRow.set("DN_ATTRIBUTE", distinguishedname);
            ldapRow.set("LDAPSERVER_TYPE", ldapType);
            ldapRow.set("ISIMPORTED", false);
            ldapRow.set("DOMAINNAME", ldapDomainName);
            dObj.addRow(ldapRow);
            ResourcesUtil.getInstance().add(dObj);       
            // LDAP_ID is read only after the add, when the row holds its stored id.
            ldapid = (Long) ldapRow.get("LDAP_ID");
            ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
            newDO = dObj;
            isupdate = false;
            
        }
        String operation;
        String currentValue = null;
        // On add, the new domain controller becomes the audit entry's current value. On edit only
        // the field diff describes the change.
        if (isupdate) {
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", ldapbuf.toString(), "", 2, 2);
            operation = "edit";            	
        }else {
             ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", ldapbuf.toString(), "", 2, 1);
            operation = "add" ;
            currentValue = String.valueOf(newDO.getFirstValue("LDAPAdapter", "DOMAINCONTROLLER"));
			
        }        	
		// On add oldDO is null, so the diff is computed against nothing.
		List<FieldDiff> historyDiffValues = getDomainControllerHistoryFieldDiffList(oldDO, newDO);
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit(operation, "ldap_domain_controller", Long.valueOf(newDO.getFirstValue("LDAPAdapter", "LDAP_ID").toString()), currentValue, null, true));			
        int count=0;
        Hashtable env = new Hashtable();
        // The form's context factory is put here but replaced by the fixed JNDI factory a few
        // lines down, so the connection always uses the standard LDAP factory.
        env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
        env.put(Context.PROVIDER_URL, DomainController);
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // With SSL, the process-wide key store and trust store properties are pointed at the
        // jssecacerts file under the installation's jre directory. Otherwise those four properties
        // are removed from the system properties. Either way the change applies to the whole JVM,
        // not just this connection.
        if ((connectionmode != null) && !connectionmode.equals("null") && "SSL".equals(connectionmode)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put(Context.REFERRAL, "ignore");
            String rootDir = SDDataManager.getInstance().getRootDir();
            String keystore = rootDir + File.separator + "jre" + File.separator +
		  	"lib" + File.separator + "security" + File.separator+
		  	"jssecacerts";
            System.setProperty("javax.net.ssl.keyStore", keystore);
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStore", keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        else {
            Properties prop = System.getProperties();
            prop.remove("javax.net.ssl.keyStore");
            prop.remove("javax.net.ssl.keyStorePassword");
            prop.remove("javax.net.ssl.trustStore");
            prop.remove("javax.net.ssl.trustStorePassword");
            System.setProperties(prop);
        }
        try {
			// Creating the context binds at once, so bad credentials or an unreachable server fail
			// here. The error is logged with the add or update code and then rethrown.
			LdapContext context = new InitialLdapContext(env, null);            
			return context;
        }
        catch (Exception e) {
            e.printStackTrace();
            if (isupdate) {
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","LDAP", "Error while updating LDAP - "+ldapbuf.toString(),e.toString(), 1, 2);
				}
			else {
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","LDAP", "Error while Adding LDAP - "+ldapbuf.toString(),e.toString(), 1, 1);
            }			
			throw e;
        }
    }
    /**
     * Returns the whole SDLdapFieldMap table, loaded once and then served from the cache. It is
     * registered against the table name and reloaded from the database when the cache no longer
     * holds it.
     */
    public DataObject getSDLdapDataObject() throws Exception {
        String cacheName = "SDLDAPFIELDMAP";
        String tableName = "SDLdapFieldMap";
        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
        if (dobj == null) {
            Criteria c = null;
            dobj = DataAccessUtil.getInstance().get(tableName, c);
            ArrayList tables = new ArrayList();
            tables.add(tableName);
            CacheUtil.addToCache(cacheName, dobj, (List) tables);
        }
        return dobj;
    }

    /**
     * Builds the uppercase LDAP attribute to field name map used by the import. Rows for this
     * adapter with IMPORT true are used first. If there are none, the rows with a null LDAP_ID
     * (shared defaults) are used. It throws when both sets are empty. For example LDAPFIELDNAME
     * "mail" with SDFIELDNAME "email" becomes "MAIL" to "email". When two rows name the same
     * attribute, the later row wins.
     */
    public HashMap getFieldMappingForLdapId(Long ldapId) throws Exception {
        String tableName = "SDLdapFieldMap";
        String columnName = "LDAP_ID";
        DataObject dobj = getSDLdapDataObject();
        Criteria crit = new Criteria(Column.getColumn(tableName, columnName), ldapId, QueryConstants.EQUAL);
        crit = crit.and( new Criteria (Column.getColumn(tableName,"IMPORT"), (Object)true, QueryConstants.EQUAL));
        Iterator iterator = dobj.getRows(tableName, crit);
        if (!iterator.hasNext()) {
            crit = new Criteria(Column.getColumn(tableName, columnName), (Object) null, QueryConstants.EQUAL);
            crit = crit.and( new Criteria (Column.getColumn(tableName,"IMPORT"), (Object)true, QueryConstants.EQUAL));
            iterator = dobj.getRows(tableName, crit);
        }
        if (!iterator.hasNext()) {
            String errorMessage = "No Entry found for importing in SDLdapFieldMap table for Ldap to Requester field mapping.";
            logger.log(java.util.logging.Level.SEVERE, errorMessage);
            throw new Exception(errorMessage);
        }
        HashMap hm = new HashMap();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String sdField = (String) row.get("SDFIELDNAME");
            String ldapField = (String) row.get("LDAPFIELDNAME");
            hm.put(ldapField.toUpperCase(), sdField);
        }

        return hm;
    }
    /**
     * Marks the adapter as imported once an import completes. Errors are only logged, so a failure
     * here does not fail the import.
     */
    public void setImportedTrue(String ldapID){
        try{
            Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL);
            DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
            Row row = ldapDo.getRow("LDAPAdapter");
            row.set("ISIMPORTED", true);
            ldapDo.updateRow(row);
            ResourcesUtil.getInstance().update(ldapDo);
        }catch(Exception ex){
            logger.log(java.util.logging.Level.INFO, "Exception while setting isimported true in LdapAdapter table");
            ex.printStackTrace();
        }        
    }
    /**
     * Runs a full import: look up the field map, reset the counters, import every page, resolve
     * managers, mark the adapter imported, write audit and summary logs, and on this build type
     * reflectively trigger the bridge's "reupdate". Exceptions are printed and swallowed, so on
     * failure the returned map can be empty. The in-progress flag is always cleared in the finally
     * block.
     */
    public TreeMap importUsers(LdapContext context,ImportLdapUserForm ldapUserForm) {
        TreeMap countMap = new TreeMap();
        try {
            isLdapImportInProgress = true;
            String ldapID = ldapUserForm.getLdapId();
            String baseDN = ldapUserForm.getBaseDn();
            String searchFilter = ldapUserForm.getSearchFilter();
            String ldapType = ldapUserForm.getLdapType();
	    String ldapDomainName = ldapUserForm.getLdapDomainName(); //Domain name
            String ldapDC = ldapUserForm.getDomainController();
            logger.log(java.util.logging.Level.INFO, "Ldap Type : "+ ldapType+";  importLdap ldapDomainName : "+ldapDomainName);
            String SystemLogMessage = "LDAP import started for " + ldapDC;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","LDAP", SystemLogMessage,"",2, 4);
            HashMap importFieldMap = getFieldMappingForLdapId(new Long(ldapID));
            logger.log (java.util.logging.Level.INFO, "Field Map Details : {0}", new Object[]{importFieldMap});
            // A key containing "+" after its first character asks for a field combined from
            // several attributes, for example "GIVENNAME+SN". forSplHandling then joins them. A
            // leading "+" does not count because indexOf must be above zero.
            Iterator iter = importFieldMap.keySet().iterator();
            boolean needsSpecialHandling = false;
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (key.indexOf("+") > 0) {
                    needsSpecialHandling = true;
                }
            }           
            // The DN map and the counters are reset before importing, so totals and manager links
            // from an earlier run do not leak into this one.
            userDnVsUserIdMap = new HashMap<String, Long>();
            clearImportCount();
            importLdap(context, ldapUserForm, ldapType, baseDN, searchFilter, importFieldMap, needsSpecialHandling);
            // Must run after importLdap, because it reads the counters and the DN and manager maps
            // that importLdap filled.
            countMap = importAndAssignManagers(context, ldapUserForm, ldapType, baseDN, searchFilter, importFieldMap, needsSpecialHandling);
            setImportedTrue(ldapID);
			
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List<FieldDiff>) null , null, AdminAuditHistoryUtil.getParamMapForAdminAudit("import", "ldap_domain_controller", Long.valueOf(ldapID),null,null, true));
			
            // The totals come from importAndAssignManagers, so manager entries imported in the
            // second phase are included.
            SystemLogMessage = "LDAP import completed successfully.\nDC: " + ldapDC+"\n"+"Total records: "+countMap.get("totalEntries") +"\n" +"Added records: "+countMap.get("addSuccess")+"\n"+"Overwritten records: "+countMap.get("updateSuccess")+"\n"+"Failed records: "+countMap.get("addFailure") ;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", SystemLogMessage, "", 2, 4);
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                sdpBridge.msSubscriptionAction("reupdate");
            }
        } catch(Exception ex){
           ex.printStackTrace();
        } finally{
        	isLdapImportInProgress = false;
        }		
        return countMap;
    }

    /**
     * Pages through the directory search, running getValuesFromLdap for each page, so users are
     * added page by page. A failure is logged to the system log and rethrown to importUsers.
     */
    public void importLdap(LdapContext context,ImportLdapUserForm ldapUserForm,String ldapType,String baseDN, String searchFilter, HashMap importFieldMap, boolean needsSpecialHandling) throws Exception {
        try{
            // When isMSPLicense is true, a "<lastNdays>" placeholder in the filter is replaced by
            // a UTC generalized time N days back. For example "(whenChanged>=<last7days>)" gets a
            // timestamp of fourteen date and time digits, a dot, one fraction digit and Z. The
            // regex finds "last7days" but the replace needs the angle brackets, and only the first
            // match is used.
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            	logger.log(java.util.logging.Level.INFO, "###Test searchFilter:"+searchFilter);
                Pattern pattern = Pattern.compile("last(\\d+)days");
                Matcher matcher = pattern.matcher(searchFilter);
                if (matcher.find()) {
                    int numberOfDays = Integer.parseInt(matcher.group(1));
                    logger.log(java.util.logging.Level.INFO, "###Test number of days extracted from regex match:"+numberOfDays);
                    Instant daysAgo = Instant.now().minus(numberOfDays, ChronoUnit.DAYS);
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(daysAgo, ZoneOffset.UTC);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.S'Z'");
                    String generalizedTime = localDateTime.format(formatter);
                    searchFilter = searchFilter.replace("<last"+numberOfDays+"days>", generalizedTime);
                } 
                logger.log(java.util.logging.Level.INFO, "###Test replaced searchFilter:"+searchFilter);
            }
            // Nothing is searched when the adapter has no server type.
            if(ldapType != null)
            {    
            	// The page size is 1000 unless GlobalConfig has an LDAP PAGE_SIZE row. Its
            	// PARAMVALUE must parse as an integer or the import fails.
            	int pageSize = 1000;
            	DataObject globalDO =  ServiceDeskUtil.getInstance().getGlobalConfigCache();
        		Criteria globalCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LDAP", QueryConstants.LIKE);
        		globalCriteria = globalCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PAGE_SIZE", QueryConstants.LIKE));
        		Row globalRow = globalDO.getRow("GlobalConfig", globalCriteria);
        		if(globalRow != null){
        			pageSize =  Integer.valueOf(globalRow.getString("PARAMVALUE"));
        		}
              byte[] cookie = null;
              // The first request asks for paging as a non-critical control, so a server without
              // paging support still answers with one result set.
              context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, false)});
              // Each pass runs the search with the current paging control, and the server's
              // response control supplies the cookie for the next page. The loop ends when the
              // returned cookie is null. If the first response carries no controls, the cookie
              // stays null and only one page is processed. The boolean result of getValuesFromLdap
              // is ignored here.
              do {
                getValuesFromLdap(context,baseDN,searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling);
                Control[] cont = context.getResponseControls();
                if (cont != null) {
                  for (int i = 0; i < cont.length; i++)
                  {
                    if ((cont[i] instanceof PagedResultsResponseControl)) {
                      PagedResultsResponseControl prrc = (PagedResultsResponseControl)cont[i];
                      int total = prrc.getResultSize();
                      if (total != 0) {
                          logger.log(java.util.logging.Level.INFO, "total : "+total);
                      } else {
                        logger.log(java.util.logging.Level.INFO, "total: unknown");
                      }
                      cookie = prrc.getCookie();
                    }
                  }
                } else {
                  logger.log(java.util.logging.Level.INFO, "No controls were sent from the server");
                }
                // Later pages send the cookie with the control marked critical, so the server must
                // honour paging for them.
                context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, true)});
              } while (cookie != null);
            }
        }catch(Exception e){
        	e.printStackTrace();
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","LDAP", "Error while importing users in LDAP",e.toString(), 1, 4);
                throw e;
        }
           }
    
    /**
     * Imports managers named by ReportingTo that were not in the main result, and sets REPORTINGTO
     * links. It saves and clears the main counts first, so the manager phase counts separately,
     * and adds them back at the end. If no links were collected, it returns the main counts
     * unchanged.
     */
    public TreeMap importAndAssignManagers(LdapContext context,ImportLdapUserForm ldapUserForm,String ldapType,String baseDN, String searchFilter, HashMap importFieldMap, boolean needsSpecialHandling)
    {
        TreeMap countMap = getImportCount();
        clearImportCount();
        if(userManagerMap.isEmpty())
        {
        	return countMap;
        }
        
        int managerCount = getManagerCount();
        if(managerCount > 0 )
        {
        	// Each pass searches with the manager DN as the base, so the manager's own entry is
        	// matched under subtree scope. A link whose manager cannot be imported is removed, so
        	// every link is either resolved or dropped. Managers brought in this way may add their
        	// own links, which are followed on later passes.
        	while(managerCount > 0)
        	{
                // Iterates a copy because unresolvable links are removed from userManagerMap
                // inside the loop.
                HashMap<String, String> managerMap = (HashMap<String, String>)userManagerMap.clone();
        		usermap =  new TreeMap();
        		Iterator itr = managerMap.keySet().iterator();
        		while(itr.hasNext())
        		{
        			String key = itr.next().toString();
        			baseDN = String.valueOf(managerMap.get(key));
        			// Managers already seen, in the main import or an earlier pass, are not
        			// searched again. getManagerCount links them instead.
        			if(!userDnVsUserIdMap.containsKey(baseDN))
        			{
        				logger.log(java.util.logging.Level.INFO, "Going to import manager ::"+baseDN+":: for the user with dn ::"+key);
    					try{
	        				boolean result = getValuesFromLdap(context,baseDN,searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling);
	        				if(result == false || !userDnVsUserIdMap.containsKey(baseDN))
	        				{
	        					logger.log(java.util.logging.Level.INFO, "Manager - "+baseDN+" cannot be imported");
	        					userManagerMap.remove(key);
	        				}
    	        		}catch(Exception ex){
    	        			ex.printStackTrace();
    	        			userManagerMap.remove(key);
    	        		}
        			}
        		}
        		managerCount = getManagerCount();
        	}
        	TreeMap countMapAfterImportingManagers = getImportCount();
            // Worked example: main phase total 100, added 90, failed 5, updated 5, and manager
            // phase added 2, failed 1, updated 0. The result is total 103, added 92, failed 6,
            // updated 5.
            countMap.put("totalEntries", ((Integer)countMap.get("totalEntries")) + ((Integer)countMapAfterImportingManagers.get("addSuccess")) + ((Integer)countMapAfterImportingManagers.get("addFailure")) + ((Integer)countMapAfterImportingManagers.get("updateSuccess")));
            countMap.put("addSuccess", ((Integer)countMap.get("addSuccess")) + ((Integer)countMapAfterImportingManagers.get("addSuccess")));
            countMap.put("addFailure", ((Integer)countMap.get("addFailure")) + ((Integer)countMapAfterImportingManagers.get("addFailure")));
            countMap.put("updateSuccess", ((Integer)countMap.get("updateSuccess")) + ((Integer)countMapAfterImportingManagers.get("updateSuccess")));
        }
         
        return countMap;
    }
    /**
     * Sets REPORTINGTO for every link whose manager DN already has an entry in userDnVsUserIdMap,
     * removes those links, and returns how many are left unresolved. It iterates a copy because it
     * removes from the live map. A null user or manager id (a failed import) still resolves the
     * link, but setReportingTo ignores it.
     */
    public int getManagerCount()
    {
    	Iterator itr = ((HashMap<String, String>)userManagerMap.clone()).keySet().iterator();
    	while(itr.hasNext())
        {
        	String key =(String) itr.next();
            if(userDnVsUserIdMap.containsKey(userManagerMap.get(key)))
        	{
        		setReportingTo(userDnVsUserIdMap.get(key),userDnVsUserIdMap.get(userManagerMap.get(key)));
        		userManagerMap.remove(key);
        	}
        }

    	return userManagerMap.size();
    }

    /**
     * datacount is reset too, so entry numbering and the totalEntries count start again from zero.
     */
    public void clearImportCount(){
		totalEntries = 0;
        datacount = 0;
		addSuccess = 0;
		addFailure = 0;
		updateSuccess = 0;
    }
	
	/**
	 * Updates only REPORTINGTO on the one SDUser row. When either id is null it does nothing, and
	 * update errors are logged, not thrown.
	 */
	public void setReportingTo(Long userID, Long reportingToID){
		if(reportingToID == null || userID == null){
			return;
		}else{
			try{
				UpdateQuery uq = new UpdateQueryImpl("SDUser");
				uq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
				uq.setUpdateColumn("REPORTINGTO", reportingToID);
				ResourcesUtil.getInstance().update(uq);
			}catch(Exception ex){
				logger.log(java.util.logging.Level.INFO, "Exception while trying to update the reportingto id ::"+reportingToID + ":: for the user with id ::" + userID );
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Returns a snapshot of the counters as boxed Integers. importAndAssignManagers casts the
	 * values back to Integer.
	 */
	public TreeMap getImportCount(){
		TreeMap tm = new TreeMap();
		tm.put("addSuccess",addSuccess);
		tm.put("addFailure",addFailure);
		tm.put("updateSuccess",updateSuccess);
		tm.put("totalEntries",totalEntries);
		return tm;
	}
    /**
     * Sends every entry of the current page (usermap, in search order) to the user API. For each
     * entry it builds a JSON body of standard fields, department and additional fields, adds a new
     * user or updates a matching one, updates the counters, and records the DN to id mapping. An
     * exception for one entry is caught inside the loop, so the rest of the page still runs.
     */
    public void addUsersInSDP(ImportLdapUserForm ldapUserForm,HashMap importFieldMap){
        String office = null;
        Long accID = null;
        String defSiteName = null;
        String ldapDomainName = ldapUserForm.getLdapDomainName(); //Domain name
        String domainName = "-";
        HashMap toBeImportedSDFieldMap = new HashMap();
        // Inverts the field map to uppercase field name to LDAP attribute. For example "MAIL" to
        // "email" becomes "EMAIL" to "MAIL". Its keys are then used to ask whether a field is
        // mapped for import at all.
        Iterator itr = importFieldMap.keySet().iterator();
        while(itr.hasNext()){
            String key = String.valueOf(itr.next());
            toBeImportedSDFieldMap.put(importFieldMap.get(key).toString().toUpperCase(), key);
        }
        try{
            // When isMSPLicense is true, the account comes from the form, the default office is
            // that account's default site, and logins are matched in the form's domain. Otherwise
            // logins are matched in domain "-".
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                accID = new Long(ldapUserForm.getAccountName());
                defSiteName = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accID));
                domainName = ldapDomainName;
            }
            totalEntries = datacount;
            boolean overrideUserSite = false;
            Map<String,Long> loginNameVsUserdsMap = null;
            // overrideUserSite lets an import change the site of existing users. The login name
            // map is a fallback for matching users of this account.
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                overrideUserSite = MSPFactory.getMSPDeskUtil().overrideUserSite();
                loginNameVsUserdsMap  = MSPFactory.getMSPDeskUtil().getLoginNamesVsUserIdsForAccount(accID);
            }
            Set set = usermap.keySet();
            itr = set.iterator();
            TreeMap userDataList = new TreeMap();
            boolean isUserExists = false;
            while(itr.hasNext()){
        	if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    office = defSiteName;
        	}
        	JSONObject userInputData = new JSONObject();
        	// Cleared per entry, so an entry without a login name or display name does not reuse
        	// the previous entry's values.
        	user = null;
        	fullname = null;
        	try
        	{
                  userDataList = (TreeMap)usermap.get(itr.next());
                  // Each standard field is removed from this copy once handled. Whatever is left
                  // over is treated as additional fields further down.
                  TreeMap udfFieldList = (TreeMap)userDataList.clone();
                  udfFieldList.remove("cn");//This is used for OpenLdap Imports
                  // The display name is preferred. If it is absent or null, the lowercased login
                  // name is used, so "JDoe" without a display name is imported as "jdoe".
                  if(userDataList.containsKey("displayname") || userDataList.containsKey("user")){
                        if(userDataList.get("displayname") != null){
                            fullname = (String)userDataList.get("displayname");
                        } else {
                            fullname = userDataList.get("user").toString().toLowerCase();
                        }
                        udfFieldList.remove("displayname");
                        userInputData.put("name",fullname);
                  }
                  if(userDataList.containsKey("firstName")){
                      userInputData.put("first_name", userDataList.get("firstName").toString());
                      udfFieldList.remove("firstName");
                  }
                  if(userDataList.containsKey("middleName")){
                      userInputData.put("middle_name", userDataList.get("middleName").toString());
                      udfFieldList.remove("middleName");
                  }
                  if(userDataList.containsKey("lastName")){
                      userInputData.put("last_name", userDataList.get("lastName").toString());
                      udfFieldList.remove("lastName");
                  }
                  userInputData.put("isFrom","LDAP");
                  if(userDataList.containsKey("ldapid")){
                        userInputData.put("ldap_id",userDataList.get("ldapid").toString());
                        udfFieldList.remove("ldapid");
                  }
                  if(userDataList.containsKey("dn")){
                      dn = (String)userDataList.get("dn");
                      userInputData.put("dn",dn);
                      udfFieldList.remove("dn");
                  }
                  // Contact and job fields are sent only when the entry has them and the field is
                  // mapped for import. Unmapped values stay in udfFieldList.
                  if(userDataList.containsKey("email") && toBeImportedSDFieldMap.containsKey("email".toUpperCase())){
                      userInputData.put("email_id",(String)userDataList.get("email"));
                      udfFieldList.remove("email");
                  }
                  if(userDataList.containsKey("phone") && toBeImportedSDFieldMap.containsKey("phone".toUpperCase())){
                      userInputData.put("phone",(String)userDataList.get("phone"));
                      udfFieldList.remove("phone");
                  }
                  if(userDataList.containsKey("mobile") && toBeImportedSDFieldMap.containsKey("mobile".toUpperCase())){
                      userInputData.put("mobile",(String)userDataList.get("mobile"));
                      udfFieldList.remove("mobile");
                  }
                  if(userDataList.containsKey("jobTitle") && toBeImportedSDFieldMap.containsKey("jobTitle".toUpperCase())){
                      userInputData.put("jobtitle",userDataList.get("jobTitle"));
                      udfFieldList.remove("jobTitle");
                  }
                  if(userDataList.containsKey("employeeid") && toBeImportedSDFieldMap.containsKey("employeeid".toUpperCase())){
                      userInputData.put("employee_id",userDataList.get("employeeid"));
                      udfFieldList.remove("employeeid");
                  }
                  // An existing user is looked for by login name and domain in AaaLogin. When
                  // isMSPLicense is true, the account's login name map is tried next. When
                  // email-based import is on, the email is tried after that. Outside isMSPLicense
                  // an email match is dropped if that user belongs to a domain other than "-".
                  if(userDataList.containsKey("user")){
                        user = (String)userDataList.get("user");
                        if(user!=null){
                            Long userId = null;
                            Criteria c2 = new Criteria(Column.getColumn("AaaLogin", "NAME"),
                                            (Object)user, QueryConstants.EQUAL, false);
                            Criteria cri2 = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),
                                            (Object)domainName, QueryConstants.EQUAL, false);
                            c2 = c2.and(cri2);
                            userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", c2, "USER_ID");//Check if the user already exists
                            logger.log(java.util.logging.Level.FINE, "criteria::::" + c2);
                            if(ServiceDeskUtil.getInstance().isMSPLicense() && userId == null){
                                userId = loginNameVsUserdsMap.get(user);
                            }
                            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
                            if(isEmailIDBased && userId == null && userDataList.get("email")!=null){
                               userId = UserAdminUtil.getInstance().findUserByEmailId((String)userDataList.get("email"));
                               if(!ServiceDeskUtil.getInstance().isMSPLicense()){
                                    Criteria dcri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),
                                            (Object)userId, QueryConstants.EQUAL, false);
                                    String domain = (String) DBUtilities.getInstance().getResultObject("AaaLogin", dcri,
                                                                                                "DOMAINNAME");
                                    if(domain!=null && !domain.equals("-")){
                                        userId = null;
                                    }
                                }
                            }
                            logger.log(java.util.logging.Level.INFO, "userid::::::::::" + userId);
                            logger.log(java.util.logging.Level.FINE, "email::::::::::" + (String)userDataList.get("email"));
                            // New users get the lowercased login and the password from
                            // getUserExactPassword. Existing users keep their id, and get a
                            // password only when they have no login name yet.
                            if(userId == null){
                                isUserExists = false;
                                userInputData.put("login_name",user.toLowerCase());
                                userInputData.put("password",ServiceDeskUtil.getInstance().getUserExactPassword());
                            }else{
                                isUserExists = true;
                                userInputData.put("login_name",user.toLowerCase());
                                if(ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null) {
                                    userInputData.put("password", ServiceDeskUtil.getInstance().getUserExactPassword());
                                }
                                userInputData.put("id",userId.toString());//for existing user, for changing site if any
                            }
                        }
                        udfFieldList.remove("user");
                  }
                  String deptId = null;
                  // The department is resolved only when the entry has one and it is mapped. A
                  // blank value becomes null. An existing user's current site is the starting
                  // office, and it is replaced from the entry's office as allowed below.
                  if(userDataList.containsKey("department") && toBeImportedSDFieldMap.containsKey("department".toUpperCase()))
                  {
                      department = null;
                    if( !ServiceDeskUtil.getInstance().isMSPLicense()){
                        office = null;
                    }
                    if(userDataList.get("department")!=null){
                         department = (String)userDataList.get("department");
                    }
                    if(department != null)
                    {
                      department = department.trim();
                      if("".equals(department))
                    		  department = null;
                    }
                    if(isUserExists){
                    	  Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(new Long(userInputData.getString("id")));
                    	  office = ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                     }
                    
                    // When isMSPLicense is true, the office is taken (or defaulted to the
                    // account's site) only for new users or when overrideUserSite is set.
                    // Otherwise a present office value always replaces it.
                    if(toBeImportedSDFieldMap.containsKey("office".toUpperCase())){
                    	if(userDataList.get("office")==null){
                		    if(ServiceDeskUtil.getInstance().isMSPLicense() && (!isUserExists || overrideUserSite)){
                			  office = defSiteName;
                		    }
                	    }
                        else{
                		      if(ServiceDeskUtil.getInstance().isMSPLicense()){
                			    if(!isUserExists || overrideUserSite){
                				      office = (String)userDataList.get("office");
                			    }
                		      }
                             else{
                		    office = (String)userDataList.get("office");
                		      }
                	    }
                    }
                    if(office != null)
                    {
                      office = office.trim();
                      if("".equals(office))
                         	 office = null;
                    }
                    // The department id is looked up per account when isMSPLicense is true.
                    // Otherwise it is looked up through the LDAPImport path of getDepartmentID.
                    if(ServiceDeskUtil.getInstance().isMSPLicense()){
                        deptId = CSVUtil.getInstance().getDepartmentID(department, office,accID.toString());
                    }else{
                        deptId = CSVUtil.getInstance().getDepartmentID(department, office, null,null,null,"LDAPImport");
                    }
                  udfFieldList.remove("department");
                 
                  }
                  // Outside isMSPLicense, an entry with a mapped office but no usable department
                  // is placed by office alone, with department null.
                  if( !ServiceDeskUtil.getInstance().isMSPLicense())
                  {
                     if((!toBeImportedSDFieldMap.containsKey("department".toUpperCase()) || !userDataList.containsKey("department"))
                           && userDataList.containsKey("office")&&(userDataList.get("office")!=null)&&toBeImportedSDFieldMap.containsKey("office".toUpperCase())){
                               department = null;
                               office = (String)userDataList.get("office");
                               if(office != null)
                             	 {
                                  office = office.trim();
                                  if("".equals(office))
                                 	 office = null;
                              	 }
                               deptId = CSVUtil.getInstance().getDepartmentID(department, office, null, null,null,"LDAPImport");
                          }  
                  }
                  else 
                  {
                      // When isMSPLicense is true and no department was found for a new or
                      // site-overridable user, the department is looked up by office only, using
                      // the entry's office or the account's default site.
                      if(ServiceDeskUtil.getInstance().isMSPLicense() && deptId == null && (!isUserExists || overrideUserSite))
                      {
                    	  if(toBeImportedSDFieldMap.containsKey("office".toUpperCase()))
                    	  {
                              if(userDataList.get("office")==null)
                              {
                            	  office = defSiteName;
                              }
                              else
                              {
                                  office = (String)userDataList.get("office");
                              }
                    	  }
                          deptId = CSVUtil.getInstance().getDepartmentID(null, office, accID.toString());
                      }
                  }
                  // A lookup result of "None" is treated like no department, and no department is
                  // sent.
                  if(deptId!= null && !"None".equals(deptId))
                  {
                      JSONObject deptJSON= new JSONObject();
                      deptJSON.put("id", deptId);
                      userInputData.put("department", deptJSON);
                  }
                  udfFieldList.remove("office");
             	JSONObject additionalFieldJSON = new JSONObject();
                  if(udfFieldList.size() > 0){
                      Set udfset = udfFieldList.keySet();
                      Iterator udfitr = udfset.iterator();
                      while(udfitr.hasNext()){
                        String sdUDFKey = String.valueOf(udfitr.next());
                        // A ReportingTo value is not sent to the API. It is stored as user DN to
                        // manager DN for importAndAssignManagers to resolve once both users have
                        // ids.
                        if("ReportingTo".equalsIgnoreCase(sdUDFKey) && toBeImportedSDFieldMap.containsKey("REPORTINGTO")){
                        	String managerDN = String.valueOf(udfFieldList.get(sdUDFKey));
                        	userManagerMap.put(dn, managerDN);
                    	}else{
                            Boolean isUpdated = false;
                            // A field that maps to a column of the user CI type is written into
                            // the body by setAttributeNameAndValueInJSON. isUpdated true means it
                            // was handled, and only unhandled udf_ keys fall through to
                            // additionalFieldJSON.
                            String attributeColumn = getAttributeColumnName(sdUDFKey, toBeImportedSDFieldMap);
                            String value = String.valueOf(udfFieldList.get(sdUDFKey));
                            if(attributeColumn != ""){
                                try{
                                    isUpdated = CMDBUtil.getInstance().setAttributeNameAndValueInJSON("COLUMNNAME", attributeColumn, value, false, userInputData, ServiceDeskUtil.getInstance().getADFieldDateFormat(),CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")));
                                } catch(Exception e){
                                    logger.log(java.util.logging.Level.SEVERE,"Exception when trying to additional field name for {0}. Proceeding with next field",attributeColumn);
                                    e.printStackTrace();
                                }
                            }
                            // For a pick-list field, the attribute id is the last
                            // underscore-separated part of the key, so "udf_pick_301" gives 301. A
                            // value not yet in the pick list is added to it first, so the user's
                            // value is accepted.
                            if(!isUpdated && sdUDFKey.startsWith("udf_") && value!=null){
                            	try {
            						/*
            						 *  get the data base value of the pick list
            						 */
                        	   if(sdUDFKey.startsWith("udf_pick")) {
                        	   	   	String[] arr = sdUDFKey.split("_");
            	            		Long attributeId = Long.parseLong(arr[arr.length-1]);
            	            		Long templateId = CustomModuleUtil.getCustomTemplateId("User");
            	            		JSONObject jsonobj = new JSONObject();
            	            		try {
            	            			jsonobj = AdditionalFieldUtil.getAttributeProperties(attributeId,templateId);
            	            		} catch (Exception e) {
            	            			logger.log(java.util.logging.Level.INFO,"Error obtained while getting the picklist values");
                    					e.printStackTrace();
                    				} 
            	            		ArrayList<String> pickListValues = new ArrayList<String>(Arrays.asList((String[])jsonobj.get("values")));
            	            		logger.log(java.util.logging.Level.FINE,"The picklist values are "+pickListValues);
            	            		if(!pickListValues.contains(value) && value != null) {
            	            			HashMap<String,String> map = new HashMap<>();
            	            			map.put("attDescription",String.valueOf(jsonobj.get("description")));
            	            			map.put("templateId",String.valueOf(jsonobj.get("templateId")));
            	            			map.put("attributeId",String.valueOf(attributeId));
            	            			map.put("attName",String.valueOf(jsonobj.get("fieldName")));
            	            			map.put("attDefaultValue",String.valueOf(jsonobj.get("defaultValue")));
            	            			map.put("fieldType",String.valueOf(jsonobj.get("fieldType")));
            	            			map.put("addPick",value.toString());
            	            			Long uid = AdditionalFieldUtil.updateCIAttribute(map);
            	            			if(uid == -1) {
            	            				logger.log(java.util.logging.Level.INFO,"Failed while updating the picklist");
            	            			}
            	            		}
                        	   }
                           	} catch (Exception e) {
                           		logger.log(java.util.logging.Level.INFO,"Exception occured while handling picklist field");
                           		e.printStackTrace();
                           	}
                            	// Multi-line field values have CRLF line breaks turned into LF
                            	// before they are sent.
                            	if(sdUDFKey.startsWith("udf_mline")){
								value = value.replaceAll("\\r\\n", "\n");								
                                }
                                additionalFieldJSON.put(sdUDFKey,value);
                            }
                    	}
                     }
                      // The user_udf_fields object is attached only when at least one additional
                      // field was collected.
                      if(additionalFieldJSON.length()>0) {
        	      		  userInputData.put("user_udf_fields", additionalFieldJSON);
        	      	  }
                  }else{
        	          logger.log(java.util.logging.Level.INFO,"SD LDAP Map is null. Processing only default fields in LDAP import");
                  }
        		  Long userID = null;
        		  // Entries without a login name are never sent to the API. They count as failures
        		  // below.
        		  if(user != null){
                   DataObject dObject = null;
                   if(!isUserExists)
                   {
	                   try{
	                	   userInputData.optString("password");
	                	   APIRequest apiRequest = null;
	                	   userInputData.put("dataFrom", "LDAP");
	                	   Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
	           				// In an MDH setup, users are added through the orguser entity, and
	           				// only during an org-admin operation or a run whose isSchedule flag is
	           				// "true". Any other MDH context throws, which counts as a failure.
	           				// Without MDH the user entity is used.
	           				if ((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()) ||
	           						(MDHSettings.getInstance().isMDHSetup() && isSchedule!=null && "true".equals(isSchedule)) 
	           						) {
	           					apiRequest =SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
	           				}
	           				else if(MDHSettings.getInstance().isMDHSetup()){
	           					throw new Exception("User cannot be added");
	           				}
	           				else{
	           					apiRequest =SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
	           				}
            	   		   
            	   		   
	            	   		  JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
							// A non-success status is turned into an exception, so the catch
							// counts it as a failure and the user id stays null.
							if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
								logger.log(java.util.logging.Level.FINE, "Error in Importing User (ADD) - " + user + ". Continuing");
								JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status");
								if (jObj.optString("status").equals("failed")) {
									logger.log(java.util.logging.Level.INFO, "" + apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
								}
								throw new Exception("User : " + userInputData.getString("name") + " not imported in LDAP");
							}
							addSuccess++;
        	   		  
			   		  
		            	   // The created id is read from the orguser result key, or from the user
		            	   // key when that is absent.
		            	   JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
		            	   if (userResponseJSON == null) {  // fall back to the user entity key
		            		   userResponseJSON = (JSONObject) status.opt("user");
		            	   }
		            	   userID = userResponseJSON.getLong("id");
                	 }catch(Exception ettn)
                	 {
						logger.log(java.util.logging.Level.FINE, "Error in Importing User (ADD) - " + user + ".  Continuing");
						ettn.printStackTrace();
						addFailure++;
                	 } finally {
                 		// reset the common notification flag for the next user
                 		MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                 	}
                   }
                   else{
	                   // The id moves from the body into the API call's entity id, so the update
	                   // targets that user.
	                   try{
	                       userID = userInputData.getLong("id");
	                	   userInputData.remove("id");
	                	   userInputData.put("dataFrom", "LDAP");
	                	   APIRequest apiRequest = null;
	           				Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
	           				if ((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()) ||
	           						(MDHSettings.getInstance().isMDHSetup() && isSchedule!=null && "true".equals(isSchedule)) 
	           						) {
	           					apiRequest =SDPAPIUtil.invokeAPICall("orguser", userID, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
	           				}
	           				else if(MDHSettings.getInstance().isMDHSetup()){
	           					throw new Exception("User cannot be updated");
	           				}
	           				else{
	           					apiRequest =SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
	           				}
	        				if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
	        					logger.log(java.util.logging.Level.FINE, "Error in Importing User (UPDATE) - " + user + ". Continuing");
	        					JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
	        					if (jObj.optString("status").equals("failed")) {
	        						logger.log(java.util.logging.Level.INFO, "" + apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
	        					}
	        					throw new Exception("User : " + userInputData.getString("name") + " not updated through LDAP");
	        				}
	        				logger.log(java.util.logging.Level.INFO, "user Updated Successfully using API");
	                	   updateSuccess++;
                	 }catch(Exception epn)
                	 {
                	   // Failed updates are counted in addFailure as well. The counters have no
                	   // separate update-failure count.
                	   logger.log(java.util.logging.Level.FINE, "Error in Importing User (UPDATE) - " + user + ". Continuing");
                	   epn.printStackTrace();
                	   addFailure++;
                	 }
                   }
                  }
        		  else {
        			  if(fullname != null){
        				  logger.log(java.util.logging.Level.FINE, "Error in Importing User without loginname - " + fullname);
        			  }else{
        				  logger.log(java.util.logging.Level.INFO, "Error in Importing User without loginname");
        			  }
        			  addFailure++;
        		  }
        		  // Recorded for every entry that reaches this point, even with a null id. Key
        		  // presence is what importAndAssignManagers checks.
        		  userDnVsUserIdMap.put(dn, userID);
        	}catch(Exception e){
                	e.printStackTrace();
        	}
             }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Returns the user CI column that stores this field, or an empty string when the field is not
     * mapped for import, has no attribute row, or the lookup fails. BusinessImpact always maps to
     * IMPACTID. Other fields are looked up by attribute name in the Attributes rows of the User CI
     * type and its parent types.
     */
    public String getAttributeColumnName(String sdfield, HashMap toBeImportedSDFieldMap){
        if(!toBeImportedSDFieldMap.containsKey(sdfield.toUpperCase())){
            return "";
        }
        if("BusinessImpact".equalsIgnoreCase(sdfield) && toBeImportedSDFieldMap.containsKey("BUSINESSIMPACT")){
            return "IMPACTID";
        }
        try{
            Long reqCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
            Vector parentTypeVec = CMDBUtil.getInstance().getParentCITypeIds(reqCITypeId,null);
            DataObject attrDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeVec);
            Row attributeColumnRow = attrDo.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTE"), sdfield, QueryConstants.EQUAL));
            if(attributeColumnRow == null){
                return "";
            }
            return String.valueOf(attributeColumnRow.get("COLUMNNAME"));
        }catch(Exception ex){
            logger.log(java.util.logging.Level.INFO, "Exception occured while getting the columnname value of attribute");
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Joins LDAPAdapter to PasswordInfo on PASSWORDID and decodes the stored password with
     * Encoder.convertFromBase. The adapter must have a password row, or the first-row read has
     * nothing to decode.
     */
    public String getLDAPPassword(String ldapID ) throws Exception{
    	String password = null;
    	// table name
    	SelectQueryImpl selq = new SelectQueryImpl(new Table("LDAPAdapter"));
    	// column name
    	selq.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
    	selq.addSelectColumn(new Column("PasswordInfo", "DOMAINPASSWORD"));
    	selq.addSelectColumn(new Column("PasswordInfo", "PASSWORDID"));

    	Criteria crit = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"),ldapID,QueryConstants.EQUAL);
    	selq.setCriteria(crit);

    	String[] baseTableColumns1 = { "PASSWORDID" };
    	Join joinid = new Join("LDAPAdapter", "PasswordInfo", baseTableColumns1, baseTableColumns1, Join.INNER_JOIN);
    	selq.addJoin(joinid);
    	DataObject daob = ResourcesUtil.getInstance().get(selq);            
    	Row modulenamerow = daob.getFirstRow("PasswordInfo");
    	password = Encoder.convertFromBase((String)modulenamerow.get("DOMAINPASSWORD"));
    	return password;
    }
    /**
     * Binds to the directory using the adapter's stored settings, with the same SIMPLE or NONE
     * rule and port-636 SSL rule as saveLdap, including the process-wide key store properties. It
     * also writes the id into the form for the import that follows. A bind failure is printed and
     * rethrown.
     */
    public LdapContext getLdapEnumeration(String ldapID,ImportLdapUserForm ldapUserForm) throws Exception {
        Row row = editLdap(ldapID);
        String DomainController = (String) row.get("DOMAINCONTROLLER");
        String authType = "";
        String userName = (String) row.get("USERNAME");
        if (userName != null && !userName.equals("")) {
            authType = "SIMPLE";
        }
        else {
            authType = "NONE";
        }
        String ldapType = (String) row.get("LDAPSERVER_TYPE");
        String password = getLDAPPassword(ldapID);
        String baseDN = (String) row.get("BASE_DN");
        String searchFilter = (String) row.get("SEARCH_FILTER");
        String factoryName = (String) row.get("INITIAL_CONTEXT_FACTORY");
        ldapUserForm.setLdapId(ldapID);
        logger.log(java.util.logging.Level.INFO, "Ldap Type : "+ ldapType);
        int count=0;
        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, DomainController);
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // As in saveLdap, the fixed JNDI LDAP factory is used regardless of the stored
        // INITIAL_CONTEXT_FACTORY.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        if (DomainController.endsWith("636")) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put(Context.REFERRAL, "ignore");
            String keystore = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
            System.setProperty("javax.net.ssl.keyStore", keystore);
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStore", keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } else {
        Properties prop = System.getProperties();
        prop.remove("javax.net.ssl.keyStore");
        prop.remove("javax.net.ssl.keyStorePassword");
        prop.remove("javax.net.ssl.trustStore");
        prop.remove("javax.net.ssl.trustStorePassword");
        System.setProperties(prop);
        }
        try {           
            LdapContext context = new InitialLdapContext(env, null);          
            return context;   
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * True when at least one adapter has completed an import.
     */
    public Boolean isLDAPImported() throws Exception{
        Criteria cri = new Criteria(
                Column.getColumn("LDAPAdapter", "ISIMPORTED"), (Object) true,
                QueryConstants.EQUAL);
        DataObject ldapDO = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
        if(!ldapDO.isEmpty()){
            return true;
        }
        return false;
    }
    
    /**
     * Copies the stored adapter settings into the form for editing. IS_SECURED fills both
     * securityAuthentication and isSecured. The domain name is copied only when isMSPLicense is
     * true. No password is put into the form.
     */
    public void setLDAPFormValues(String ldapId, ImportLdapUserForm ldapUserForm,Row ldapRow) throws Exception{ 
        ldapUserForm.setLdapId(ldapId);
        ldapUserForm.setDomainController((String) ldapRow.get("DOMAINCONTROLLER"));
        ldapUserForm.setSecurityAuthentication((String) ldapRow.get("IS_SECURED"));
        ldapUserForm.setUserName((String) ldapRow.get("USERNAME"));
        ldapUserForm.setBaseDn((String) ldapRow.get("BASE_DN"));
        ldapUserForm.setSearchFilter((String) ldapRow.get("SEARCH_FILTER"));
        ldapUserForm.setInitialContextFactory((String) ldapRow.get("INITIAL_CONTEXT_FACTORY"));
        ldapUserForm.setLoginAttribute((String) ldapRow.get("LOGIN_ATTRIBUTE"));
        ldapUserForm.setMailAttribute((String) ldapRow.get("MAIL_ATTRIBUTE"));
        ldapUserForm.setDnAttribute((String) ldapRow.get("DN_ATTRIBUTE"));
        ldapUserForm.setLdapType((String) ldapRow.get("LDAPSERVER_TYPE"));
        ldapUserForm.setIsSecured((String) ldapRow.get("IS_SECURED"));
		if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            ldapUserForm.setLdapDomainName((String) ldapRow.get("DOMAINNAME"));
        }
    }
    
    /**
     * Runs one subtree search from baseDN, maps each entry's attributes to field names in a
     * per-entry userlist, stores them in usermap by running entry number, and then hands the page
     * to addUsersInSDP. It returns false without adding anyone when the search finds no entry.
     * Search errors propagate to the caller.
     */
    private boolean getValuesFromLdap(LdapContext context,String baseDN, String searchFilter, ImportLdapUserForm ldapUserForm,HashMap fieldMap, boolean needsSpecialHandling) throws Exception{
    	HashMap variableMap = null ;
      usermap =  new TreeMap();
      // Keys are uppercased because returned attribute ids are uppercased before lookup, and the
      // field map keys are already uppercase. The adapter id string is also added as a key mapped
      // to "ldapid". CN and OU are always requested for the OpenLDAP and eDirectory handling.
      String samAccountName = ldapUserForm.getLoginAttribute().toUpperCase();
      String distinguishedname = ldapUserForm.getDnAttribute().toUpperCase();
      String ldapType = ldapUserForm.getLdapType();
      String ldapID = ldapUserForm.getLdapId();
      HashMap<String, String> baseProps = new HashMap<String, String>();
      baseProps.put(samAccountName, "user");
      baseProps.put(distinguishedname, "distinguishedname");
      baseProps.put(ldapID, "ldapid");
      baseProps.put("CN","cn");//For attribute fetching from OU and DC in Novell eDirectory
      baseProps.put("OU","ou");
      HashMap<String, String> customProps = new HashMap<String, String>();
      Iterator customIter1 = fieldMap.keySet().iterator();
      while (customIter1.hasNext()) {
          String key = (String) customIter1.next();
          String value = (String) fieldMap.get(key);
          customProps.put(key, value);
      }
      // DISPLAYNAME and FULLNAME are always requested, even when unmapped, so a display name can
      // be read or built from a full name.
      if(!customProps.containsKey("DISPLAYNAME")){
          customProps.put("DISPLAYNAME","displayname");
      }
      if(!customProps.containsKey("FULLNAME")){
          customProps.put("FULLNAME","fullname");
      }
      baseProps.putAll(customProps);
      boolean isOpenOrNovell = false;
      if(ldapType != null && (ldapType.equals("Novell eDirectory") || ldapType.equals("OpenLDAP"))){
                isOpenOrNovell = true;
      }
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(baseProps.keySet().toArray(new String[0]));

      NamingEnumeration answer = context.search(baseDN, searchFilter, controls);
      // datacount runs across pages, so firstEntry marks the first entry of this call. Attribute
      // names are logged once per call, and the server-type check below runs on that entry.
      int firstEntry = datacount + 1;
      if(!answer.hasMoreElements()){
            logger.log(java.util.logging.Level.INFO, "No User is available for Base DN - "+baseDN+" with Search Filter - "+searchFilter);
            return false;
      }
      while (answer.hasMoreElements()) {
            variableMap = new HashMap();
      datacount++;
            userlist =  new TreeMap();
            SearchResult sr = (SearchResult) answer.next();
            String searchstr = sr.toString();
            // The text before the first colon of the result's string form is the entry name
            // relative to the search base. For a manager looked up by its own DN this name is
            // empty.
            String openLDAPCN = searchstr.substring(0, searchstr.indexOf(":"));
            Attributes attribs = sr.getAttributes();
            NamingEnumeration en = attribs.getIDs();
            if(datacount == firstEntry){
                    //Code to Check Attribute's Name
                    logger.log(java.util.logging.Level.INFO, "################################################");
                    NamingEnumeration val = attribs.getIDs();
                    while (val.hasMore()) {
                        logger.log(java.util.logging.Level.INFO, "Attribute Name::::::::::::::::::::"+val.next());
                }
                Attribute dnAttr = attribs.get("distinguishedName");

                    // An entry with no distinguishedName attribute switches on the CN, FULLNAME
                    // and OU handling, even for server types not named above.
                    if (dnAttr == null) {
						// isOpenOrNovell is also for these (in case of dnAttr is null ) - OpenLDAP, RHDS (RedHat Directory Services)
                    	isOpenOrNovell = true;
                    }
                    logger.log(java.util.logging.Level.INFO, "################################################");
            }

        // Every value of every returned attribute is read. For a multi-valued attribute, the last
        // value overwrites the earlier ones in both variableMap and userlist. A null value is
        // stored as null in userlist but left out of variableMap.
        while (en.hasMore()) {
            Attribute attrib = attribs.get((String) en.next());
            NamingEnumeration values = attrib.getAll();
            while (values.hasMore()) {
                  Object currentObj = values.next();
                  String currentValue = null;
                  if (currentObj != null) {
                     currentValue = currentObj.toString();
                     currentValue = currentValue.trim();
                     variableMap.put(attrib.getID().toUpperCase(), currentValue);
                  }

              if (baseProps.get(attrib.getID().toUpperCase()) != null && baseProps.get(attrib.getID().toUpperCase())!=null ) {
                  String fieldName = baseProps.get(attrib.getID().toUpperCase());
                  if("distinguishedname".equalsIgnoreCase(fieldName)) {
                          fieldName = "dn";
                  }
                    userlist.put(fieldName, currentValue);
                    // With OpenLDAP-style handling, a CN attribute mapped to another field (for
                    // example "user") also builds the DN, so each entry still gets a dn key.
                    if (isOpenOrNovell && "CN".equals(attrib.getID().toUpperCase()) && !"CN".equals(fieldName.toUpperCase())) { // openldap handling
                    	fieldName = "CN";
                    }

                    if (isOpenOrNovell && (fieldName.toUpperCase().equals("CN") || fieldName.toUpperCase().equals("FULLNAME") || fieldName.toUpperCase().equals("OU"))) {
                        splHandlingForOpenOrNovell(fieldName.toUpperCase(), currentValue, baseDN, openLDAPCN, userlist);
                    }
              }
            }
        }
        // Overwrites any value read for the ldapid key with the adapter id.
        userlist.put("ldapid", ldapID);
        // Combined "+" fields are built from variableMap after all of the entry's attributes have
        // been read.
        if(needsSpecialHandling){
            forSplHandling(fieldMap, variableMap);
        }
        // Keyed by the running count, so the TreeMap keeps search order across the page.
        usermap.put(datacount, userlist);
            displayname = null;
            department =  null;
        }
        // Users are created only after the whole page has been read. A failure while reading skips
        // adding for the entire page.
        addUsersInSDP(ldapUserForm,fieldMap);
        return true;
    }
    /**
     * Fills fields that OpenLDAP and eDirectory entries may lack. CN builds the DN from the
     * relative name and the base, for example "cn=Ann" with base "ou=People,dc=ex,dc=com" gives
     * "cn=Ann,ou=People,dc=ex,dc=com". This replaces any DN read earlier. FULLNAME becomes the
     * display name and OU the department only when those are still empty.
     */
    private void splHandlingForOpenOrNovell(String fieldName,String currentValue,String baseDN,String openLDAPCN,TreeMap userlist){
        if (fieldName.equals("CN")) {
            String dn = openLDAPCN.isEmpty() ? baseDN : openLDAPCN + "," + baseDN; // a manager looked up by its DN: the base entry has an empty name
            userlist.put("dn", dn);
        }else if (fieldName.equals("FULLNAME")) {
            if(userlist.get("displayname")==null){
                userlist.put("displayname", currentValue);
            }
        }else if (fieldName.equals("OU")){
            if(userlist.get("department")==null){
                userlist.put("department",currentValue);
            }
        }
    }
    /**
     * For each "+" key, joins the named attributes' values in key order with single spaces and
     * stores the result under the mapped field of the current userlist. For example GIVENNAME
     * "Ann" and SN "Lee" give "Ann Lee". Missing parts are skipped. If none are present, nothing
     * is written and any earlier value stays.
     */
    private void forSplHandling(HashMap fieldMap,HashMap variableMap) throws Exception{
        Iterator fieldIter = fieldMap.keySet().iterator();
        while (fieldIter.hasNext()) {
              String key = (String) fieldIter.next();
              String sdpValue = (String) fieldMap.get(key);
              if(key.indexOf("+")>0){
                  String[] keySet = key.split("\\+");
                  String finalValue = "";
                  for(int l=0; l<keySet.length; l++){
                      String sepKey = keySet[l].trim();
                      String sepVal = (String)variableMap.get(sepKey.toUpperCase());
                      if(sepVal!=null){
                          finalValue=finalValue+sepVal+" ";
                        }
                  }
                  if(!finalValue.trim().equals("")){
                        userlist.put(sdpValue, finalValue.trim());
                        logger.log(java.util.logging.Level.FINE, "Updating : {0} as {1}",
                                                                        new Object[]{sdpValue,finalValue});
                  }
              }
          }
    }
    /**
     * Left-joins AaaPamModule to SDPamConf for LDAPLoginModule. It reports enabled only when a
     * configuration row joined, which is when the result contains the SDPamConf table. Query
     * errors are logged and rethrown.
     */
    public boolean isLDAPAuthenticationEnabled() throws Exception{
        boolean result = false;
        String tableName = "AaaPamModule";
        String tableName1 = "SDPamConf";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
        sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));
        String[] baseColumns={"PAMMODULE_ID"};
        String[] referenceColumns={"PAMMODULE_ID"};
        Join j1= new Join(tableName, tableName1,baseColumns, referenceColumns, Join.LEFT_JOIN);
        sq.addJoin(j1);
        Criteria c =  new Criteria (Column.getColumn("AaaPamModule","NAME"),"LDAPLoginModule",QueryConstants.EQUAL);
        sq.setCriteria(c);
            try{
                DataObject dObject = DataAccessUtil.getInstance().get(sq);
            logger.log (java.util.logging.Level.FINE,"Login Module DataObject : {0}", dObject);
            if(!dObject.isEmpty() && dObject.containsTable("SDPamConf")){
                result = true;
            }
            }catch(Exception e){
            logger.log (java.util.logging.Level.INFO,"Exception while gettting isLDAPAuthentication : {0}",e.getMessage());
            e.printStackTrace();
            throw e;
            }
        logger.log (java.util.logging.Level.INFO,"IsLDAPAuthentication Result : {0}",result);
        return result;
    }



	/**
	 * Reads the static flag, so it reflects an import running on any thread of the process.
	 */
	public boolean isLdapImportInProgress() {
		return isLdapImportInProgress;
	}

	

	/**
	 * Builds the mapping that getFieldDiffForNonEntities uses to compare the old and new adapter
	 * rows, keyed by the new row's LDAP_ID. Only the eight listed columns are compared, so changes
	 * to the domain name, password or import flag produce no diff entries.
	 */
	private static ArrayList<FieldDiff> getDomainControllerHistoryFieldDiffList(DataObject oldDO, DataObject newDO) throws Exception {
		/**
		 * historyMapping(JSONObject) - table mapping
		 * tableFields(JSONArray) - array of fields in the table
		 * identifierJson(JSONObject) - Primary key(s) of the table. Either one field or composite
		 * targetJson(JSONObject) - fields which needs to be compared for audit history
		 * 
		 */
		JSONObject historyMapping = new JSONObject();
		JSONObject identifierJson = new JSONObject();
		identifierJson.put("LDAP_ID",String.valueOf(newDO.getFirstValue("LDAPAdapter", "LDAP_ID")));
		JSONObject targetJson = new JSONObject();
		targetJson.put("DOMAINCONTROLLER","domain_controller");
		targetJson.put("USERNAME","username");
		targetJson.put("BASE_DN","base_dn");
		targetJson.put("SEARCH_FILTER","search_filter");
		targetJson.put("LOGIN_ATTRIBUTE","login_attribute");
		targetJson.put("MAIL_ATTRIBUTE","mail_attribute");
		targetJson.put("DN_ATTRIBUTE","dn_attribute");
		targetJson.put("LDAPSERVER_TYPE","ldapserver_type");
		JSONArray tableFields = new JSONArray();
		JSONObject field = new JSONObject();
		field.put("identifiers", identifierJson);
		field.put("targets", targetJson);
		tableFields.put(field);
		historyMapping.put("LDAPAdapter", tableFields);

		return AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDO, newDO, historyMapping);
		

	}
}
