package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.JarExtractor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Moves distributed-scan data between servers: the export methods write XML files into a
 * timestamped folder under the exportimport directory, and importDevices extracts such a folder
 * from a zip and loads it back.
 */
public class ExportImportUtil 
{
	private ResourcesUtil persistenceRemote;

	private static Logger logger;

	/**
	 * Writes one file with the VMHOST_VMS_SCAN relationships of every workstation that has a
	 * VMHosts row, together with the resources on both ends of each relationship.
	 */
	public void exportVMRelationships(Long cTime)throws Exception 
	{
		String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm");

		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory = exportDir + File.separator + "scandata_" + dateTime;

		SelectQueryImpl sqImpl =  new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] resourceId = {"RESOURCEID"};
		String[] workstationId = {"WORKSTATIONID"};

		Join systemInfoJoin = new Join("SystemInfo","Resources",workstationId,resourceId,2);
		sqImpl.addJoin(systemInfoJoin);

		Join vmHostsJoin = new Join("SystemInfo","VMHosts",workstationId,workstationId,2);
		sqImpl.addJoin(vmHostsJoin);

		String[] ciId = {"CIID"};
		Join ciRelJoin = new Join("Resources","CIRelationships",ciId,ciId,2);
		sqImpl.addJoin(ciRelJoin);

