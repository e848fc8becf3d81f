/*
 * Syncs directory organizational units and users from one domain into this application's tables by
 * extending the framework sync implementation. The per-domain initialize resets counters, resolves
 * the domain id and loads the attribute mapping and technician list. The per-object initialize
 * picks the table and a baseDN filter. addRow then handles each entry, either escaping OU names or
 * importing a user and tallying the outcome. handleDeletedObjects moves rows through IS_DELETED
 * states during full syncs. postNativeUpdation writes summary or error log entries, applies the
 * manager links gathered in addRow and clears the schedule flag.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSADSyncImpl;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields hold state shared across calls on one instance, so the per-domain initialize has to
 * run first. For example, addRow calls domainId.toString() for OUs, and postNativeUpdation reads
 * the counters addRow built.
 */
public class SDPADSyncImpl extends ADSADSyncImpl
{

	private static Logger logger = Logger.getLogger(SDPADSyncImpl.class.getName());
	/**
	 * Set by the object-level initialize. A value of "user" counts toward the OU totals, and any
	 * other value starting with "user" counts toward the group totals.
	 */
	private String objectType = null;
	/**
	 * Taken from the domain cache and stays null when the domain is not cached.
	 */
	private Long domainId = null;
	private String tableName;
	private String domainName;
	private boolean isFullSync;
	protected Criteria specificCriteria = null;
	private String baseDN = null;
	/**
	 * Kept from the object-level initialize and later passed to managerFieldUpdate.
	 */
	private ArrayList objectAttrib = new ArrayList();
	private Properties selectedProps = new Properties();
	private Boolean isMDHSetup ;
	/**
	 * Loaded in the domain-level initialize and handed to both processUserData and
	 * managerFieldUpdate.
	 */
	private ArrayList<String> allTechs = new ArrayList<String>();
	private int userFromOUOrGroup = 0;
	
	private int addedUsersCountFromOU = 0;
	private int updatedUsersCountFromOU = 0;
	private int failedUsersCountFromOU = 0;
	private int totalUsersCountFromOU  =0;
	
	private int addedUsersCountFromGroup = 0;
	private int updatedUsersCountFromGroup = 0;
	private int failedUsersCountFromGroup = 0;
	private int totalUsersCountFromGroup  =0;
	/**
	 * Maps the domainName attribute of each failed entry to the sAMAccountNames that failed in it;
	 * it is attached as CSV to failure log entries.
	 */
	private HashMap<String, List<String>> failedUsersMap=new HashMap<String, List<String>>();
	private ArrayList<String> managerDN = new ArrayList<String>();
	private ArrayList<Long> associatedUser = new ArrayList<Long>();
	/**
	 * Filled by addRow and consumed once in postNativeUpdation; LinkedHashMap keeps manager DNs in
	 * first-seen order.
	 */
	private LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();
	
