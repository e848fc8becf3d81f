package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExportImportUtil
  {
    private static Logger logger;

	/**
	* To get the list of attributes available in Centralserver for a particular CIType
	**/
	private HashMap getCentralAttributes(String ciTypeName)throws Exception
	{
		HashMap map = new HashMap();
		
		
		Long ciTypeIdInCentralServer = CMDBUtil.getInstance().getCITypeId(ciTypeName);
		
		DataObject ciTypeAttributeDOInCentralServer = CMDBUtil.getInstance().getCITypeAttributesDo(ciTypeIdInCentralServer,null);	
		// With no Attributes table, the map is returned empty.
		if(ciTypeAttributeDOInCentralServer.containsTable("Attributes"))
		{
			Iterator attributeRows = ciTypeAttributeDOInCentralServer.getRows("Attributes");
			while(attributeRows.hasNext())
			{
				Row attributeRow = (Row) attributeRows.next();
				String column = (String)attributeRow.get("COLUMNNAME");
				String attribute = (String)attributeRow.get("ATTRIBUTE");
				// A repeated attribute name keeps the last column read.
				map.put(attribute, column);
			}
		}
		return map;
	}

	/**
	* To add extra attribute in central server if any attribute is found in remote server
	* which is not present in central server
	**/
  	private String addMissingRemoteServerAttribute(String ciTypeName,HashMap infoMap)throws Exception
  	{
	   	String toReturn = null;

		Long ciTypeIdInCentralServer = CMDBUtil.getInstance().getCITypeId(ciTypeName);
		String dataType = (String)infoMap.get("datatypeid");
		// A missing description is stored as an empty string.
		String description = infoMap.containsKey("description") ? (String)infoMap.get("description") : "";

		CMDBUtil.getInstance();
		Long attributeId = CMDBUtil.addCIAttribute((String)infoMap.get("attribute"), description, dataType, (String)infoMap.get("typeoffield"), null, ciTypeIdInCentralServer, null, null);
		toReturn = CMDBUtil.getInstance().getAttributeColumnName(attributeId);

		return toReturn;
  	}

	/**
	* To get the tablename of CIType that needs to be used for remote CITypes
	**/
	private String getCentralCITypeTableName(String remoteCIType)throws Exception
	{
		String centralCITypeTableName = null;
		DataObject ciTypesDO = CMDBUtil.getInstance().getAllCITypes();

		Criteria criteria = new Criteria(Column.getColumn("CIType","TYPENAME"),remoteCIType,QueryConstants.EQUAL);
		Row ciTypeRow = ciTypesDO.getRow("CIType",criteria);
		if(ciTypeRow != null)
		{
			centralCITypeTableName = (String)ciTypeRow.get("TABLENAME");
		}

		return centralCITypeTableName;
	}

	public int importUsers(File file,Long cTime,Long siteId,Long regionId) throws Exception{
		System.out.println("Starting importUsers");
		// The time is formatted as year_month_day_hour_minute_second_millis, so 09:05:07.042 ends
		// the folder name with _09_05_07_042.
		String dateTime=DateTime.longdateToString (cTime,"yyyy_MM_dd_HH_mm_ss_SSS");
		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory = exportDir + File.separator + "scandata_" + dateTime;
		int failedImportUsersCount = 0;
		String filePath= null;
		int i=0;
		String userName = null;
		String domainName = null;
		String emailId = null;
		String sysUserName=null;
		Long userId = null;
		boolean canAddUser=true;
		System.currentTimeMillis();
		File[] files = file.listFiles();
		File f=null;
		while(i<files.length)
		{
		f=files[i];
		String newFileName=f.getName();
		// Only files whose name contains "_user_" hold users; all others are skipped.
		if(newFileName.indexOf("_user_")==-1)
		{
			i++;
			continue;
		}

		try
			{
			// The name is taken from the listing of the given folder, but the XML is read from the
			// scandata_ folder for cTime, so both must hold the same file names.
			filePath=directory + File.separator + newFileName;
			DataObject scannedDO = Xml2DoConverter.transform(filePath);
			sysUserName="System";
			Iterator aaaUserRows = null;
			if(scannedDO.containsTable("AaaUser"))
				{
				aaaUserRows = scannedDO.getRows("AaaUser");
				while(aaaUserRows.hasNext())
				{
					try
					{
						  userName = null;
						  domainName = null;
						  emailId = null;

						Row aaaUserRow = (Row)aaaUserRows.next();
						// The built-in user whose FIRST_NAME is "System" is never imported; the
						// finally block still runs on this continue.
						if(sysUserName.equals(aaaUserRow.get("FIRST_NAME"))){
							continue;
							}

							Object user_Id = aaaUserRow.get("USER_ID");
							boolean isUserAlreadyAvailable = false;
							canAddUser=true;
							userId = null;
							Criteria c3 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_Id, QueryConstants.EQUAL);
								Iterator aaaLoginRows = scannedDO.getRows("AaaLogin", c3);
								Row aaaloginRow = null;
								// If several login rows share the USER_ID, the last one is used.
								while(aaaLoginRows.hasNext())
								{
									aaaloginRow = (Row)aaaLoginRows.next();
								}
							if(aaaloginRow != null)
								{
									userName = (String)aaaloginRow.get("NAME");
									domainName = (String)aaaloginRow.get("DOMAINNAME");
								}
									
									Row aaaUserContactInfoRow = null;
									Row aaaContactInfoRow = null;
								Criteria aaaUserConInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), user_Id, QueryConstants.EQUAL);
								Iterator aaaUserConInfoRows = scannedDO.getRows("AaaUserContactInfo", aaaUserConInfoCriteria);
								while(aaaUserConInfoRows.hasNext()){
									aaaUserContactInfoRow = (Row)aaaUserConInfoRows.next();
								}
							if(aaaUserContactInfoRow != null){
									Object contactInfo_Id = aaaUserContactInfoRow.get("CONTACTINFO_ID");
									aaaContactInfoRow = new Row("AaaContactInfo");
									aaaContactInfoRow.set("CONTACTINFO_ID",contactInfo_Id);
								aaaContactInfoRow = scannedDO.findRow(aaaContactInfoRow);
							if(aaaContactInfoRow != null){
								emailId = (String)aaaContactInfoRow.get("EMAILID");
							}
						}
						// An existing user is found by email, login name and domain; a non-null id
						// means the record is updated rather than added.
						userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId,userName,domainName);
								logger.log(Level.INFO,"DEBUG :USERIDDDDDDDDDDDDDD : "+userId);
								RequesterDefForm rdf = new RequesterDefForm();
								if(userId != null){
									boolean isTechnician = UserAdminUtil.getInstance().isTechnician(new Long(userId.longValue()));
									ServiceDeskUtil  serviceDeskUtil=ServiceDeskUtil.getInstance();
									if(serviceDeskUtil.isMSPLicense()){
										if(isTechnician)
										{
											DistributedScanLoggerAction.importLog("Ignoring "+userId+" : Technicians cannot be imported from remote AE");
											canAddUser=false;
										}
										else {
											Object requServicesiteId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
											Object technicianSiteId = MSPFactory.getAccountUtil().getRequesterAccount(userId);
											if(!requServicesiteId.equals(technicianSiteId))
											{            
												DistributedScanLoggerAction.importLog("Failure "+userId+" : Requester doesn't belong to the site used for import");
												failedImportUsersCount++;
												canAddUser=false;
											}
											
										}
									}
									logger.log(Level.INFO,"DEBUG :set isUserAlreadyAvailable as true");
									isUserAlreadyAvailable = true;
									if(isTechnician){
										 rdf = new TechnicianDefForm();
									}
								}
						
						JSONObject userInputData = new JSONObject();
						userInputData.put("name",(String)aaaUserRow.get("FIRST_NAME"));
						// A null or empty description is sent as "-".
						if((aaaUserRow.get("DESCRIPTION") != null) && (!"".equals((String)aaaUserRow.get("DESCRIPTION")))){
							userInputData.put("description",(String)aaaUserRow.get("DESCRIPTION"));
						}else{
							userInputData.put("description", "-");
						}
						if(aaaContactInfoRow != null){
							userInputData.put("email_id",(String)aaaContactInfoRow.get("EMAILID"));
							userInputData.put("phone",(String)aaaContactInfoRow.get("LANDLINE"));
							userInputData.put("mobile",(String)aaaContactInfoRow.get("MOBILE"));
						}
					
						// The department lookup is told whether the user already exists.
						Long userDeptId=getDepartmentId(scannedDO,siteId,user_Id,isUserAlreadyAvailable);
						if(userDeptId != null)
						{
							JSONObject deptJSON = new JSONObject();
							deptJSON.put("id",userDeptId.toString());
							userInputData.put("department",deptJSON);
						}

						Row sduser = scannedDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"), user_Id, QueryConstants.EQUAL));
						if(sduser!= null){
							userInputData.put("employee_id",(String)sduser.get("EMPLOYEEID"));
							userInputData.put("jobtitle",(String)sduser.get("JOBTITLE"));

							userInputData.put("first_name",(String)sduser.get("FIRSTNAME"));
							userInputData.put("middle_name",(String)sduser.get("MIDDLENAME"));
							userInputData.put("last_name",(String) sduser.get("LASTNAME"));

							userInputData.put("sms_mail_id",(String)sduser.get("SMSMAILID"));
						}

							Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_Id, QueryConstants.EQUAL);
								Iterator aaaloginRows = scannedDO.getRows("AaaLogin", c);
							Row aaalogin = null;
								while (aaaloginRows.hasNext())
									{
										aaalogin = (Row)aaaloginRows.next();
									}
						// Users without a login row are sent with no login name, password or
						// domain.
						if(aaalogin != null)
						{
							userInputData.put("login_name",(String)aaalogin.get("NAME"));
							
							
							// The password is reached through AaaLogin, AaaAccount, AaaAccPassword
							// and AaaPassword, and at each step the last matching row is used.
							String userPassword = null;
							String salt = null;
							Criteria accountCri = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), aaalogin.get("LOGIN_ID"), QueryConstants.EQUAL);
							Iterator aaaAccountRows = scannedDO.getRows("AaaAccount", accountCri);
							Row aaaAccount = null;
							while (aaaAccountRows.hasNext())
							{
								aaaAccount = (Row)aaaAccountRows.next();
							}
							if(aaaAccount != null)
							{
								Criteria accountPassCri = new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), aaaAccount.get("ACCOUNT_ID"), QueryConstants.EQUAL);
								Iterator aaaAccPasswordRows = scannedDO.getRows("AaaAccPassword", accountPassCri);
								Row aaaAccPassword = null;
								while (aaaAccPasswordRows.hasNext())
								{
									aaaAccPassword = (Row)aaaAccPasswordRows.next();
								}
								if(aaaAccPassword != null)
								{			
									Criteria passCri = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), aaaAccPassword.get("PASSWORD_ID"), QueryConstants.EQUAL);
									Iterator AaaPasswordRows = scannedDO.getRows("AaaPassword", passCri);
									Row AaaPassword = null;
									while (AaaPasswordRows.hasNext())
									{
										AaaPassword = (Row)AaaPasswordRows.next();
									}
									if(AaaPassword != null)
									{			
										userPassword = (String)AaaPassword.get("PASSWORD");
										salt = (String)AaaPassword.get("SALT");
									}
								}
							}
							// A missing password or salt throws; the inner catch counts the user
							// as failed and logs it.
							if(userPassword == null || salt == null){
								throw new Exception("Password has not been set");
							}
									// The stored password and salt are passed on as they are,
									// marked as remote data.
									userInputData.put("isFrom","REMOTEDATA");
									userInputData.put("password",userPassword);
									userInputData.put("salt",salt);
							
							String domainNameStr = (String)aaalogin.get("DOMAINNAME");
							JSONObject domainJSON = new JSONObject();
							// A domain of null or "-" is sent as JSON null, so the user carries no
							// domain.
							if(domainNameStr != null && (!domainNameStr.equals("-"))){
								Long domainID = CSVAssetUtil.getInstance().getDomainId(domainNameStr,true);
								domainJSON.put("id",domainID);
								domainJSON.put("name",domainNameStr);
								userInputData.put("domain",domainJSON);
								}
								else if( domainNameStr == null || domainNameStr.equals("-")){
									userInputData.put("domain",JSONObject.NULL);
								}
	}
	// The user is looked up again just before the call, and this result alone decides between
	// update and add.
	userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId,userName,domainName);
								logger.log(Level.INFO,"DEBUG : USERID ExportImport : "+userId);

							userInputData.put("dataFrom","RemoteServer");
														logger.log(Level.INFO,"Sample ExportImportUtil - userInputData : ");
                            // The isSchedule flag is set only when no user is bound to the thread,
                            // and the finally block removes it under the same test, so each user
                            // starts without it.
                            if( MDHThreadLocal.getUserId() == null) {
                                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                            }
		    			APIRequest apiRequest;
									if (userId != null){
										logger.log(Level.INFO,"User Already Exists");
										boolean isTechnician=UserAdminUtil.getInstance().isTechnician(new Long(userId.longValue()));
										ServiceDeskUtil  serviceDeskUtil=ServiceDeskUtil.getInstance();
										if(serviceDeskUtil.isMSPLicense()){
											if(isTechnician)
											{
												DistributedScanLoggerAction.importLog("Ignoring "+userId+" : Technicians cannot be imported from remote AE");
												canAddUser=false;
											}
											else {
												Object requServicesiteId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
												Object technicianSiteId = MSPFactory.getAccountUtil().getRequesterAccount(userId);
												if(!requServicesiteId.equals(technicianSiteId))
												{            
													DistributedScanLoggerAction.importLog("Failure "+userId+" : Requester doesn't belong to the site used for import");
													failedImportUsersCount++;
													canAddUser=false;
												}
											}
											// A technician, or a requester whose account differs
											// from the account of siteId, is logged to the system
											// log and skipped under an MSP license.
											if(!canAddUser)
											{
													StringBuffer addBuf = new StringBuffer();
													// Each field that is null or blank shows as "-" in
													// the log text.
													addBuf.append("UserName:"+(rdf.getUserName()!=null && !rdf.getUserName().trim().equals("")?rdf.getUserName():"-")+" ,EmployeeID:"+(rdf.getEmployeeID()!=null && !rdf.getEmployeeID().trim().equals("")?rdf.getEmployeeID():"-")+" ,Title:"+(rdf.getTitle()!=null && !rdf.getTitle().trim().equals("")?rdf.getTitle():"-")+" ,FullName:"+(rdf.getFullName()!=null && !rdf.getFullName().trim().equals("")?rdf.getFullName():"-")+" ,Description:"+(rdf.getCiDescription()!=null && !rdf.getCiDescription().trim().equals("")?rdf.getCiDescription():"-")+" ,Email:"+(rdf.getEmail()!=null && !rdf.getEmail().trim().equals("")?rdf.getEmail():"-")+" ,Phone:"+(rdf.getPhone()!=null && !rdf.getPhone().trim().equals("")?rdf.getPhone():"-")+" ,Mobile:"+(rdf.getMobile()!=null && !rdf.getMobile().trim().equals("")?rdf.getMobile():"-")+" ,DeptId:"+(rdf.getDeptName()!=null && !rdf.getDeptName().trim().equals("")?rdf.getDeptName():"-")+" ,JobTitle:"+(rdf.getJobTitle()!=null && !rdf.getJobTitle().trim().equals("")?rdf.getJobTitle():"-")+" ,FromAD:"+(rdf.getImportFromAD()==null?"false":rdf.getImportFromAD())+" ,UserDomain:"+(rdf.getUserDomain()!=null && !rdf.getUserDomain().trim().equals("")?rdf.getUserDomain():"-")+" ,smsID:"+(rdf.getSmsID()!=null && !rdf.getSmsID().trim().equals("")?rdf.getSmsID():"-")+" ,Ldap_Id:"+(rdf.getLdapId()!=null && !rdf.getLdapId().trim().equals("")?rdf.getLdapId():"-"));
													
													if(isTechnician){
													ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REQUESTERS", addBuf.toString()+" has not been imported as this user is already present as a technician.", "", 1, 1);
													}else{
													ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REQUESTERS", addBuf.toString()+" has not been imported as this user is already present in a different account.", "", 1, 1);
													}
													continue;
											  }
											}
										// The CI type is taken from the CI linked to the existing
										// user and sent with the update.
										Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getCIIDForUser(userId));
										userInputData.put("citype_id",userCITypeId);
										// With MDH set up, the entity is "orguser"; otherwise it
										// is "user".
										if(MDHSettings.getInstance().isMDHSetup()) {
			                   					apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
										}else {
				                   					apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
										}
				                   					if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
													logger.log(Level.INFO,"user Updated Successfully using API while processing Remote Data");
											}									
										else {
													logger.log(Level.INFO,"user Update failed using API while processing Remote Data");																
													// Only the first message of the failed response is
													// logged.
													logger.log(Level.INFO,"Error while updating user :" + ((EntityMessages)apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages"));
													failedImportUsersCount++;
                                    						                DistributedScanLoggerAction.importLog("User : "+ userName + " DomainName : " + domainName + " EmailId : " + emailId);
											}
									  }else{
										if(MDHSettings.getInstance().isMDHSetup()) {
				                   					apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
										}else {
												apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
										}
									if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
										logger.log(Level.INFO,"user Imported Successfully using API while processing Remote Data");
		                    						}									
									else {
											logger.log(Level.INFO,"user Imported failed using API while processing Remote Data");																
											logger.log(Level.INFO,"Error while addding user :" + ((EntityMessages)apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages"));
											failedImportUsersCount++;
											DistributedScanLoggerAction.importLog("User : "+ userName + " DomainName : " + domainName + " EmailId : " + emailId);
										}
									}									
								
					}catch(Exception e){
						failedImportUsersCount++;
						DistributedScanLoggerAction.importLog("User : "+ userName + " DomainName : " + domainName + " EmailId : " + emailId,e);
					}finally {
                        if( MDHThreadLocal.getUserId() == null) {
                            MDHThreadLocal.removeAdditionalInfo("isSchedule");
                        }
					}
				}
			}
	       }
		catch(Exception e)
			{
				// A file that cannot be read or converted ends the whole import here, while a
				// failing user only raises the count in the inner catch and the loop goes on.
				throw e;
			}
		finally
		{
				// Every path through a file, including a rethrow, moves on to the next index here.
				i++;
				
		}
		}

		// The count covers users that failed or were refused, not skipped files or the "System"
		// user.
		return failedImportUsersCount;
		 
}
	/**
	* To get the AuditHistory row of the given workstation from the exported data
	**/
	private Row handleAuditHistoryInfo(Object wsId,DataObject xmlDO,DataObject workstationDO)throws Exception
	{
		Row auditHistoryRow = null;
					
		workstationDO.getFirstRow("Resources");
			
		Criteria criteria = new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"),wsId,QueryConstants.EQUAL);
		auditHistoryRow = xmlDO.getRow("AuditHistory",criteria);
		
		return auditHistoryRow;
	}	

}