		sqImpl.addSelectColumn(Column.getColumn("CIRelationships","*"));
		sqImpl.addSelectColumn(Column.getColumn("Resources","*"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo","*"));

		// The first query finds the hosts. The second query fetches the guest side of the same
		// relationships.
		Criteria criteria = new Criteria(Column.getColumn("CIRelationships","RELATIONSHIPTEXT"),"VMHOST_VMS_SCAN",0);
		sqImpl.setCriteria(criteria);
		DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

		if(scanDO.containsTable("Resources")) 
		{
			// The array is sized from the Resources row count and filled in iterator order, so
			// there is one slot per row.
			Long[] ciids = new Long[scanDO.size("Resources")];

			int count = 0;
			Iterator resourceRows = scanDO.getRows("Resources");
			while(resourceRows.hasNext())
			{
				Row resourceRow = (Row)resourceRows.next();
				Long ciid = (Long)resourceRow.get("CIID");
				ciids[count] = ciid;
				count++;
			}

			String[] ciId2 = {"CIID2"};
			SelectQueryImpl sqImpl1 =  new SelectQueryImpl(Table.getTable("CIRelationships"));

			// This joins on CIID2, not CIID, so the Resources rows merged in below are the related
			// machines rather than the hosts.
			ciRelJoin = new Join("CIRelationships","Resources",ciId2,ciId,2);
			sqImpl1.addJoin(ciRelJoin);

			sqImpl1.addSelectColumn(Column.getColumn("CIRelationships","*"));
			sqImpl1.addSelectColumn(Column.getColumn("Resources","*"));

			criteria = new Criteria(Column.getColumn("CIRelationships","CIID"),ciids,8);
			criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships","RELATIONSHIPTEXT"),"VMHOST_VMS_SCAN",0));

			sqImpl1.setCriteria(criteria);
			DataObject vmDO = DataAccessUtil.getInstance().get(sqImpl1);
			scanDO.merge(vmDO);
		}

		// Nothing is written when no host matched, so the file may be absent from an export.
		if(scanDO.containsTable("Resources"))
		{
			scanDO = removeAllUnwantedCharacters(scanDO);
			Do2XmlConverter.transform(scanDO,new FileOutputStream(directory+ File.separator + "scandata_vmrelationships.xml"),"scandata_vmrelationships",false,null,true,"UTF-8");
		}
	}

	/**
	 * Writes the active users in groups of 50, one XML file per group, each with login, account,
	 * password, contact and department rows.
	 */
	public void exportUsers(Long cTime)throws Exception 
	{
		logger.log(Level.INFO,"exportUsers called");

		String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm");

		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory = exportDir + File.separator + "scandata_" + dateTime;

		long currentTime = System.currentTimeMillis();

		DataObject aaaUserDO = ServiceDeskUtil.getInstance().getAllActiveUser(-1l);

		if(aaaUserDO.containsTable("AaaUser")) 
		{
			int totalRowsCount = aaaUserDO.size("AaaUser");

			int totalCount = 0;
			int count = 0;
			// In a final partial batch the unused slots stay null. For example, 120 users give
			// batches of 50, 50 and 20, and the last array has 30 null slots.
			Long[] wsIdArray = new Long[50];
			Iterator aaaUserRows = aaaUserDO.getRows("AaaUser");

			while(aaaUserRows.hasNext()) 
			{
				Row aaaUserRow = (Row)aaaUserRows.next();
				Long aaaUserId = (Long)aaaUserRow.get("USER_ID");
				if(count < 50) 
				{
					wsIdArray[count] = aaaUserId;
				}
				count++;

				totalCount++;

				// users are exported in batches of 50; the last batch may be smaller
				if(count == 50 || totalCount == totalRowsCount) 
				{
					SelectQueryImpl sqImpl =  new SelectQueryImpl(Table.getTable("AaaUser"));

					String[] user_Id = {"USER_ID"};
					Join aaaUserJoin = new Join("AaaUser","AaaUserStatus",user_Id,user_Id,1);
					sqImpl.addJoin(aaaUserJoin);

					String[] userId = {"USERID"};
					Join sdUserJoin = new Join("AaaUser","SDUser",user_Id,userId,1);
					sqImpl.addJoin(sdUserJoin);

					Join aaaUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, 1);
					sqImpl.addJoin(aaaUserContactInfoJoin);

					String[] contactInfo_Id = {"CONTACTINFO_ID"};
					Join aaaContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo",contactInfo_Id , contactInfo_Id, 1);
					sqImpl.addJoin(aaaContactInfoJoin);

					Join userDeptJoin = new Join("SDUser","UserDepartment",userId,userId,1);
					sqImpl.addJoin(userDeptJoin);

					String[] deptId = {"DEPTID"};
					Join deptDefJoin = new Join("UserDepartment","DepartmentDefinition",deptId,deptId,1);
					sqImpl.addJoin(deptDefJoin);

					Join aaaLoginJoin = new Join("AaaUser","AaaLogin",user_Id,user_Id,1);
					sqImpl.addJoin(aaaLoginJoin);

					String[] login_Id = {"LOGIN_ID"};
					Join aaaAccountJoin = new Join("AaaLogin","AaaAccount",login_Id,login_Id,1);
					sqImpl.addJoin(aaaAccountJoin);

					String[] account_Id = {"ACCOUNT_ID"};
					Join aaaAccountStatusJoin = new Join("AaaAccount","AaaAccountStatus",account_Id,account_Id,1);
					sqImpl.addJoin(aaaAccountStatusJoin);

					Join aaaAccPasswordJoin = new Join("AaaAccount","AaaAccPassword",account_Id,account_Id,1);
					sqImpl.addJoin(aaaAccPasswordJoin);

					String[] passwordId = {"PASSWORD_ID"};
					Join aaaPasswordJoin = new Join("AaaAccPassword","AaaPassword",passwordId,passwordId,1);
					sqImpl.addJoin(aaaPasswordJoin);

					String[] password_Id = {"PASSWORD_ID"};
					Join aaaPasswordStatusJoin = new Join("AaaPassword","AaaPasswordStatus",password_Id,password_Id,1);
					sqImpl.addJoin(aaaPasswordStatusJoin);

					sqImpl.addSelectColumn(Column.getColumn("AaaUser","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaUserStatus","*"));
					sqImpl.addSelectColumn(Column.getColumn("SDUser","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
					sqImpl.addSelectColumn(Column.getColumn("UserDepartment","*"));
					sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaLogin","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaAccount","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaPassword","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaAccPassword","*"));
					sqImpl.addSelectColumn(Column.getColumn("AaaPasswordStatus","*"));

					Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"),wsIdArray,8);
					sqImpl.setCriteria(criteria);

					DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

					if(!scanDO.isEmpty()) 
					{
						scanDO = removeAllUnwantedCharacters(scanDO);
						// Each file is named after the last user id in its batch, so the ids of
						// the 50th, 100th and 120th users name the three files in the example
						// above.
						Do2XmlConverter.transform(scanDO,new FileOutputStream(directory+ File.separator + "scandata_user_" +aaaUserId+".xml"),"scandata_user_"+aaaUserId,false,null,true,"UTF-8");
					}

					count = 0;// reset for the next batch
					wsIdArray = new Long[50];
				}
			}
		}
		logger.log(Level.INFO,"Time taken to export users "+(System.currentTimeMillis()-currentTime));
	}
	/**
	 * Convenience overload with no request, so resource strings come from the bundle lookup for a
	 * null request.
	 */
	public String importDevices(String zipFile,String site) throws Exception 
	{
		return importDevices(zipFile, site, null);
	}

	public String importDevices(String zipFile,String site, HttpServletRequest request) throws Exception 
	{
		System.out.println("Starting import devices");

		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		DistributedScanLoggerAction.importLog("************Import Devices Started On : "+ dateFormat.format(new Date())+" with zipped file name : "+new File(zipFile).getName()+" ************");

		long currentTime = System.currentTimeMillis();

		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import started.", "", 2, 4);

		// Millisecond precision keeps concurrent imports in separate folders. importDomains
		// rebuilds this same path from currentTime with the same pattern, so the two formats must
		// stay identical.
		String dateTime = DateTime.longdateToString(currentTime,"yyyy_MM_dd_HH_mm_ss_SSS");

		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";

		if(!new File(exportDir).exists()) 
		{
			new File(exportDir).mkdir();
		}

		String directory = exportDir + File.separator + "scandata_" + dateTime;

		File file = new File(directory);

		File homePath = new File(SDDataManager.getInstance().getRootDir());
		String root = homePath.getCanonicalPath() + File.separator;


		String zipDirectory = zipFile;
		File zipFileDir = new File(zipDirectory);
		String zipCanonicalDestinationDirPath = zipFileDir.getCanonicalPath();
		// The zip itself must sit under <root>bin/exportimport/ or <root>remotedata/. Canonical
		// paths resolve any ".." or links before the prefix test.
		String zipCanonicalDestinationDirPath1 = root + "bin" + File.separator + "exportimport" + File.separator;
		String zipCanonicalDestinationDirPath2 = root + "remotedata" + File.separator;


		if(!zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath1) && !zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath2))
		{
			throw new Exception("Entry is outside of the target directory for export ZIP");
		}								
		ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new FileInputStream(zipFile));
		// Every entry is checked before anything is extracted, so one entry resolving outside the
		// folder aborts the whole import with nothing written. getCanonicalPath works even though
		// the folder does not exist yet.
		for (ZSecZipEntry ze = zis.getNextEntry(); ze != null; ze =  zis.getNextEntry()) 
		{
			String canonicalDestinationDirPath = file.getCanonicalPath();
			String fileName = ze.getName();
			fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(directory, fileName);

			File newFile = new File(directory + File.separator + fileName);
			String canonicalDestinationFile = newFile.getCanonicalPath();

			// The trailing separator stops a sibling such as scandata_x2 from passing as a child
			// of scandata_x.
			if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator))
			{
				throw new Exception("Entry is outside of the target dir: " + ze.getName());
			}
		}

		file.mkdir();
		JarExtractor.extract(new File(zipFile),new File(directory));

		String buildNumberInZipFile = getBuildNumber(currentTime);
		System.out.println("buildNumberInZipFile " +buildNumberInZipFile);
		// Any result other than 0 means the zip's build is below or above the range this server
		// accepts, and the import stops before any data is loaded.
		int isBuildCompatible = checkBuildCompatabilityForImport(buildNumberInZipFile);

		if(isBuildCompatible !=0 )
		{
			String exceptionMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImport.centralData.exceptionMessage");
			throw new Exception(exceptionMessage);
		}

		Long siteId = null;
		Long regionId = null;

		// A null site or "-1" means no site was chosen, which leaves siteId and regionId null.
		if ((site != null) && (site != "-1") && (!site.equals("-1")))
		{
			siteId = new Long(site);

			Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
			DataObject siteDefDO = persistenceRemote.get("SiteDefinition", c);

			if (siteDefDO.containsTable("SiteDefinition")) 
			{
				Row siteDefRow = siteDefDO.getFirstRow("SiteDefinition");
				regionId = (Long)siteDefRow.get("REGIONID");
			}
		}

		Long siteIdInZipFile = importDomains(file, currentTime, siteId, regionId);

		// A site chosen by the caller wins. The site named inside the zip is used only when none
		// was chosen.
		if ((siteId == null) && (siteIdInZipFile != null)) 
		{
			siteId = siteIdInZipFile;
		}

		String failedDeviceMessage ="";
		Hashtable failedCountHT= new Hashtable();

		// The loaders run in this fixed order. Each returns how many records it could not import,
		// and those counts feed the summary message.
		try 
		{
			CommonAssetUtil.getInstance().addRunningScanDetail("remotescan", new Date().toLocaleString());

			int failedPTCount = importITAssetProductTypes(currentTime);
			int failedWSCount = importWorkstations(file, currentTime,siteId, regionId);
			int failedNDCount = importNetworkDevices(file, currentTime,siteId, regionId);
			int failedUsersCount = importUsers(file, currentTime,siteId, regionId);
			int failedVMRelCount = importVMRelationships(file, currentTime, siteId, regionId);

			failedCountHT.put("failedPTCount", new Integer(failedPTCount));
			failedCountHT.put("failedWSCount", new Integer(failedWSCount));
			failedCountHT.put("failedNDCount", new Integer(failedNDCount));
			failedCountHT.put("failedUsersCount", new Integer(failedUsersCount));
			failedCountHT.put("failedVMRelCount", new Integer(failedVMRelCount));

			failedDeviceMessage = getImportDeviceFailedMessage(request, failedCountHT);
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,"Exeception while Scan remote :" +e);
			throw e;
		}finally
		{
			recursiveDelete(new File(directory));		
			CommonAssetUtil.getInstance().removeRunningScanDetail("remotescan");
		}

		System.out.println("Time taken to import devices "+(System.currentTimeMillis()-currentTime));

		DistributedScanLoggerAction.importLog("*****Import Devices Ends : "+ dateFormat.format(new Date())+" with zipped file name : "+new File(zipFile).getName()+" *****");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import completed.", "", 2, 4);
		return failedDeviceMessage;
	}

	/**
	 * Children are deleted before their directory because File.delete does not remove a non-empty
	 * directory.
	 */
	private void recursiveDelete(File file)
	{
		if (!file.exists())
			return;

		if (file.isDirectory()) 
		{
			for (File f : file.listFiles()) 
			{
				recursiveDelete(f);
			}
		}
		file.delete();
	}

	/**
	 * Builds a comma-separated summary such as "3 <workstations>, 2 <users>" from counts
	 * 0,3,0,2,0, skipping zero counts. It returns "" when every count is 0. All five keys must be
	 * present, since each is unboxed.
	 */
	public String getImportDeviceFailedMessage(HttpServletRequest request, Hashtable failedCountHT) throws Exception 
	{
		SDResourceBundle bnd = new SDResourceBundle(request);

		int failedImportProductTypesCount = ((Integer)failedCountHT.get("failedPTCount")).intValue();
		int failedImportWorkstationsCount = ((Integer)failedCountHT.get("failedWSCount")).intValue();
		int failedImportNetworkDevicesCount = ((Integer)failedCountHT.get("failedNDCount")).intValue();
		int failedImportUsersCount = ((Integer)failedCountHT.get("failedUsersCount")).intValue();
		int failedImportVMRelationshipsCount = ((Integer)failedCountHT.get("failedVMRelCount")).intValue();

		String failedDeviceMessage ="";

		if(failedImportProductTypesCount!=0) 
		{
			failedDeviceMessage = failedImportProductTypesCount+" "+ bnd.getString("ae.scan.ditrbutedScan.productTypes");
		}

		if(failedImportWorkstationsCount!=0) 
		{
			if(!"".equals(failedDeviceMessage)) 
			{
				failedDeviceMessage = failedDeviceMessage+", "+ failedImportWorkstationsCount+" "+bnd.getString("sdp.inventory.scan.heading.ws");
			}else
			{
				failedDeviceMessage = failedDeviceMessage+ failedImportWorkstationsCount+" "+bnd.getString("sdp.inventory.scan.heading.ws");
			}
		}

		if(failedImportNetworkDevicesCount!=0) 
		{
			if(!"".equals(failedDeviceMessage)) 
			{
				failedDeviceMessage = failedDeviceMessage+", "+failedImportNetworkDevicesCount+" "+bnd.getString("ae.scan.ditrbutedScan.networkDevices");
			}else
			{
				failedDeviceMessage = failedDeviceMessage+failedImportNetworkDevicesCount+" "+ bnd.getString("ae.scan.ditrbutedScan.networkDevices");
			}
		}

		if(failedImportUsersCount!=0) 
		{
			if(!"".equals(failedDeviceMessage)) 
			{
				failedDeviceMessage = failedDeviceMessage+", "+failedImportUsersCount+" "+bnd.getString("ae.scan.ditrbutedScan.users");
			}else 
			{
				failedDeviceMessage = failedDeviceMessage+ failedImportUsersCount+" "+ bnd.getString("ae.scan.ditrbutedScan.users");
			}
		}

		if(failedImportVMRelationshipsCount!=0) 
		{
			if(!"".equals(failedDeviceMessage)) 
			{
				failedDeviceMessage = failedDeviceMessage+", "+failedImportVMRelationshipsCount+" "+bnd.getString("ae.scan.ditrbutedScan.VMWares");
			}else 
			{
				failedDeviceMessage = failedDeviceMessage+ failedImportVMRelationshipsCount+" "+ bnd.getString("ae.scan.ditrbutedScan.VMWares");
			}
		}
		return failedDeviceMessage;
	}

	/**
	 * Returns -1 when the zip build is older than the accepted range, 1 when newer, and 0 when
	 * inside. PARAMVALUE holds either one build or "low-high". For example, with "9000-9100", 9050
	 * gives 0, 8999 gives -1 and 9101 gives 1. With a single value, only that exact build gives 0.
	 */
	public int checkBuildCompatabilityForImport(String buildNumberInZipFile) throws Exception 
	{
		// The build number must parse as an int, otherwise NumberFormatException is thrown here.
		int buildNoInZipFile = new Integer(buildNumberInZipFile).intValue();
		Criteria criteria =new Criteria(new Column("GlobalConfig", "CATEGORY"), "DISTRIBUTEDASSETSCANINFO", 0);

		DataObject buildNodObj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);

		String csbuildNumberOfCentralServer = null;

		if(buildNodObj.containsTable("GlobalConfig")) 
		{
			Row row1 =buildNodObj.getFirstRow("GlobalConfig");
			csbuildNumberOfCentralServer = row1.get("PARAMVALUE").toString();
		}
		Integer lowerLimit = null;
		Integer upperLimit = null;

		if(csbuildNumberOfCentralServer!=null && csbuildNumberOfCentralServer.contains("-")) 
		{
			String csLimits[] = csbuildNumberOfCentralServer.split("-");

			lowerLimit = new Integer(csLimits[0]);
			upperLimit= new Integer(csLimits[1]);
		}
		else if(csbuildNumberOfCentralServer!=null ) 
		{
			lowerLimit = new Integer(csbuildNumberOfCentralServer);
			upperLimit = new Integer(csbuildNumberOfCentralServer);
		}

		logger.log(Level.INFO,"build no from zip : {0} ,lowerLimit is {1} upperLimit is {2} ",new Object[]{buildNoInZipFile, lowerLimit, upperLimit});

		// The limits are unboxed here, so a DISTRIBUTEDASSETSCANINFO row must exist in
		// GlobalConfig.
		if(buildNoInZipFile < lowerLimit) 
		{
			return -1;
		}
		if(buildNoInZipFile > upperLimit) 
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Loads scandata_domainInfo.xml from the extracted folder when present. Returns the
	 * organisation matching the SITENAME recorded in the file, or the incoming siteId when the
	 * file, the setting or the match is absent.
	 */
	public Long importDomains(File file, Long cTime,Long siteId, Long regionId) throws Exception 
	{
		System.out.println("Starting importDomains");

		String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm_ss_SSS");

		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory = exportDir + File.separator + "scandata_" + dateTime;

		long currentTime = System.currentTimeMillis();

		String domainInfoFilePath = directory+ File.separator + "scandata_domainInfo.xml";

		File domainFile = new File(domainInfoFilePath);

		if(domainFile.exists())
		{
			DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath);

			if(domainDO.containsTable("CentralServerSettings")) 
			{
				Row serverConfigRow = domainDO.getFirstRow("CentralServerSettings");

				String site = (String)serverConfigRow.get("SITENAME");

				if(site != null) 
				{
					// The site is matched by organisation NAME, so renaming a site on this server
					// breaks the match.
					Criteria c = new Criteria(new Column("SDOrganization", "NAME"), site, 0);
					DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization", c);

					if(siteDO.containsTable("SDOrganization")) 
					{
						siteId = (Long)siteDO.getFirstValue("SDOrganization", "ORG_ID");
					}
				}
			}

			if(domainDO.containsTable("DomainInfo")) 
			{
				ServiceDeskUtil.getInstance();

				// Under an MSP license, domain info is stored against the account that owns the
				// site rather than against the site id.
				if(ServiceDeskUtil.isMSPLicense())
				{
					addDomainInfo(domainDO,MSPFactory.getAccountUtil().getAccountForSite(siteId));
				}
				else
				{
					addDomainInfo(domainDO,siteId);
				}
			}
		}
		return siteId;
	}
}
