/*
 * Propagates user lifecycle events (add, update, portal add and removal, deletion) to side
 * systems: the service desk integration bridge, the search index queue, two-factor enrollment,
 * O365, integration key ownership and approval clarifications. Each public method wraps its calls
 * in try blocks that log and swallow exceptions, so callers never see a failure from these hooks
 * even where `throws Exception` is declared. Most bridge and index work runs only when
 * `isServiceDeskBuild()` is true. `logger` is shared static state that is assigned only inside
 * `getInstance`, so the instance should be obtained through that method before any other call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserUtil {
	private static Logger logger;

	/**
	 * Lazily created shared instance; `getInstance` is synchronized so concurrent first calls
	 * create exactly one instance and assign `logger` once.
	 */
	private static UserUtil util=null;
	public static synchronized UserUtil getInstance() throws Exception {
		if(util == null){
            util = new UserUtil();
			logger = Logger.getLogger( UserUtil.class.getName() );
        }
		return util;
	}
	public void deleteUserFromApplication(Long [] userIDs){
		try{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				// The bridge implementation is loaded by class name and instantiated afresh on
				// each call, so no compile-time dependency on it is needed here.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityDelete("user",userIDs);

				// Telephony cleanup runs per id, only after the bulk entity delete has returned
				// without throwing.
				for(Long moduleID : userIDs){
					sdpBridge.handleUserDeleteForTelephony(moduleID);
				}
				// A single JSON object is reused for every id; each put overwrites the previous
				// values before the record is queued.
				JSONObject json = new JSONObject();
				int noOfUsers=userIDs.length;
				for(int i=0;i<noOfUsers;i++){
					Long userId = userIDs[i];
					json.put("primary_key_id", userId);
					json.put("operation", "delete");
					json.put("module", "User");
					LuceneIndexUtil.getInstance().addRecordForIndexing(json);
				}
			}
			// Runs for every build type, but it shares the try block, so any earlier exception
			// skips the O365 deletion.
			O365Util.getInstance().deleteO365User(userIDs);
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while deleting user common data : "+e.getMessage());  
		}
	}

	public void deleteUser(String [] userIDs){
		try {
			MultiLevelApprovalUtil.getInstance().deleteApproverClarifications(userIDs, null);
		} catch(Exception e){
			// Only logged, so a failed clarification cleanup does not interrupt the surrounding
			// user delete.
			logger.log(Level.INFO, "Exception while deleting clarifications in user delete :: {0}",e);
		}
	}

	public void deleteUserFromPortal(String [] userIDs){
		try{
			logger.log(Level.INFO, "deleteUserFromPortal Method invoked for common portal specific delete");
			for(String id : userIDs){
				// Ids arrive as strings; a non-numeric id throws here, and the catch below then
				// skips that id and every id after it.
				Long userId=new Long(id);
				// The false flag distinguishes this portal removal from the full application
				// delete, which passes true in `beforeDeleteUserFromApp`.
				IntegrationKeyUtil.getInstance().changeIntegrationKeyOwnership(Long.valueOf(id), false);
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
					JSONObject json = new JSONObject();
					json.put("primary_key_id", userId);
					json.put("operation", "delete");
					json.put("module", "User");
					LuceneIndexUtil.getInstance().addRecordForIndexing(json);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while deleting portal data : "+e.getMessage());  
		}
	}

	public void addUserToPortal(Long userId,Long helpdeskId){
		try{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userId);
				json.put("operation", "insert");
				json.put("module", "User");
				// Unlike the other index records, this one carries the portal's helpdesk id so the
				// entry can be tied to that portal.
				json.put("helpdesk_id", helpdeskId);
				LuceneIndexUtil.getInstance().addRecordForIndexing(json);
			}
			logger.log(Level.INFO, "addUserToPortal Method invoked when a user is added to portal.");
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while adding portal data : "+e.getMessage());  
		}
	}

	public void addUser(EntityBeanObject newBean,String entityName,Long userID)throws Exception{
		try{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				logger.log(Level.INFO, "addUser Method invoked for user add");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityForIntegration("create",userID,null,newBean);
		
				// Mail-based 2FA enrollment needs all of these: an MSP license, or an SCP license
				// where 2FA applies to this user; the mail authenticator mode switched on; and
				// non-null login name and email, which become the enrollment arguments.
				if((ServiceDeskUtil.isMSPLicense() || (ServiceDeskUtil.isSCPLicense() && MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userID))) && MSPFactory.getMSPDeskUtil().isTFA_SecondFactorModeEnabled("TFA_MAIL_AUTHENTICATOR") && !newBean.isNull("login_name") && !newBean.isNull("email_id")){
					JSONObject tfaArguments = new JSONObject();
					tfaArguments.put("loginName", newBean.getString("login_name"));
					tfaArguments.put("domainName", newBean.get("domain"));
					tfaArguments.put("email_id", newBean.getString("email_id"));
					SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("enrollUser", tfaArguments);
				}
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userID);
				json.put("operation", "insert");
				json.put("module", "User");
				LuceneIndexUtil.getInstance().addRecordForIndexing(json);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while adding user data : "+e.getMessage());  
		}
	}

	/**
	 * Runs three independent try blocks in order: 2FA and index, integration bridge and telephony,
	 * then integration key ownership. A failure in one still lets the later ones run.
	 */
	public void updateUser(EntityBeanObject newBean,EntityBeanObject oldBean,String entityName,Long userID)throws Exception{
		try{
			JSONObject tfaArguments = new JSONObject();			
			tfaArguments.put("loginName", newBean.get("login_name"));
			tfaArguments.put("oldLoginName", oldBean.get("login_name"));
			tfaArguments.put("domainName", newBean.get("domain"));
			tfaArguments.put("oldDomainName", oldBean.get("domain"));
			// The login and domain change is reported to the 2FA layer on every update, before and
			// regardless of the license checks below.
			SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userUpdate", tfaArguments);
			// Enrollment is re-evaluated only when the caller supplied email or login name in this
			// update.
			if((ServiceDeskUtil.isMSPLicense() || (ServiceDeskUtil.isSCPLicense() && MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userID))) && MSPFactory.getMSPDeskUtil().isTFA_SecondFactorModeEnabled("TFA_MAIL_AUTHENTICATOR") && (newBean.isUserGivenField("email_id") || newBean.isUserGivenField("login_name"))){
				// A domain that prints as "null" is looked up as "-"; otherwise the domain
				// object's `name` is used.
				String enrolledFactor = MSPFactory.getMSPDeskUtil().getUserEnrolledSecondFactor((String)newBean.get("login_name"),newBean.get("domain").toString().equals("null")?"-":newBean.getJSONObject("domain").getString("name"));
				boolean isMailEnrolledUser = "TFA_MAIL_AUTHENTICATOR".equals(enrolledFactor);
				boolean canMailEnrollmentProvided = !newBean.isNull("email_id") && !newBean.isNull("login_name");
				// Case: enrolled by mail but email or login is now null. The enrollment is removed
				// only when the email is the missing one; a missing login alone changes nothing.
				if(isMailEnrolledUser && !canMailEnrollmentProvided){
					if(newBean.isNull("email_id")){
						tfaArguments.put("delUserID", newBean.get("id"));
						SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userDelete", tfaArguments);
					}
				}
				else{
					// Enrolls when the user has email and login and either is not enrolled by mail
					// or Google authenticator, or is enrolled by mail but the email changed.
					// Example: an old email of a@x and a new email of b@x for a mail-enrolled user
					// triggers a re-enroll.
					if(!isMailEnrolledUser && canMailEnrollmentProvided && !"TFA_GOOGLE_AUTHENTICATOR".equals(enrolledFactor) ||
								isMailEnrolledUser && canMailEnrollmentProvided && !oldBean.getString("email_id").equals(newBean.getString("email_id")) ){
						tfaArguments.put("email_id", newBean.get("email_id"));
						SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("enrollUser", tfaArguments);
					}
				}
			}
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userID);
				// Updates queue an "insert" record, the same operation used for adds.
				json.put("operation", "insert");
				json.put("module", "User");
				LuceneIndexUtil.getInstance().addRecordForIndexing(json);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while updating user data : "+e.getMessage());  
		}

		try{
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				String action = "update";
				// Only "changes_as_user" is forwarded as the bridge action; any other entity name
				// is sent as "update".
				if(entityName.equals("changes_as_user")) {
					action = entityName;
				}
				logger.log(Level.INFO, "updateUser Method invoked for user update");
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.handleEntityForIntegration(action,userID,oldBean,newBean);
				JSONObject json = new JSONObject();
				json.put("primary_key_id", userID);
				json.put("operation", "insert");
				json.put("module", "User");
				LuceneIndexUtil.getInstance().addRecordForIndexing(json);
				// Deregisters the old SIP extension only on a true-to-false change of
				// `enable_telephony`.
				if(!newBean.getBoolean("enable_telephony") && oldBean.getBoolean("enable_telephony") ){
					sdpBridge.deregisterExtension(oldBean.getString("sip_user"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception while updating user data : "+e.getMessage());  
		}
		try{
			IntegrationKeyUtil.getInstance().changeIntegrationKeyOwnershipForUpdate(userID, oldBean, newBean, entityName);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while changing integration key ownership ::: "+e.getMessage());  
			e.printStackTrace();
		}
	}
	public void beforeDeleteUserFromApp(Long userID){
		try{
			logger.log(Level.INFO, "beforeDeleteUserFromApp Method invoked for before user delete from application");
			// 2FA enrollment is deleted unless the license is SCP and 2FA does not apply to this
			// user.
			if(!ServiceDeskUtil.isSCPLicense() || MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userID)){  
				JSONObject tfaArguments = new JSONObject();
				tfaArguments.put("delUserID", userID);
				SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userDelete", tfaArguments);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "File : UserUtil.java. Exception before deleting user from application : "+e.getMessage());  
		}
		// Kept in a separate try so ownership and contact cleanup still run when the 2FA removal
		// fails.
		try{
			IntegrationKeyUtil.getInstance().changeIntegrationKeyOwnership(userID, true);
			ServiceDeskUtil.getInstance().handleUserDeleteForContactCollection(userID);  
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while changing integration key ownership ::: "+e.getMessage());  
			e.printStackTrace();
		}
	}
}