	@Override
	public void addRow(Properties objProp)
	{

		if ("organizationalUnit".equals(objectType)) {
			List<String> domainIdList = new ArrayList<>();
			// Passes the domain id to the framework as a one-element list of its string form,
			// matching the list-valued attribute layout.
			domainIdList.add(domainId.toString());
			objProp.put("domainId", domainIdList);
			ArrayList dnArray = (ArrayList) objProp.get("distinguishedName");
			String dn = (String)dnArray.get(0);
			if(dn != null) {
				// Slashes are escaped with a backslash, so "OU=A/B,DC=x" is stored as
				// "OU=A\/B,DC=x"; the same list object is put back under the key.
				if(dn.contains("/")) {
					dn = dn.replaceAll("/", "\\\\/");
					dnArray.set(0, dn);
					objProp.remove("distinguishedName");
					objProp.put("distinguishedName", dnArray);
				}
				
			}else {
				logger.log(Level.INFO,"Distinguished name is null");
			}
			super.addRow(objProp);

		}else if (objectType.startsWith("user")){
			logger.log(Level.INFO, "AD: Processing User Info:");
			try{
				// The framework row is stored and the total is counted before processUserData
				// runs. If processing throws, the user counts in the total but not as added,
				// updated or failed.
				super.addRow(objProp);
				if ("user".equals(objectType)){   // users from a selected OU, otherwise from a selected group
					userFromOUOrGroup = totalUsersCountFromOU++;
				}else {
					userFromOUOrGroup = totalUsersCountFromGroup++;
				}
				// The result map supplies userStatus, manager_dn and userid, which are read below.
				HashMap result= ADUtil.getInstance().processUserData(objProp,domainId,domainName,selectedProps,allTechs,null);
				String status= (String) result.get("userStatus");
				
 			    if ("added".equals(status)){
 			    	if ("user".equals(objectType)){
 			    		userFromOUOrGroup = addedUsersCountFromOU++;
 			    	}else {
 			    		userFromOUOrGroup = addedUsersCountFromGroup++;
 			    	}
 			        logger.log(Level.FINE, "AD: User added -"+ (String)((List) objProp.get("sAMAccountName")).get(0));
 			    }
 			    else if ("updated".equals(status)){
 			    	if ("user".equals(objectType)){
 			    		userFromOUOrGroup = updatedUsersCountFromOU++;
 			    	}else {
 			    		userFromOUOrGroup = updatedUsersCountFromGroup++;
 			    	}
 			    	logger.log(Level.FINE, "AD: User updated -"+ (String)((List) objProp.get("sAMAccountName")).get(0));
 			    }
                 else if("failed".equals(status)){
                	if ("user".equals(objectType)){
                		userFromOUOrGroup = failedUsersCountFromOU++;
                	}else {
                		userFromOUOrGroup = failedUsersCountFromGroup++;
                	}
                	String str=(String)((List)objProp.get("sAMAccountName")).get(0);
                	// This local shadows the field and uses the domain name carried on the entry
                	// itself as the map key.
                	String domainName = (String) ((List) objProp.get("domainName")).get(0);
                	logger.log(Level.INFO, "AD: User import failed -"+ str);              
                	if(failedUsersMap.containsKey(domainName)){
         	        	failedUsersMap.get(domainName).add(str);
         	        }
         	        else{
         	        	List<String> ls=new ArrayList<String>();
         	        	ls.add(str);
         	        	failedUsersMap.put(domainName,ls);
         	        }
                 }
 			    
 			    String manager_dn = (String) result.get("manager_dn");		
 			    
 			    Long userId =(Long) result.get("userid");
 				// A manager link is recorded only for users that did not fail and have both a
 				// manager DN and a user id.
 				if (!"failed".equals(status)) {
					if ((manager_dn != null) && userId != null) {
						ADUtil.getInstance().setManagerAssociations(managerAssociations, manager_dn, userId);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded) {
		// Counters, failed names and the domain id are per domain and are reset before each domain's sync.
		addedUsersCountFromOU = 0;
		updatedUsersCountFromOU = 0;
		failedUsersCountFromOU = 0;
		totalUsersCountFromOU = 0;
		
		addedUsersCountFromGroup = 0;
		updatedUsersCountFromGroup = 0;
		failedUsersCountFromGroup = 0;
		totalUsersCountFromGroup = 0;
        failedUsersMap.clear();
		managerAssociations.clear();
		// Cleared so the lookup below always re-reads the id for the new domain.
		domainId = null;
		this.domainName = domainName;
		logger.log(Level.INFO, "AD: Domain Initialization:" + domainName);
		try{
			// no logged-in user: the sync runs from the scheduler
			if(ServiceDeskUtil.getInstance().getUserId() == null){
				MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			}
			
			// domain unknown to the cache: disable user sync for it in the framework
			if(domainId == null){
				domainId = ADUtil.getInstance().getDomainIDFromCache(domainName);
					if(domainId == null){
						JSONObject domainJson = ADSDomainHandler.getDomainDetails(domainName);
						Long domainIdInFW = domainJson.getLong("DOMAIN_ID");
						ADSyncUtil.disableSync(domainIdInFW, "user", null);
					}
			}
			
			// The mapping and technician list are loaded only when user objects, either from OUs
			// or from groups, are part of this sync.
			if(objects.contains("user") || objects.contains("user_fromgroup") ){
				try{
					SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
					selectedProps = mapUtil.getSDADMapping(domainName);
					allTechs = new ArrayList<String>();
					isMDHSetup = MDHSettings.getInstance().isMDHSetup(); 
					ArrayList allusers = new ArrayList();
					// Collects the ids of ACTIVE users already tied to this domain; they are the
					// input for building the technician list.
					DataObject alluserObj = DBUtilities.getInstance().getRows("SDUser", new Criteria(new Column("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL).and(new Criteria(new Column("SDUser", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)));
					Iterator itruser = alluserObj.getRows("SDUser");
			
					while (itruser.hasNext()) {
						Row userRow = (Row) itruser.next();
						allusers.add(((Long) userRow.get("USERID")).toString());
					}
					logger.log(Level.FINE, "The allusers list is " + allusers);
					// On an MDH setup the list comes from ADUtil.updateList with the domain;
					// otherwise UserAdminUtil derives it from the ids alone.
					if(isMDHSetup){
						allTechs = ADUtil.getInstance().updateList(allusers, domainName, domainId, false);
					}else{
						allTechs = UserAdminUtil.getInstance().getTechList(allusers);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The parent initialize runs after the local state is ready, and also when the user
			// lookups above fail.
			super.initialize(domainName, objects, isNewlyAdded);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
		logger.log(Level.INFO,"AD: Object Initialization:" + objectType + " baseDN:" + baseDN);
		this.tableName = ADSyncUtil.getTableNameForObjectType(objectType);
		this.isFullSync = isFullSync;
		this.baseDN = baseDN;
		this.objectAttrib = objectAttrib;
		specificCriteria = null;
		// A null or empty baseDN leaves specificCriteria null, so deletion updates cover the whole
		// domain.
		if(baseDN != null && !baseDN.isEmpty()){
			if(this.tableName != null){
				// Limits deletion updates to rows under baseDN.
				specificCriteria = new Criteria(Column.getColumn(this.tableName, "DISTINGUISHED_NAME"), baseDN, QueryConstants.CONTAINS);
			}
		}
		this.objectType=objectType;
		// Only OUs go through the framework initialize; for user types the search string is
		// returned unchanged.
		if ("organizationalUnit".equals(objectType)) {
			return super.initialize(objectType, isFullSync, searchString, objectAttrib, baseDN);	
		}else{
			return searchString;
		}
	}

	/**
	 * Acts only in full syncs. "initial" marks NOT_DELETED rows UNKNOWN, and "error" reverts them.
	 * Any other stage either checks GUIDs under baseDN or marks every remaining UNKNOWN row
	 * DELETED.
	 */
	public void handleDeletedObjects(String stage) throws Exception {
		if ( isFullSync) {
			if (stage.equalsIgnoreCase("initial")){
				updateIsDeleted(tableName, domainId, ADSyncConstants.NOT_DELETED, ADSyncConstants.UNKNOWN, specificCriteria);
			}else if(stage.equalsIgnoreCase("error")) {
				updateIsDeleted(tableName, domainId, ADSyncConstants.UNKNOWN, ADSyncConstants.NOT_DELETED, specificCriteria);
			}else if(baseDN != null && !baseDN.isEmpty()){
				updateIsDeleted();
			}else{
				updateIsDeleted(tableName, domainId, ADSyncConstants.UNKNOWN, ADSyncConstants.DELETED, specificCriteria);
			}
		}
	}

	/**
	 * Builds DOMAINID = domainId AND IS_DELETED = fromStatus, optionally ANDed with
	 * specificCriteria, and sets IS_DELETED to toStatus. A null tableName does nothing, and errors
	 * are logged but not thrown.
	 */
	public static void updateIsDeleted(String tableName, Long domainId, Integer fromStatus, Integer toStatus,
			Criteria specificCriteria) {
		try {
			if (tableName != null) {
				Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAINID"), domainId, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn(tableName, "IS_DELETED"), fromStatus, QueryConstants.EQUAL);
				if(specificCriteria!=null)
				{
				criteria = criteria.and(specificCriteria);
				}
				UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
				updateQuery.setUpdateColumn("IS_DELETED", toStatus);
				updateQuery.setCriteria(criteria);
				CommonUtil.getPersistence().update(updateQuery);
			}
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception in SDPADSyncImpl.updateIsDeleted():"+e);
		}
	}

	/**
	 * With a baseDN, only UNKNOWN rows whose GUIDs the directory reports as deleted under the
	 * UNKNOWN objects' base DNs become DELETED. Other UNKNOWN rows keep their state.
	 */
	private void updateIsDeleted(){
		try{
			List<String> baseDNList = ADSyncUtil.getUnknownObjectsBaseDN(tableName, "DISTINGUISHED_NAME", baseDN);
			if(!baseDNList.isEmpty()){
				List<String> deletedObjGUIDS = ADSyncUtil.getDeletedObjectsGUIDs(domainName, baseDNList);
				if(deletedObjGUIDS != null && !deletedObjGUIDS.isEmpty()){
					// The GUID IN criteria replaces the baseDN criteria here rather than being
					// combined with it.
					Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), deletedObjGUIDS.toArray(), QueryConstants.IN);
					updateIsDeleted(tableName, domainId, ADSyncConstants.UNKNOWN, ADSyncConstants.DELETED, criteria);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"Exception in SDPADSyncImpl:updateIsDeleted:"+e);
		}
	}
	public void postNativeUpdation(Hashtable statusInfo){
		try{
			// statusInfo must carry IS_FULL_SYNC_ATTEMPT. It is unboxed directly, so a missing
			// value throws, and the catch below then handles it.
			Boolean isFullSyncOnDomain = (Boolean)statusInfo.get("IS_FULL_SYNC_ATTEMPT");
			String deltaOrFullSync="Delta sync";
			if(isFullSyncOnDomain){
				deltaOrFullSync = "Full sync";
			}
		if(statusInfo.get("ERROR_MESSAGE")!=null)
		{
			String errorMessage = ADUtil.getInstance().getErrorMessage((String)statusInfo.get("ERROR_MESSAGE"));				
		    // A failed domain sync logs one entry with the translated reason. Only a full sync
		    // also records a "domain-error" notification.
		    Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "AD import failed in domain - "+this.domainName+"\n Failure reason - "+errorMessage+"\n"+deltaOrFullSync, "", 1, 4);
			if(isFullSyncOnDomain){
					ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "domain-error", 0);
				}				
		}else	
		{
			int totalUsersCount =totalUsersCountFromOU + totalUsersCountFromGroup;
			int failed =failedUsersCountFromOU + failedUsersCountFromGroup;
			String invalidGroups="";
			// Invalid group names are looked up only when group-based import is enabled; otherwise
			// the empty string skips the group parts.
			if(ADUtil.getInstance().isImportEnabled(domainId, "GROUP_BASED_IMPORT_ENABLED"))
			{
				invalidGroups=ADUtil.getInstance().getCommaSeparatedSelectedGroups(domainId, true);
			}
			// A summary is written only if some users were processed or some selected groups were
			// not found.
			if((totalUsersCount!=0) || !"".equals(invalidGroups)){
				
				String message="Active Directory import records detail \nDomainName : " +this.domainName  ;
				
			
				if(totalUsersCountFromOU != 0)	{				
					
					message+= "\nUsers from selected OU - Total: "+ totalUsersCountFromOU + " \nAdded: "+addedUsersCountFromOU +" \nUpdated: "+updatedUsersCountFromOU+" \nFailure: "+failedUsersCountFromOU;
				}
				if(totalUsersCountFromGroup!=0)
				{
					message+= "\nUsers from selected Group - Total: "+totalUsersCountFromGroup + "\nAdded: "+addedUsersCountFromGroup +" \nUpdated: "+updatedUsersCountFromGroup+" \nFailure: "+failedUsersCountFromGroup;
				}
				
				if(!"".equals(invalidGroups))
				{
					message+= "\nThe following groups are not present in the Active Directory: "+invalidGroups;
				}
				message+="\n"+deltaOrFullSync;
				Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", message, "", 2, 4);
        				        
				// For example, with OU totals 5 (3 added, 1 updated, 1 failed) and no groups,
				// failed is 1. A delta sync then writes this extra log with count 1 and the CSV,
				// while a full sync uses "user-count-with-failure" with total 5.
				if(failed!=0 && !isFullSyncOnDomain)
				{
						Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "DomainName:"+this.domainName+"\n"+failed+" users got failed during AD import." + "\n" + deltaOrFullSync, "", 2, 4);
						ADUtil.getInstance().updateUserOpNotify(errorid, domainId, "failed-user-count", failed);
						ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap,errorid);
				}
				if(isFullSyncOnDomain)
				{
						// A full sync reports "user-count" only when nothing failed and no invalid
						// groups exist; otherwise it uses the failure variant and attaches the CSV
						// if users failed.
						if(failed == 0 && "".equals(invalidGroups)){
							ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "user-count", totalUsersCount);
						}
						else{
							ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "user-count-with-failure", totalUsersCount);
							if(failed!=0)
							{
								ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap,errorLogId);
							}
						}
				}
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
						// The bridge class is loaded by name at run time and asked to re-update
						// the subscription after the summary.
						AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						sdpBridge.msSubscriptionAction("reupdate");
				}
			  
				}
		}
		// Manager links are applied in both the error and success branches, using the mapping and
		// technician list loaded during domain initialize.
		if (!managerAssociations.isEmpty()) {
			logger.log(Level.INFO, "AD: Manager Processing:");
			ADUtil.getInstance().managerFieldUpdate(managerAssociations, objectAttrib, domainName, domainId, selectedProps, allTechs);
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The schedule flag set in the domain initialize is removed here whether or not the
			// work above threw.
			MDHThreadLocal.removeAdditionalInfo("isSchedule");
		}
	}
}
