package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.asset.discovery.NetworkEntitiesAuditUtil;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.JarCompressor;
import com.adventnet.tools.update.installer.JarExtractor;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exports workstation scan data to XML files, grouping workstations into batches
 * and merging related asset tables into one data object per batch.
 *
 * Moves distributed-scan data between servers: the export methods write XML files into a
 * timestamped folder under the exportimport directory, and importDevices extracts such a folder
 * from a zip and loads it back.
 *
 * Imports scan data exported by remote servers. The data is read from a scandata directory named
 * after the export time.
 *
 * Pushes exported zip data from a remote server to the central server over HTTP or HTTPS. It
 * records each push outcome in RemoteDataInfo and retries once after importing trust when
 * certificate path building fails.
 */
public class ExportImportUtil
{
    private DBUtilities dbUtils;
    private static ExportImportUtil util = null;
    private ResourcesUtil persistenceRemote = null;
    private String baseTable = "SystemInfo";
    private String idColumn = "WORKSTATIONID";
    private static Logger logger = null;
    
    private ExportImportUtil() throws Exception
    {
        logger = Logger.getLogger(ExportImportUtil.class.getName());
        init();
    }
    
    private void init() throws Exception
    {
        persistenceRemote = ResourcesUtil.getInstance();
        dbUtils = DBUtilities.getInstance();

    }
    
    /**
     * Lazy singleton; if the constructor throws, util stays null and the next call tries again.
     */
    public static synchronized ExportImportUtil getInstance() throws Exception
    {
        if(util == null)
        {
            util = new ExportImportUtil();
        }
        return util;
    }
    
    public String exportDevices() throws Exception
    {
        long currentTime = System.currentTimeMillis();
        // The folder name has minute resolution, so two exports started in the same minute share
        // one folder and one zip name.
        String dateTime  = DateTime.longdateToString(currentTime,"yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        // mkdir, not mkdirs, so the root directory must already exist; a failed create is not
        // reported here.
        if(!new File(exportDir).exists()) {
            new File(exportDir).mkdir();
        }
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);
        file.mkdir();
        copyFile(directory + File.separator + "buildInfo.xml", SDDataManager.getInstance().getRootDir()+"conf" + File.separator + "buildInfo.xml");
        
        // Each export call rebuilds this same folder path from currentTime, so the folder must
        // exist before these calls and all of them must get the same value.
        exportITAssetProductTypes(currentTime);
        this.exportWorkstations(currentTime);
        this.exportNetworkDevices(currentTime);
        this.exportUsers(currentTime);
        this.exportVMRelationships(currentTime);
        
        InetAddress ipAddress = InetAddress.getLocalHost();
        
        String nodeName = ipAddress.getCanonicalHostName();
        // A fully qualified canonical host name can end in a dot; without stripping it, the zip
        // would be named like "scandata_..._host..zip".
        if (nodeName.endsWith("."))
        {
        	
            nodeName = nodeName.substring(0, nodeName.length()-1);
            
        }
        // The host name comes from name resolution and becomes part of a file path, so it passes
        // through removeDirectoryTraversalChars before use.
        String zipFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars("scandata_" + dateTime + "_" + nodeName) + ".zip";
        // Runs only after every export has written its XML, because the zip holds whatever is in
        // the folder at this point.
        JarCompressor.compress(new File(directory),new File(exportDir + File.separator + zipFileName));
        
        logger.log(Level.INFO,"Time taken to export devices "+(System.currentTimeMillis()-currentTime));
        // Only the file name is returned; the zip itself sits in the exportimport folder.
        return zipFileName;
    }
    
    private void exportITAssetProductTypes(Long cTime) throws Exception
    {
        String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        String[] resourceTypeId={"RESOURCETYPEID"};
        Join resourceTypeJoin= new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceTypeJoin);
        String[] resourceCategoryId={"RESOURCECATEGORYID"};
        Join resourceCategoryJoin= new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceCategoryJoin);
        String[] componentTypeId={"COMPONENTTYPEID"};
        Join internalComponentTypeJoin= new Join("ComponentType", "InternalComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(internalComponentTypeJoin);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        // Only component types whose resource type is Asset and whose category is IT are written.
        Criteria criteria = new Criteria(new Column("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL));
        sqImpl.setCriteria(criteria);
        DataObject componentTypeDO = DataAccessUtil.getInstance().get(sqImpl);
        componentTypeDO = removeAllUnwantedCharacters(componentTypeDO);
        Do2XmlConverter.transform(componentTypeDO, new FileOutputStream(directory + File.separator + "ProductTypes.xml"), "scandata", false, null, true, "UTF-8");        
    }
    /**
     * Exports all network devices
     * @param cTime to create parent folder name for scanned network devices
     * @throws Exception
     */
    public void exportNetworkDevices(Long cTime) throws Exception
    {
        long currentTime = System.currentTimeMillis();
        String dateTime  = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        
        DataObject ciTypesDO = null;
        DataObject productTypeSnmpMappingDO = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
        String [] map_To = {"MAPTO"};
        String [] componentTypeId = {"COMPONENTTYPEID"};
        Join ciTypeJoin = new Join("CIType","ComponentType",map_To,componentTypeId,Join.LEFT_JOIN);
        sqImpl.addJoin(ciTypeJoin);
        String [] resourceTypeId = {"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
        sqImpl.addJoin(resourceTypeJoin);
        String [] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join resourceCategoryJoin = new Join("ComponentType","ResourceCategory", resourceCategoryId,resourceCategoryId,Join.LEFT_JOIN);
        sqImpl.addJoin(resourceCategoryJoin);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),"IT",QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),"Workstation",QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),"Server",QueryConstants.NOT_EQUAL));
        sqImpl.setCriteria(criteria);
        ciTypesDO = DataAccessUtil.getInstance().get(sqImpl);
        // Reads every mapping row once; each CI type then filters these rows in memory instead of
        // querying again.
        productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping",(Criteria)null);
        if(ciTypesDO.containsTable("CIType"))
        {
        	Iterator ciTypeRows = ciTypesDO.getRows("CIType");
        	while(ciTypeRows.hasNext())
        	{
        		// A fresh list for each CI type, so SNMP tables from one type are not joined for
        		// the next.
        		List<String> tableNames = new ArrayList<>();
        		Row ciTypeRow = (Row)ciTypeRows.next();
        		String baseTableName = (String)ciTypeRow.get("TABLENAME");
        		String ciType = (String)ciTypeRow.get("TYPENAME");
        		// The base table goes first; the mapping tables follow and are joined on CIID in
        		// the same way.
        		tableNames.add(baseTableName);
        		Long ciTypeId = (Long)ciTypeRow.get("TYPEID");
        	    Long mapTo = (Long)ciTypeRow.get("MAPTO");
        	    if(mapTo != null)
        	    {
        	    	Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"),mapTo,QueryConstants.EQUAL);
        	    	Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping",snmpMappingCriteria);
        	    	while(snmpMappingRows.hasNext())
        	    	{
        	    		Row snmpMappingRow = (Row)snmpMappingRows.next();
        	    		String tableName = (String)snmpMappingRow.get("TABLENAME");
        	    		tableNames.add(tableName);
        	    	}
        	    }
        	    exportEachNetworkDevices(tableNames,baseTableName,ciTypeId,mapTo,cTime,ciType);
        	}
    	}
    }
    private void exportEachNetworkDevices(List tableNames,String baseTableName,Long ciTypeId,Long componentTypeId,Long cTime,String ciType) throws Exception{
    	logger.log(Level.INFO,"ciType "+ciType);
    	String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        
        DataObject networkDeviceDO = DataAccessUtil.getInstance().get(baseTableName,(Criteria)null);
        if(networkDeviceDO.containsTable(baseTableName))
        {
        	// Used to flush the last, partial batch; 60 rows give batches of 25, 25 and 10.
        	int totalRowsCount = networkDeviceDO.size(baseTableName);
        	int totalCount = 0;
        	int count = 0;
        	// Holds one batch of CIIDs; in a final partial batch the slots past the last device
        	// stay null.
        	Long wsIdArray[] = new Long[25];
        	Iterator routerRows = networkDeviceDO.getRows(baseTableName);
        	while(routerRows.hasNext())
        	{
        		Row routerRow = (Row)routerRows.next();
        		Long routerciId = (Long)routerRow.get("CIID");
        		// count goes back to 0 at every flush, so this index always stays below the array
        		// size.
        		if(count < 25)
        		{
        			wsIdArray[count]=routerciId;
        		}
        		count++;
        		totalCount++;
        		
        		// export in batches of 25 devices, plus the remaining ones at the end
        		if(count == 25 || totalCount == totalRowsCount)
        		{
        			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CI"));
        			String [] ciId = {"CIID"};
        			Join resourceJoin = new Join("CI","Resources",ciId,ciId,Join.LEFT_JOIN);
        			sqImpl.addJoin(resourceJoin);
        			String [] ci_TypeId = {"CITYPEID"};
        			String [] typeId = {"TYPEID"};
        			Join ciTypeJoin = new Join("CI","CIType",ci_TypeId,typeId,Join.LEFT_JOIN);
        			sqImpl.addJoin(ciTypeJoin);
        			String [] componentId = {"COMPONENTID"};
        			Join compDefJoin = new Join("Resources","ComponentDefinition",componentId,componentId,Join.LEFT_JOIN);
        			sqImpl.addJoin(compDefJoin);
        			String [] workstationId = {"WORKSTATIONID"};
        			String [] resourceId = {"RESOURCEID"};
        			// NetworkInfo is keyed by WORKSTATIONID, which matches the RESOURCEID of
        			// Resources.
        			Join networkInfoJoin = new Join("Resources","NetworkInfo",resourceId,workstationId,Join.LEFT_JOIN);
        			sqImpl.addJoin(networkInfoJoin);
        			String [] component_TypeId = {"COMPONENTTYPEID"};
        			Join compTypeJoin = new Join("ComponentDefinition","ComponentType",component_TypeId,component_TypeId,Join.LEFT_JOIN);
        			sqImpl.addJoin(compTypeJoin);
        			sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        			// Each table in the list is joined to CI on CIID, so every device row carries
        			// its SNMP detail columns.
        			if(tableNames.size() > 0)
        			{
        				for(int i = 0; i < tableNames.size(); i++)
        				{
        					String tableName = (String)tableNames.get(i);
        					Join snmpCIJoin = new Join("CI",tableName,ciId,ciId,Join.LEFT_JOIN);
            				sqImpl.addJoin(snmpCIJoin);
            				sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        				}
        			}
        			// Joined from CIType back with TYPEID to CITYPEID, pulling the attribute
        			// definitions for the type.
        			Join ciTypeAttributeJoin = new Join("CIType","CITypeAttribute",typeId,ci_TypeId,Join.LEFT_JOIN);
        			sqImpl.addJoin(ciTypeAttributeJoin);
        			String [] attributeId = {"ATTRIBUTEID"};
        			Join attributeJoin = new Join("CITypeAttribute","Attributes",attributeId,attributeId,Join.LEFT_JOIN);
        			sqImpl.addJoin(attributeJoin);
        			sqImpl.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("Attributes", "*"));
        			// Restricts the fetch to the CIIDs of the current batch only.
        			Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"),wsIdArray,QueryConstants.IN);
        			sqImpl.setCriteria(criteria);
        			logger.log(Level.INFO,"SelectQuery for fetching networkdevices "+RelationalAPI.getInstance().getModifiedQuery(sqImpl));
        			DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
        			scanDO = removeAllUnwantedCharacters(scanDO);
        			// ciType is reassigned here and keeps the underscored value for later batches;
        			// it only feeds the log lines, not the file name.
        			if(ciType.indexOf(" ")!= -1) {
        				ciType = ciType.replace(" ", "_");
        			}
        			logger.log(Level.INFO,"ciType "+ciType);
        			logger.log(Level.INFO,"directory "+directory+File.separator+"scandata_"+ciTypeId+"_"+routerciId+".xml");
        			logger.log(Level.INFO,"element name "+"scandata_"+ciType+"_"+routerciId);
        			scanDO = removeAllUnwantedCharacters(scanDO);
        			// The file name uses ciTypeId and the last CIID of the batch, so each batch
        			// gets its own file; for type 7 with ids 101 to 125 it is
        			// scandata_networkdevices_7_125.xml.
        			Do2XmlConverter.transform(scanDO, new FileOutputStream(directory+File.separator+"scandata_networkdevices_"+ciTypeId+"_"+routerciId+".xml"), "scandata", true, null, true, "UTF-8");
        			// The counter and the array are reset after every flush so the next batch
        			// starts empty.
        			count = 0;
        			wsIdArray = new Long[25];
        		}
        	}
        }
    }


	//Exports the domain info (domains, OUs, central server settings) and then the workstations in batches of 25
	public void exportWorkstations(Long cTime) throws Exception{
		System.out.println("exportWorkstations called");
		// This start time is only for the elapsed-time message at the end. The cTime argument only
		// names the output directory.
		long currentTime = System.currentTimeMillis();
		String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
		String exportDir = SDDataManager.getInstance().getRootDir()+"exportimport";
		// The directory name holds the export time down to the minute. Two exports started within
		// the same minute write into the same directory.
		String directory = exportDir+File.separator+"scandata_"+dateTime;
		//creating domain relation and querying for domain and OU details
		SelectQueryImpl sqImpl_domain = new SelectQueryImpl(Table.getTable("DomainInfo"));
		String dId[] = {"DOMAINID"};
		Join dJoin = new Join("DomainInfo", "ADOrganizationalUnits", dId, dId, Join.LEFT_JOIN);
		sqImpl_domain.addJoin(dJoin);
		String ouId[] = {"OUID"};//NO I18N
		Join adOUJoin = new Join("ADOrganizationalUnits", "ADOUsRelationInfo", ouId, ouId, Join.LEFT_JOIN);//NO I18N
		sqImpl_domain.addJoin(adOUJoin);
		sqImpl_domain.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		sqImpl_domain.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
		sqImpl_domain.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "*"));
		DataObject domainDO = DataAccessUtil.getInstance().get(sqImpl_domain);
		Criteria serverConfigCriteria = new Criteria(new Column("CentralServerSettings","SITENAME"), null, Criteria.NOT_EQUAL);
		DataObject serverConfigDO = DataAccessUtil.getInstance().get("CentralServerSettings", serverConfigCriteria);
		// Server settings are merged only when present, so the domain file mixes domain, OU and
		// server rows in one data object.
		if(!serverConfigDO.isEmpty()){
			domainDO.merge(serverConfigDO);
		}
		// When there are no domains, OUs or server settings, no domain file is written and the
		// export goes straight to the workstations.
		if(!domainDO.isEmpty()){
			domainDO = removeAllUnwantedCharacters(domainDO);
			// FileOutputStream does not create directories. The scandata_ directory must already
			// exist, or this throws FileNotFoundException and the workstation export never runs.
			Do2XmlConverter.transform(domainDO,new FileOutputStream(directory+File.separator+"scandata_domainInfo.xml"),"scandata_domainInfo",false, null,true,"UTF-8");


		}
		//domain details are exported first, then the SystemInfo data of the workstations
		//get workstations
		DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo",(Criteria)null);
		// With no SystemInfo rows there is nothing to batch, and no workstation files are written.
		if(systemInfoDO.containsTable("SystemInfo")){
			// The total row count is what lets the loop flush the last batch when it holds fewer
			// than 25 ids.
			int totalRowsCount = systemInfoDO.size("SystemInfo");
			int totalCount = 0;
			int count = 0;
			Long [] wsIdArray = new Long[25];
			Iterator systemInfoRows = systemInfoDO.getRows("SystemInfo");
			while(systemInfoRows.hasNext()){
				Row systemInfoRow = (Row)systemInfoRows.next();
				Long wsId = (Long)systemInfoRow.get("WORKSTATIONID");
				if(count < 25){
					wsIdArray[count]=wsId;
				}
				count++;
				totalCount++;
				// A batch is flushed when it reaches 25 ids or when the last SystemInfo row has
				// been read. For example, 60 workstations give three batches of 25, 25 and 10, and
				// so three files. The final short batch leaves its unused array slots null.
				if(count == 25 || totalCount == totalRowsCount){

					// Only count is reset here; totalCount keeps running so the end-of-rows check
					// still works. The array is replaced once the batch has been written, so a
					// short final batch cannot carry ids left over from an earlier one.
					count = 0;
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
					String workstationId[] = {"WORKSTATIONID"};
					Join join = new Join("SystemInfo", "SystemInfoDomain", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(join);
					String domainId[] = {"DOMAINID"};
					Join domainJoin = new Join("SystemInfoDomain", "DomainInfo", domainId, domainId, Join.LEFT_JOIN);
					sqImpl.addJoin(domainJoin);
					String resourceId[] = {"RESOURCEID"};
					// Resources is matched by RESOURCEID equal to the SystemInfo WORKSTATIONID, so
					// a workstation's id doubles as its resource id.
					Join resourceJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
					sqImpl.addJoin(resourceJoin);
					String componentId[] = {"COMPONENTID"};
					Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
					sqImpl.addJoin(compDefJoin);
					String componentComputerId[] = {"COMPONENTID"};
					Join compDefComJoin = new Join("ComponentDefinition", "ComponentDefinitionComputer", componentComputerId, componentComputerId, Join.LEFT_JOIN);
					sqImpl.addJoin(compDefComJoin);
					String resourceStateId[] = {"RESOURCESTATEID"};
					Join resourceStateJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
					sqImpl.addJoin(resourceStateJoin);
					Join systemUserInfoJoin = new Join("SystemInfo","SystemUserInfo",workstationId,workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(systemUserInfoJoin);
					sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
					sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
					sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "*"));
					sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
					sqImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
					sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("SystemUserInfo","*"));
					// Every SystemInfo-based query in this batch reuses this IN list on
					// SystemInfo.WORKSTATIONID. Their results are merged into scanDO, so all of
					// them cover the same workstations.
					Criteria criteria = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),wsIdArray,Criteria.IN);
					sqImpl.setCriteria(criteria);
					DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
						//HW Tables
					sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join memoryInfoJoin = new Join("SystemInfo", "MemoryInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(memoryInfoJoin);
					Join memoryModuleInfoJoin = new Join("SystemInfo", "MemoryModuleInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(memoryModuleInfoJoin);
					Join osInfoJoin = new Join("SystemInfo", "OsInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(osInfoJoin);
					Join osHotfixInfoJoin = new Join("SystemInfo", "OsHotFixInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(osHotfixInfoJoin);
					Join networkInfoJoin = new Join("SystemInfo","NetworkInfo", workstationId, workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(networkInfoJoin);
					sqImpl.addSelectColumn(Column.getColumn("MemoryInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("OsHotFixInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
					sqImpl.setCriteria(criteria);
					sqImpl.setCriteria(criteria);
					DataObject scanDO1 = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(scanDO1);
						//HW Tables
					sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join processorInfoJoin = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(processorInfoJoin);
					Join keyboardInfoJoin = new Join("SystemInfo", "KeyboardInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(keyboardInfoJoin);
					sqImpl.addSelectColumn(Column.getColumn("ProcessorInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("KeyboardInfo", "*"));
					sqImpl.setCriteria(criteria);
					scanDO1 = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(scanDO1);
					//Drive Info
					Criteria driveCriteria = new Criteria(Column.getColumn("DriveInfo","WORKSTATIONID"),wsIdArray,Criteria.IN);
					sqImpl = new SelectQueryImpl(Table.getTable("DriveInfo"));
					sqImpl.addSelectColumn(Column.getColumn("DriveInfo", "*"));
					sqImpl.setCriteria(driveCriteria);
					DataObject driveInfoDO = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(driveInfoDO);
					//Harddisk Info
					Criteria hdCriteria = new Criteria(Column.getColumn("HardDiskInfo","WORKSTATIONID"),wsIdArray,Criteria.IN);
					sqImpl = new SelectQueryImpl(Table.getTable("HardDiskInfo"));
					sqImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "*"));
					sqImpl.setCriteria(hdCriteria);
					DataObject hardDiskInfoDO = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(hardDiskInfoDO);
					//Physical drive
					Criteria pdCriteria = new Criteria(Column.getColumn("PhysicalDriveInfo","WORKSTATIONID"),wsIdArray,Criteria.IN);
					sqImpl = new SelectQueryImpl(Table.getTable("PhysicalDriveInfo"));
					sqImpl.addSelectColumn(Column.getColumn("PhysicalDriveInfo", "*"));
					sqImpl.setCriteria(pdCriteria);
					DataObject physicalDriveDO = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(physicalDriveDO);
					//HW Tables
					sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join monitorInfoJoin = new Join("SystemInfo", "MonitorInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(monitorInfoJoin);
					Join mouseInfoJoin = new Join("SystemInfo","MouseInfo", workstationId, workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(mouseInfoJoin);
					Join networkDomainInfoJoin = new Join("SystemInfo","NetworkDomainInfo", workstationId, workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(networkDomainInfoJoin);
					Join networkDnsInfoJoin = new Join("SystemInfo","NetworkDnsInfo", workstationId, workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(networkDnsInfoJoin);
					Join printerInfoJoin = new Join("SystemInfo", "PrinterInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(printerInfoJoin);
					sqImpl.addSelectColumn(Column.getColumn("MonitorInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("MouseInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("NetworkDomainInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("NetworkDnsInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("PrinterInfo", "*"));
					sqImpl.setCriteria(criteria);
					scanDO1 = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(scanDO1);
					sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join portInfoJoin = new Join("SystemInfo", "PortInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(portInfoJoin);
					Join multimediaInfoJoin = new Join("SystemInfo", "MultiMediaInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(multimediaInfoJoin);
					Join soundCardInfoJoin = new Join("SystemInfo", "SoundCardInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(soundCardInfoJoin);
					Join usbInfoJoin = new Join("SystemInfo", "UsbInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(usbInfoJoin);
					Join agentInfoJoin = new Join("SystemInfo", "AgentInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(agentInfoJoin);
					Join userAccountsJoin = new Join("SystemInfo","UsersAccountInfo", workstationId, workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(userAccountsJoin);
					// vmware start

					Join vmHostsJoin = new Join("SystemInfo","VMHosts",workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(vmHostsJoin);

					String[] typeId = {"SERVERTYPEID"};
					String[] serverTypeId = {"TYPEID"};
					// The column names differ on the two sides: VMHosts.SERVERTYPEID matches
					// VMServerTypes.TYPEID.
					Join vmServerTypeJoin = new Join("VMHosts", "VMServerTypes", typeId, serverTypeId , Join.LEFT_JOIN);
					sqImpl.addJoin(vmServerTypeJoin);

					Join vmInfoJoin = new Join("SystemInfo","VMInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl.addJoin(vmInfoJoin);

					//vmware end
					sqImpl.addSelectColumn(Column.getColumn("PortInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("MultiMediaInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("SoundCardInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("UsbInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("AgentInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("UsersAccountInfo", "*"));
					//vmware start
					sqImpl.addSelectColumn(Column.getColumn("VMHosts", "*"));
					sqImpl.addSelectColumn(Column.getColumn("VMServerTypes", "*"));

					sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
					sqImpl.setCriteria(criteria);
					//vmware end
					logger.log(Level.INFO,"DEBUG : vminfo select query - {0}",RelationalAPI.getInstance().getSelectSQL(sqImpl));
					scanDO1 = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(scanDO1);
					sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join systemADOUInfoJoin = new Join("SystemInfo","SystemADOUInfo",workstationId,workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(systemADOUInfoJoin);
					String ouid[] = {"OUID"};
					Join ADOrgUnitsJoin = new Join("SystemADOUInfo","ADOrganizationalUnits",ouid,ouid,Join.LEFT_JOIN);
					sqImpl.addJoin(ADOrgUnitsJoin);
					Join systemInfoNetworkJoin = new Join("SystemInfo","SystemInfoNetwork",workstationId,workstationId,Join.LEFT_JOIN);
					sqImpl.addJoin(systemInfoNetworkJoin);
					String networkId[] = {"NETWORKID"};
					Join discoveryConfJoin = new Join("SystemInfoNetwork","DiscoveryConfiguration",networkId,networkId,Join.LEFT_JOIN);
					sqImpl.addJoin(discoveryConfJoin);
					sqImpl.addSelectColumn(Column.getColumn("SystemADOUInfo", "*"));
					sqImpl.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
					sqImpl.addSelectColumn(Column.getColumn("SystemInfoNetwork", "*"));
					sqImpl.addSelectColumn(Column.getColumn("DiscoveryConfiguration","*"));
					sqImpl.setCriteria(criteria);
					scanDO1 = DataAccessUtil.getInstance().get(sqImpl);
					scanDO.merge(scanDO1);
					SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join softwareInfoJoin = new Join("SystemInfo", "SoftwareInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl1.addJoin(softwareInfoJoin);
					String softwareId[] = {"SOFTWAREID"};
					Join softwareListJoin = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
					sqImpl1.addJoin(softwareListJoin);
					String swMfgIds[] = {"SWMANUFACTURERID"};
					Join swMfg = new Join("SoftwareList","SoftwareManufacturer",swMfgIds,swMfgIds,Join.LEFT_JOIN);
					sqImpl1.addJoin(swMfg);
					Join unInsSoftwareInfoJoin = new Join("SystemInfo", "UnInsSoftwareInfo", workstationId, workstationId, Join.LEFT_JOIN);
					sqImpl1.addJoin(unInsSoftwareInfoJoin);
					String softwareInfoId[] = {"SOFTWAREINFOID"};
					Join swMeteringDataJoin = new Join("SoftwareInfo", "SWMeteringData", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
					sqImpl1.addJoin(swMeteringDataJoin);
					String userId[] = {"USERID"};
					Join userJoin = new Join("SWMeteringData","UsersAccountInfo",userId,userId,Join.LEFT_JOIN);
					sqImpl1.addJoin(userJoin);
					Join swInstallationKeyInfoJoin = new Join("SoftwareInfo", "SWInstallationKeyInfo", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
					sqImpl1.addJoin(swInstallationKeyInfoJoin);
					sqImpl1.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("UnInsSoftwareInfo", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("SWMeteringData", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "*"));
					sqImpl1.setCriteria(criteria);
					scanDO1 = DataAccessUtil.getInstance().get(sqImpl1);
					scanDO.merge(scanDO1);
					sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join systemHotfixInfoJoin = new Join("SystemInfo","SystemHotFixInfo",workstationId,workstationId,Join.LEFT_JOIN);
					sqImpl1.addJoin(systemHotfixInfoJoin);
					String hotfixId[] = {"HOTFIXID"};
					Join hotfixListJoin = new Join("SystemHotFixInfo", "HotFixList", hotfixId, hotfixId, Join.LEFT_JOIN);
					sqImpl1.addJoin(hotfixListJoin);
					Join hotfixSWInfoJoin = new Join("HotFixList", "HotFixSoftwareInfo", hotfixId, hotfixId, Join.LEFT_JOIN);
					sqImpl1.addJoin(hotfixSWInfoJoin);
					// HotFixSoftwareInfo is linked to SoftwareList by SOFTWAREID, the same key the
					// software query uses. SoftwareList rows from both queries end up merged into
					// scanDO.
					Join swJoin = new Join("HotFixSoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
					sqImpl1.addJoin(swJoin);
					sqImpl1.addSelectColumn(Column.getColumn("SystemHotFixInfo", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("HotFixList", "*"));
					sqImpl1.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));//NO I18N
					sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
					sqImpl1.setCriteria(criteria);
					DataObject scanDO_hotfixDO = DataAccessUtil.getInstance().get(sqImpl1);
					scanDO.merge(scanDO_hotfixDO);
						//Last audit history
					SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SystemInfo"));
					Join auditHistoryJoin = new Join("SystemInfo","LastAuditInfo",workstationId,workstationId,Join.LEFT_JOIN);
					sqImpl2.addJoin(auditHistoryJoin);
					String auditid[] = {"AUDITID"};
					String last_auditid[] = {"LAST_AUDITID"};
					// LAST_AUDITID is joined to AUDITID and only AuditHistory columns are
					// selected. As a result, only the audit row that LastAuditInfo points to is
					// exported for each workstation.
					Join hwAuditHistoryJoin = new Join("LastAuditInfo","AuditHistory",last_auditid,auditid,Join.LEFT_JOIN);
					sqImpl2.addJoin(hwAuditHistoryJoin);
					sqImpl2.addSelectColumn(Column.getColumn("AuditHistory", "*"));
					sqImpl2.setCriteria(criteria);
					DataObject scanDO2 = DataAccessUtil.getInstance().get(sqImpl2);
					scanDO.merge(scanDO2);
					//has to export files to given file path
					scanDO = removeAllUnwantedCharacters(scanDO); //Removing all extra characters
					// The file is named after wsId, which at this point is the last workstation
					// added to the batch. Each batch file therefore carries the id of its last
					// member, not its first. With 60 workstations, the files are named after the
					// 25th, 50th and 60th ids.
					Do2XmlConverter.transform(scanDO,new FileOutputStream(directory+File.separator+"scandata_workstation_"+wsId+".xml"),"scandata_workstation_"+wsId, false, null,true,"UTF-8");
					//start a new batch
					wsIdArray = new Long[25];
				}
			}
		}
		System.out.println("Time taken to export workstations "+(System.currentTimeMillis()-currentTime));
		
	}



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

		Join systemInfoJoin = new Join("SystemInfo","Resources",workstationId,resourceId,Join.INNER_JOIN);
		sqImpl.addJoin(systemInfoJoin);

		Join vmHostsJoin = new Join("SystemInfo","VMHosts",workstationId,workstationId,Join.INNER_JOIN);
		sqImpl.addJoin(vmHostsJoin);

		String[] ciId = {"CIID"};
		Join ciRelJoin = new Join("Resources","CIRelationships",ciId,ciId,Join.INNER_JOIN);
		sqImpl.addJoin(ciRelJoin);

		sqImpl.addSelectColumn(Column.getColumn("CIRelationships","*"));
		sqImpl.addSelectColumn(Column.getColumn("Resources","*"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo","*"));

		// The first query finds the hosts. The second query fetches the guest side of the same
		// relationships.
		Criteria criteria = new Criteria(Column.getColumn("CIRelationships","RELATIONSHIPTEXT"),"VMHOST_VMS_SCAN",QueryConstants.EQUAL);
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
			ciRelJoin = new Join("CIRelationships","Resources",ciId2,ciId,Join.INNER_JOIN);
			sqImpl1.addJoin(ciRelJoin);

			sqImpl1.addSelectColumn(Column.getColumn("CIRelationships","*"));
			sqImpl1.addSelectColumn(Column.getColumn("Resources","*"));

			criteria = new Criteria(Column.getColumn("CIRelationships","CIID"),ciids,QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships","RELATIONSHIPTEXT"),"VMHOST_VMS_SCAN",QueryConstants.EQUAL));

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
					Join aaaUserJoin = new Join("AaaUser","AaaUserStatus",user_Id,user_Id,Join.LEFT_JOIN);
					sqImpl.addJoin(aaaUserJoin);

					String[] userId = {"USERID"};
					Join sdUserJoin = new Join("AaaUser","SDUser",user_Id,userId,Join.LEFT_JOIN);
					sqImpl.addJoin(sdUserJoin);

					Join aaaUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, Join.LEFT_JOIN);
					sqImpl.addJoin(aaaUserContactInfoJoin);

					String[] contactInfo_Id = {"CONTACTINFO_ID"};
					Join aaaContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo",contactInfo_Id , contactInfo_Id, Join.LEFT_JOIN);
					sqImpl.addJoin(aaaContactInfoJoin);

					Join userDeptJoin = new Join("SDUser","UserDepartment",userId,userId,Join.LEFT_JOIN);
					sqImpl.addJoin(userDeptJoin);

					String[] deptId = {"DEPTID"};
					Join deptDefJoin = new Join("UserDepartment","DepartmentDefinition",deptId,deptId,Join.LEFT_JOIN);
					sqImpl.addJoin(deptDefJoin);

					Join aaaLoginJoin = new Join("AaaUser","AaaLogin",user_Id,user_Id,Join.LEFT_JOIN);
					sqImpl.addJoin(aaaLoginJoin);

					String[] login_Id = {"LOGIN_ID"};
					Join aaaAccountJoin = new Join("AaaLogin","AaaAccount",login_Id,login_Id,Join.LEFT_JOIN);
					sqImpl.addJoin(aaaAccountJoin);

					String[] account_Id = {"ACCOUNT_ID"};
					Join aaaAccountStatusJoin = new Join("AaaAccount","AaaAccountStatus",account_Id,account_Id,Join.LEFT_JOIN);
					sqImpl.addJoin(aaaAccountStatusJoin);

					Join aaaAccPasswordJoin = new Join("AaaAccount","AaaAccPassword",account_Id,account_Id,Join.LEFT_JOIN);
					sqImpl.addJoin(aaaAccPasswordJoin);

					String[] passwordId = {"PASSWORD_ID"};
					Join aaaPasswordJoin = new Join("AaaAccPassword","AaaPassword",passwordId,passwordId,Join.LEFT_JOIN);
					sqImpl.addJoin(aaaPasswordJoin);

					String[] password_Id = {"PASSWORD_ID"};
					Join aaaPasswordStatusJoin = new Join("AaaPassword","AaaPasswordStatus",password_Id,password_Id,Join.LEFT_JOIN);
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

					Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"),wsIdArray,QueryConstants.IN);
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
		try (FileInputStream zipIn = new FileInputStream(zipFile)) {
		ZipInputStreamWrapper zis = new ZipInputStreamWrapper(zipIn);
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
			recursiveDelete(file);
			throw new Exception(exceptionMessage);
		}

		Long siteId = null;
		Long regionId = null;

		// A null site or "-1" means no site was chosen, which leaves siteId and regionId null.
		if ((site != null) && (site != "-1") && (!site.equals("-1")))
		{
			siteId = new Long(site);

			Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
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
		Criteria criteria =new Criteria(new Column("GlobalConfig", "CATEGORY"), "DISTRIBUTEDASSETSCANINFO", QueryConstants.EQUAL);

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
					Criteria c = new Criteria(new Column("SDOrganization", "NAME"), site, QueryConstants.EQUAL);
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
	
	
	/**
	 * Imports the product types in ProductTypes.xml. Returns how many failed; a missing file or a
	 * missing ComponentType table gives 0.
	 */
	private int importITAssetProductTypes(Long cTime) throws Exception
	{
		// This format must match the folder name written for this cTime, down to milliseconds.
		String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
		// The root dir is joined without a separator, so it must end with one for the folder to
		// land inside it.
		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory =exportDir+ File.separator + "scandata_"+dateTime;

		int failedImportProductTypesCount = 0;
		
		String productTypeFilePath = directory + File.separator + "ProductTypes.xml";
		File productTypeFile = new File(productTypeFilePath);
		if(productTypeFile.exists())
		{
			DataObject productTypeDO = Xml2DoConverter.transform(productTypeFilePath);
			if(productTypeDO.containsTable("ComponentType"))
			{
				String category = AssetUtil.getInstance().getCategoryId("IT").toString();
				String type = AssetUtil.getInstance().getResourceTypeId("Asset").toString();
					
				Iterator productTypeRows = productTypeDO.getRows("ComponentType");
				while(productTypeRows.hasNext())
				{
					String componentTypeName= null;
					try{
						Row productTypeRow = (Row) productTypeRows.next();
						Object componentTypeId = productTypeRow.get("COMPONENTTYPEID");
						componentTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
												
						Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL);
						// The internal type name comes from the same file, matched by
						// COMPONENTTYPEID.
						Row internalComponentTypeRow = productTypeDO.getRow("InternalComponentType",criteria);
						
						String internalComponentType = null;
						if(internalComponentTypeRow != null)
						{
							internalComponentType = (String) internalComponentTypeRow.get("COMPONENTTYPENAME");
						}	
					
						// Returns true when the type already exists here, so a new product type
						// and its CI type are created only when neither name matches.
						if(!checkIfProductTypeToBeAdded(componentTypeName, internalComponentType))
						{
							SetUpCommonForm f = new SetUpCommonForm();
							f.setName(componentTypeName);
							f.setCategory(category);
							f.setResourceType(type);
							DataObject prodTypeDO = CommonAssetUtil.getInstance().addProductTypeInfo(f);

							CMDBUtil.getInstance().createCITypeFormProductType(prodTypeDO);
						} 
					}
					catch(Exception e)
					{
						// The loop continues after a failure. The name is logged as null if the
						// row failed before it was read.
						failedImportProductTypesCount++;
						DistributedScanLoggerAction.importLog("Asset Product Type : "+componentTypeName,e);
					}								
				}
			}
		}		
		return failedImportProductTypesCount;
	}
	
	private boolean checkIfProductTypeToBeAdded(String componentTypeName, String  internalComponentType) throws Exception
	{
		DataObject componentTypesDO = AssetUtil.getInstance().getComponentTypes();
		Row internalComponentTypeRow= null;
		// The internal name is checked first. When both names are null this returns false.
		if(internalComponentType != null)
		{
			Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),internalComponentType,QueryConstants.EQUAL);
			internalComponentTypeRow = componentTypesDO.getRow("InternalComponentType",criteria);
			if(internalComponentTypeRow != null)
			{
				return true;
			}
		}	
		if(componentTypeName != null)
		{
			Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),componentTypeName,QueryConstants.EQUAL);
			Row componentTypeRow = componentTypesDO.getRow("ComponentType",criteria);
			if(componentTypeRow != null)
			{
				return true;
			}
		}
				
		return false;
	}
	
	
	/**
	 * Imports every workstation file in the scan folder for cTime into siteId and returns how many
	 * SystemInfo rows failed. Domain info is added first so it exists before the workstations are
	 * read.
	 */
	public int importWorkstations(File file, Long cTime,Long siteId, Long regionId) throws Exception
	{
		logger.log(Level.INFO,"Starting importWorkstations");
		String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");

		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
				
		String directory =exportDir+ File.separator + "scandata_"+dateTime;
		
		int failedImportWorkstationsCount = 0;
		
		long currentTime = System.currentTimeMillis();
		
		String domainInfoFilePath = directory +File.separator+ "scandata_domainInfo.xml";
		File domainFile = new File(domainInfoFilePath);
		if(domainFile.exists())
		{
			DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath);
			
			if(domainDO.containsTable("DomainInfo"))
			{
				addDomainInfo(domainDO, siteId);
			}
		}

		// The entries of file are only matched by name and then opened under directory, so file
		// has to be that same folder. listFiles returns null when it is not a directory, and the
		// loop then throws out of the method.
		File[] files = file.listFiles();
		for(int i=0; i<files.length; i++)
		{
		    File completefile = files[i];
		    String newFileName = completefile.getName();
		    if(newFileName.indexOf("_workstation_") != -1)
		    {
		    	String filePath = directory + File.separator+newFileName;
		    	//Parse the XML file
		    	DataObject scannedDO = Xml2DoConverter.transform(filePath);
		    	
		    	// changing IpAddress
		    	if(scannedDO.containsTable("NetworkInfo"))
		    	{
		    		// IP addresses are normalised in place before addInfo copies NetworkInfo into
		    		// each workstation.
		    		Iterator nwInfoRows =  scannedDO.getRows("NetworkInfo");
		    		while(nwInfoRows.hasNext())
		    		{
		    			Row nwInfoRow = (Row)nwInfoRows.next();
		    			String nwIpAdd= (String) nwInfoRow.get("IPADDRESS");
		    			String validIP = DiscoveryUtil.getInstance().getValidIpAddress(nwIpAdd);
		    			nwInfoRow.set("IPADDRESS",validIP);
		    			scannedDO.updateRow(nwInfoRow);
		    		}
		    	}
		    	if (scannedDO.containsTable("SystemInfo")) {
		    		Iterator systemInfoRows =  scannedDO.getRows("SystemInfo");
		    		while(systemInfoRows.hasNext())
		    		{
		    			String wsName = null;
		    			// A failure for one SystemInfo row adds one to the count and the loop
		    			// moves on to the next row.
		    			try{
		    				Row systemInfoRow =(Row)systemInfoRows.next();
		    				Object wsId = systemInfoRow.get("WORKSTATIONID");
		    				wsName = (String) systemInfoRow.get("WORKSTATIONNAME");
		    				String serviceTag = (String) systemInfoRow.get("SERVICETAG");
							
								Row resourceRowTmp=new Row("Resources");
								resourceRowTmp.set("RESOURCEID", wsId);
								// findRow gives null when the file has no Resources row for this
								// id; the next line then throws and the row counts as failed.
								resourceRowTmp = scannedDO.findRow(resourceRowTmp);
								
								Object componentId = resourceRowTmp.get("COMPONENTID");
								Object ipAddress = resourceRowTmp.get("IPADDRESSES");
								String resIpAdd= (String) ipAddress;
								String validIP= DiscoveryUtil.getInstance().getValidIpAddress(resIpAdd);
								ipAddress=validIP;
								
								Object chassisType = resourceRowTmp.get("CHASSISTYPEID");
								Object warrantyExpiryDate = resourceRowTmp.get("WARRANTYEXPIRY");
								
								logger.log(Level.INFO, "warrantyExpiryDate :: " + warrantyExpiryDate );
								
								Row componentDefinitionRow = new Row("ComponentDefinition");
								componentDefinitionRow.set("COMPONENTID", componentId);
								componentDefinitionRow=scannedDO.findRow(componentDefinitionRow);
								
								String componentName = (String) componentDefinitionRow.get("COMPONENTNAME");								
								String manufactureName = (String) componentDefinitionRow.get("MANUFACTURERNAME");
								// Handling of OS architecture change : start
								Criteria compTypeCriteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), QueryConstants.EQUAL);	    	
								//this variable is used to handle cases where the product changed from x86 to x64 or vice versa, when the OS arch had been changed
								Long componentComputerGroupID=null;
								Row componentDefinitionComputerRow=new Row("ComponentDefinitionComputer");
								componentDefinitionComputerRow.set("COMPONENTID",componentId); 
								componentDefinitionComputerRow=scannedDO.findRow(componentDefinitionComputerRow);
								// Without a computer row the group id stays null, which skips the
								// group update below.
								if(componentDefinitionComputerRow!=null){
									componentComputerGroupID=(Long)componentDefinitionComputerRow.get("COMPUTERGROUPID");
								}
								AssetUtil.getInstance().getResourceID(wsName);
								DataObject compTypeDO = persistenceRemote.get("ComponentType",compTypeCriteria);
								Long compType = (Long) compTypeDO.getFirstValue("ComponentType","COMPONENTTYPEID");
								Boolean isNewProduct=true;
								SelectQuery sqlPro=new SelectQueryImpl(Table.getTable("ComponentDefinition"));
								String[] componentComputerId={"COMPONENTID"};			
								// 1 : left join
								Join compDefComJoin = new Join("ComponentDefinition","ComponentDefinitionComputer",componentComputerId,componentComputerId,Join.LEFT_JOIN);
								sqlPro.addJoin(compDefComJoin);			
								sqlPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));		
								sqlPro.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "*"));
								sqlPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),componentName,QueryConstants.EQUAL));
								DataObject dDobPro = DataAccessUtil.getInstance().get(sqlPro);
								Long componentComputerGroupOldID=null;	
								// Any existing definition with this name marks the product as not
								// new, even when compDefId below resolves to another definition.
								if(dDobPro!=null && dDobPro.containsTable("ComponentDefinition")){
									Row comDefRow=dDobPro.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),componentName,QueryConstants.EQUAL));
									Long componentOldID=(Long)comDefRow.get("COMPONENTID");
									isNewProduct=false;//This is existing product
									if(dDobPro.containsTable("ComponentDefinitionComputer")){
										Row comDefComRow=dDobPro.getRow("ComponentDefinitionComputer",new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"),componentOldID,QueryConstants.EQUAL));
										componentComputerGroupOldID=(Long)comDefComRow.get("COMPUTERGROUPID");	
									}
								}
								Long compDefId = AssetUtil.getInstance().getComponentDefIdForDiscovery(componentName, manufactureName, compType);
								// Needs a resolved definition and a group id from the file, and
								// that group must not be "Others".
								if(compDefId!=null && componentComputerGroupID!=null && !("Others".equals(ComputerGroupAssigner.getComputerGroupBasedOnId(componentComputerGroupID)))){
									// The scanned group is written only for a product not yet on
									// this server, or for an existing one whose stored group is
									// "Others". A specific group already on an existing product is
									// never overwritten.
									if( isNewProduct ||  (!isNewProduct && componentComputerGroupOldID!=null && ("Others".equals(ComputerGroupAssigner.getComputerGroupBasedOnId(componentComputerGroupOldID))))){
										UpdateQuery uqComGrp=new UpdateQueryImpl("ComponentDefinitionComputer");
										uqComGrp.setUpdateColumn("COMPUTERGROUPID",componentComputerGroupID);
										uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"),compDefId,QueryConstants.EQUAL));
										DataAccessUtil.getInstance().update(uqComGrp);
									}
								}
								// Handling of OS architecture change : end
								
								Row resourceRow=new Row("Resources");
								resourceRow.set("COMPONENTID",compDefId);
								resourceRow.set("RESOURCESTATEID",getInStoreResourceStateId());
								// The imported asset is stored with no vendor and no CI and in the
								// in-store state, whatever the exporting side held.
								resourceRow.set("VENDORID", null);
								resourceRow.set("CIID",null);
								resourceRow.set("IPADDRESSES",ipAddress);
								resourceRow.set("CHASSISTYPEID",chassisType);
								resourceRow.set("WARRANTYEXPIRY",warrantyExpiryDate);
								// A null name throws here and the row counts as failed.
								resourceRow.set("RESOURCENAME", wsName.trim());
								logger.log(Level.INFO, "resourceRow :: " + resourceRow );			
								DataObject workstationDO=persistenceRemote.constructDataObject();
								workstationDO.addRow(resourceRow);							
								// SystemInfo is re-keyed to the id held by the new Resources row.
								// The addInfo calls below still pass the exported wsId, because
								// they look up rows in the file by that id.
								systemInfoRow.set("WORKSTATIONID",resourceRow.get("RESOURCEID"));
								systemInfoRow.set("WORKSTATIONNAME", wsName.trim());
								workstationDO.addRow(systemInfoRow);
								// The Resources and SystemInfo rows must already be in
								// workstationDO here, since addVMInfo reads the Resources row back
								// from it.
								handleDomainInfo(wsId, scannedDO, workstationDO);

								//tables to be imported
		    					addInfo("MemoryInfo", wsId, scannedDO, workstationDO);
		    					addInfo("SoundCardInfo", wsId, scannedDO, workstationDO);
		    					addInfo("PhysicalDriveInfo", wsId, scannedDO, workstationDO);
		    					addInfo("MonitorInfo", wsId, scannedDO, workstationDO);
		    					addInfo("UsbInfo", wsId, scannedDO, workstationDO);
		    					addInfo("PortInfo", wsId, scannedDO, workstationDO);
		    					addInfo("DriveInfo", wsId, scannedDO, workstationDO);
		    					addInfo("NetworkInfo", wsId, scannedDO, workstationDO);
		    					addInfo("ProcessorInfo", wsId, scannedDO, workstationDO);
		    					addInfo("MultiMediaInfo", wsId, scannedDO, workstationDO);
		    					addInfo("OsInfo", wsId, scannedDO, workstationDO);
		    					addInfo("MemoryModuleInfo", wsId, scannedDO, workstationDO);
		    					addInfo("HardDiskInfo", wsId, scannedDO, workstationDO);
		    					addInfo("KeyboardInfo", wsId, scannedDO, workstationDO);					
		    					addInfo("NetworkDomainInfo", wsId, scannedDO, workstationDO);
		    					addInfo("NetworkDnsInfo", wsId, scannedDO, workstationDO);
		    					
		    					addInfo("MouseInfo", wsId, scannedDO, workstationDO);
		    					addInfo("OsHotFixInfo", wsId, scannedDO, workstationDO);
		    					addInfo("PrinterInfo", wsId, scannedDO, workstationDO);
		    					addInfo("AgentInfo", wsId, scannedDO, workstationDO);			    						    					
		    					addInfo("UsersAccountInfo", wsId, scannedDO, workstationDO);
		    					
		    					//handling VM Data						
		    					if(ServiceDeskUtil.getInstance().isMSPLicense()) {
		    					addVMInfo(wsId, scannedDO, workstationDO, siteId); //MSP Specific
		    					} else {
						    	addVMInfo(wsId, scannedDO, workstationDO);
		    					}
								
		    					// Both calls get the same table, so keep them in this order with
		    					// one shared instance.
		    					Hashtable softwareData = new Hashtable();
		    					handleSoftwareInfo(wsId, scannedDO, workstationDO, softwareData);
		    					handleHotfixInfo(wsId, scannedDO, workstationDO, softwareData);	
								
								Row auditHistoryRow = handleAuditHistoryInfo(wsId, scannedDO, workstationDO);
								
								// A null site is passed as null, not as text.
								String siteIdStr = siteId==null?null:""+siteId;
								Vector v = AssetUtil.getInstance().handleScanData(workstationDO, siteIdStr, null, auditHistoryRow, false, null, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Distributed asset scan"),null,false);
								if(v==null){ // addWorkstation invoked, so add audit
									logger.log(Level.INFO,"addWorkstation invoked, so  add audit .... ");
									if(auditHistoryRow!=null){
										logger.log(Level.INFO,"addAudit was invoked . {0}",auditHistoryRow);
										// The workstation id is read back from workstationDO after
										// handleScanData, not taken from the file.
										AssetUtil.getInstance().addAudit((Long)workstationDO.getFirstRow("SystemInfo").get("WORKSTATIONID"),(String)auditHistoryRow.get("AUDITSTATUS"),(String)auditHistoryRow.get("COMMENTS"),null,0,NodeDiscovery.getInstance().getDiscoveryTypeConstant("Distributed asset scan"),null);
									}
								}
		    			}
		    			catch(Exception e)
		    			{
		    				failedImportWorkstationsCount++;
		    				logger.log(Level.INFO,"Wsname : " +wsName);
		    				e.printStackTrace();
		    				DistributedScanLoggerAction.importLog("Workstation : "+wsName+e.getMessage());
		    			}
		    		}
		    	}
		    }
		}
		// Elapsed time in milliseconds.
		logger.log(Level.INFO,"Time taken to import workstations "+(System.currentTimeMillis()-currentTime));
		return failedImportWorkstationsCount;
	}
	
	
	private void addVMInfo(Object wsId, DataObject xmlDO, DataObject wsDO) throws Exception {
		addVMInfo(wsId,xmlDO,wsDO,null);
	}
	//supports sites
	private void addVMInfo(Object wsId, DataObject xmlDO, DataObject wsDO, Long siteId) throws Exception {
		
		// This is the Resources row that importWorkstations added to wsDO.
		Row resourceRow=wsDO.getRow("Resources");
		if(xmlDO.containsTable("VMHosts")){
		    	
		    	//table to be imported
		    	Row vmHostRow = xmlDO.getRow("VMHosts", new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"), wsId,QueryConstants.EQUAL));		    		
		    	if(vmHostRow != null){
		    		
		    		Object serverTypeId = vmHostRow.get("SERVERTYPEID");
		    		// The server type is matched by name from the file and mapped to the local id.
		    		// If the name is missing, the host row is not imported at all.
		    		String serverType = (String)xmlDO.getValue("VMServerTypes", "SERVERTYPE", new Criteria(Column.getColumn("VMServerTypes","TYPEID"), serverTypeId, QueryConstants.EQUAL));
		    		if(serverType!=null){			    			
		    			serverTypeId=AssetUtil.getInstance().getVMServerTypeId(serverType);
		    			vmHostRow.set("SERVERTYPEID", serverTypeId);	
			    		vmHostRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
			    		wsDO.addRow(vmHostRow);			    			
		    		}
				}
		    }
		    if(xmlDO.containsTable("VMInfo")){
		    	Row vmRow = xmlDO.getRow("VMInfo", new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"), wsId,QueryConstants.EQUAL));
		    	if(vmRow != null){
		    		// The host is found in the file's Resources by the exported HOSTID, then
		    		// resolved by name to a local id within the site. hostId stays null if either
		    		// step finds nothing.
		    		Row vmHostRow = xmlDO.getRow("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"), vmRow.get("HOSTID"),QueryConstants.EQUAL));
		    		Long hostId = null;
		    		if(vmHostRow !=null){
		    			hostId = AssetUtil.getInstance().getResourceID((String) vmHostRow.get("RESOURCENAME"),siteId);
		    		}
		    		String resName = (String) resourceRow.get("RESOURCENAME");
		    		Properties vmProp = new Properties();
		    		// Properties rejects null values, so only Name is put directly and every
		    		// optional field goes through setVMProp.
		    		vmProp.put("Name", resName);
		    		this.setVMProp(vmProp, "VMName", (String) vmRow.get("VMNAME"));
		    		this.setVMProp(vmProp, "VMIPAddress", (String) vmRow.get("VMIPADDRESS"));
		    		this.setVMProp(vmProp, "CPUReservation", (Long) vmRow.get("CPURESERVATION"));
		    		this.setVMProp(vmProp, "CPULimit", (Long) vmRow.get("CPULIMIT"));
		    		this.setVMProp(vmProp, "CPUReservationInPercentage", (Integer) vmRow.get("CPURESERVATIONINPERCENTAGE"));
		    		this.setVMProp(vmProp, "CPULimitInPercentage", (Integer) vmRow.get("CPULIMITINPERCENTAGE"));
		    		this.setVMProp(vmProp, "CPUShares", (Integer) vmRow.get("CPUSHARES"));
		    		this.setVMProp(vmProp, "CPUSharesLevel", (String) vmRow.get("CPUSHARESLEVEL"));
		    		this.setVMProp(vmProp, "CPUConfigured", (String) vmRow.get("CPUCONFIGURED"));
		    		this.setVMProp(vmProp, "MemoryReservation", (Long) vmRow.get("MEMORYRESERVATION"));
		    		this.setVMProp(vmProp, "MemoryLimit", (Long) vmRow.get("MEMORYLIMIT"));
		    		this.setVMProp(vmProp, "MemoryShares", (Integer) vmRow.get("MEMORYSHARES"));
		    		this.setVMProp(vmProp, "MemorySharesLevel", (String) vmRow.get("MEMORYSHARESLEVEL"));
		    		this.setVMProp(vmProp, "MemoryConfigured", (String) vmRow.get("MEMORYCONFIGURED"));
		    		try{
		    			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
		    			DiscoveryUtil.getInstance().addOrUpdateVMDetails(resName, vmProp,siteId,hostId); //MSP Specific Code
		    			} else {
		    				DiscoveryUtil.getInstance().addOrUpdateVMDetails(resName, vmProp,hostId);
		    			}
		    		}
		    		catch(ServiceDeskException sde){
		    			Row row = AssetUtil.getInstance().getErrorRow("Error in updating virtual machine in Distributed scan", "Inventory", sde.getMessage());
		    			AssetUtil.getInstance().addErrorLog(row);
		    		}		    			
		    	}		
		    }
	}
	
	/**
	 * Skips null values, which Properties cannot hold.
	 */
	private void setVMProp(Properties prop, String key, Object value) throws Exception {
		if(value!=null){
			prop.put(key, value);
		}
	}
	

    /**
    * This method imports the vm relationships of all ws
    */
    public int importVMRelationships(File file,Long cTime,Long siteId,Long regionId) throws Exception{
        // The pattern keeps milliseconds, so exports made in different milliseconds get different
        // directories. The file argument is not read here; the directory is rebuilt from cTime.
        String dateTime =  DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() +"exportimport";
        String directory= exportDir + File.separator + "scandata_" + dateTime;
        int failedImportVMRelationshipsCount=0;
        String vmInfoFilePath = directory +File.separator + "scandata_vmrelationships.xml";
        File vmFile = new File(vmInfoFilePath);
        if (vmFile.exists()) {
            DataObject vmDO = Xml2DoConverter.transform(vmInfoFilePath);
            if(vmDO.containsTable("CIRelationships")){
                Iterator systemInfoRows = vmDO.getRows("SystemInfo");
                while (systemInfoRows.hasNext()){
                    String resourceName=null;
                    List resourceVMSList=new ArrayList();
                    // Each host is handled on its own, so one failure is counted and logged and
                    // the loop goes on. resourceName is declared outside the try so the log can
                    // name the host; it is null if the failure happens before it is read.
                    try{
                        Row systemInfoRow = (Row) systemInfoRows.next();
                        Object workstationId = systemInfoRow.get("WORKSTATIONID");
                        Criteria siCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, QueryConstants.EQUAL);
                        Row resourceRow = vmDO.getRow("Resources", siCriteria);
                        Long ciId = (Long)resourceRow.get("CIID");
                        resourceName = (String)resourceRow.get("RESOURCENAME");
                        Criteria criteria=new Criteria(Column.getColumn("CIRelationships","CIID"),ciId,QueryConstants.EQUAL);
                        Iterator ciRelRows = vmDO.getRows("CIRelationships",criteria);
                        while(ciRelRows.hasNext()){
                            Row ciRelRow=(Row)ciRelRows.next();
                            Long ciId2 = (Long)ciRelRow.get("CIID2");
                            Criteria criteria1=new Criteria(Column.getColumn("Resources","CIID"),ciId2,QueryConstants.EQUAL);
                            Row resourceRow_VM = vmDO.getRow("Resources", criteria1);
                            String resourceName_VM = (String)resourceRow_VM.get("RESOURCENAME");
                            resourceVMSList.add(resourceName_VM);
                        }
                        // A host without relationship rows is still passed on, with an empty list.
                        addVMRelationships(resourceName,resourceVMSList);
                    }catch(Exception e){
                        failedImportVMRelationshipsCount=failedImportVMRelationshipsCount+1;
                        DistributedScanLoggerAction.importLog("VMRelationships with HostName : " + resourceName
                    		                          + " VmNames : " + resourceVMSList, e);
                    }
                }
            }
        }
        // This is the number of hosts that failed. It is 0 when the file is missing or has no
        // CIRelationships table.
        return failedImportVMRelationshipsCount;
    }

    /**
   * This method adds the VM relationship for the specified workstation
   */
    private void addVMRelationships(String hostName, List vmNames) throws Exception{ 
        logger.log(Level.INFO, " hostName " + hostName + " vmNames " + vmNames);
        AddRelationshipForWSForm relForm = new AddRelationshipForWSForm();
        List hostList = new ArrayList();	  
        hostList.add(hostName);	  
        List hostCIIDList = CMDBUtil.getInstance().getCIIDForResources(hostList);	  
        List vmCIIDList = CMDBUtil.getInstance().getCIIDForResources(vmNames);	  
        Long hostCIID=null;	  
        logger.log(Level.INFO, "hostCIIDList " + hostCIIDList + " vmCIIDList " + vmCIIDList);	  
        // The host CI id goes into the form only when the host resolves, and the VM ids only when
        // at least one VM resolves.
        if(hostCIIDList!=null && hostCIIDList.size()>0){	  
            hostCIID=(Long)hostCIIDList.get(0);	  
            relForm.setciId(hostCIID.toString());	  
            if(vmCIIDList!=null && vmCIIDList.size()>0){	  
                // The form takes the CI ids as strings, so for example 12 and 15 become "12" and
                // "15".
                String[] vmCIIDs = new String[vmCIIDList.size()];	  
                for(int i = 0; i < vmCIIDList.size(); i++){	  
                    vmCIIDs[i] = ((Long)vmCIIDList.get(i)).toString();	  
                }	  
                logger.log(Level.INFO, "vmCIIDs " + vmCIIDs);	  
                relForm.setCheckbox(vmCIIDs);	  
            }	  
        }	  
        relForm.setRelationshipText("VMHOST_VMS_SCAN");	  
        relForm.setRelationshipTypeId(CMDBUtil.getInstance().getInternalRelTypeId("Virtualizes").toString());	  
        CMDBUtil.getInstance().addRelationshipForCI(relForm);	  

        // The VMInfo rows are updated only after the relationship has been added, and each VM
        // workstation gets the host's resource id as its HOSTID.
        Long hostId = CMDBUtil.getInstance().getResourceID(hostCIID);	  
        // The cast throws ClassCastException unless the list returned above is an ArrayList.
        Vector vmIds=CMDBUtil.getInstance().getResourceIDVec((ArrayList)vmCIIDList);	  
        UpdateQuery uq=new UpdateQueryImpl("VMInfo");
        uq.setUpdateColumn("HOSTID",hostId);
        uq.setCriteria(new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),vmIds.toArray(),QueryConstants.IN));
        persistenceRemote.update(uq);	  
    }

    /**
     * This method imports the Network Devices from the specified file.
     */
    public int importNetworkDevices(File file, Long cTime,Long siteId,Long regionId) throws Exception{
        logger.log(Level.INFO, "Starting to import Network Devices" ); 
        String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() +"exportimport";
        String directory= exportDir + File.separator + "scandata_" + dateTime;
        int failedImportNetworkDevicesCount=0;
                 
        long time=System.currentTimeMillis();
        // The files are listed from the given directory but read by name from the scandata
        // directory built from cTime, so each matching file must exist in both. listFiles returns
        // null when the file is not a readable directory, and the loop then throws.
        File[] files=file.listFiles();
        for(int i=0;i<files.length;i++){
            File completefile=files[i];
            String newFileName=completefile.getName();
            // Only files whose names contain "_networkdevices_" are imported.
            if(newFileName.indexOf("_networkdevices_")!=-1){
                String filePath=directory + File.separator+ newFileName;
                logger.log(Level.INFO, "Starting to parse XML " + filePath );
                // This must run before the transform below, because it rewrites the file in place
                // so that its table and attribute names match the central server's before the file
                // is parsed into a DataObject.
                manipulateAttributeNames(filePath);
                DataObject scannedDO = Xml2DoConverter.transform(filePath);
                // Only the first CIType row is used. A file without one is skipped and is not
                // counted as failed.
                if(scannedDO.containsTable("CIType")){
                    Row ciTypeRow=scannedDO.getFirstRow("CIType");
                    Object ciTypeId = ciTypeRow.get("TYPEID");
                    String ciTypeName = (String)ciTypeRow.get("TYPENAME");
                    Boolean isDefault = (Boolean)ciTypeRow.get("ISDEFAULT");
                    // A type is hidden only when the central server knows it and its ISVISIBLE is
                    // false. A type the central server does not know is treated as visible.
                    Boolean isCITypehidden=false;
                    DataObject ciTypeDO = CMDBUtil.getInstance().getDefaultCITypes();
                    Row centralCITypeRow=ciTypeDO.getRow("CIType", new Criteria(Column.getColumn("InternalCIType","TYPEID"), ciTypeId, QueryConstants.EQUAL));
                    if(centralCITypeRow!=null){
                        isCITypehidden=!(Boolean)centralCITypeRow.get("ISVISIBLE");
                    }
                    // Every CI of a hidden type counts as one failure and is logged with a
                    // localized message; none of them is imported.
                    if(isCITypehidden){
                        if(scannedDO.containsTable("CI")){
                            Iterator itr=scannedDO.getRows("CI", new Criteria(Column.getColumn("CI","CITYPEID"),ciTypeId,QueryConstants.EQUAL));
                            while(itr.hasNext()){
                                Row ci = (Row)itr.next();
                                if(ci!=null){
                                    failedImportNetworkDevicesCount=failedImportNetworkDevicesCount+1;
                                    Object[] citypename = {centralCITypeRow.get("TYPENAME")};
                                    String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message",citypename);
                                    ServiceDeskException se = new ServiceDeskException(err);
                                    DistributedScanLoggerAction.importLog(ciTypeName + " : " + ci.get("CINAME"), se);
                                }
                            }
                        }
                    }else{
                        // Default types are resolved through their edited name and others through
                        // their own name. ISDEFAULT must be present, since unboxing a null Boolean
                        // throws.
                        Long ciTyId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(ciTypeName));
                        if(!isDefault){
                            ciTyId = CMDBUtil.getInstance().getCITypeId(ciTypeName);
                        }
                        String baseTableName = CMDBUtil.getInstance().getCITypeTableName(ciTyId);
                        Long mapTo=CMDBUtil.getInstance().getComponentTypeIdForCITypeId(ciTyId);
                        // All mapping rows are loaded once per file and filtered in memory by
                        // component type.
                        DataObject productTypeSnmpMappingDO  = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping",(Criteria)null);
                       List<String> tableNames = new ArrayList<String>();
                        // Without a component type, only the base table, resource and network rows
                        // are copied.
                        if(mapTo != null){
                           Criteria snmpMappingCriteria  = new Criteria((Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID")),mapTo, QueryConstants.EQUAL);
                           Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping",snmpMappingCriteria);
                            while(snmpMappingRows.hasNext()){
                                Row snmpMappingRow = (Row)snmpMappingRows.next();
                                String tableName = (String)snmpMappingRow.get("TABLENAME");
                                tableNames.add(tableName);
                            }
                        }
                        if(scannedDO.containsTable(baseTableName)){
                            Iterator baseTableRows=scannedDO.getRows(baseTableName);
                            while(baseTableRows.hasNext()){
                                String deviceName=null;
                                try{
                                    // Each device gets its own DataObject, so a failure touches
                                    // only that device.
                                    DataObject networkDeviceDO= DataAccessUtil.getInstance().constructDataObject();
                                    Row baseTableRow=(Row)baseTableRows.next();
                                    Long ciId= (Long)baseTableRow.get("CIID");
                                    // Copied rows lose their id columns, and child rows are
                                    // relinked to the CIID of this new row rather than the scanned
                                    // ciId.
                                    Row baseTableNewRow = getNewRow(baseTableRow);
                                    networkDeviceDO.addRow(baseTableNewRow);

                                    if(tableNames.size() > 0){
                                        for(int j = 0; j < tableNames.size(); j++){
                                            String tableName=tableNames.get(j);
                                            Criteria criteria = new Criteria(Column.getColumn(tableName, "CIID"), ciId, QueryConstants.EQUAL);
                                            Iterator rows = scannedDO.getRows(tableName, criteria);
                                            while(rows.hasNext()){
                                                Row row = (Row)rows.next();
                                                Row newRow = getNewRow(row);
                                                newRow.set("CIID", baseTableNewRow.get("CIID"));
                                                networkDeviceDO.addRow(newRow);
                                            }
                                        }
                                    }

                                    logger.log(Level.INFO, "networkDeviceDO " + networkDeviceDO);
                                    Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL);
                                    String model = null;
                                    Row resourceRow = scannedDO.getRow("Resources",resourceCriteria);
                                    Row newResourceRow = null;
                                    // When no resource row carries this CIID directly, the
                                    // UVHValues row whose pattern is "CI:ciid:" plus the id gives
                                    // the value to search by. For example, ciId 42 gives the
                                    // pattern CI:ciid:42. A missing UVHValues row throws, and that
                                    // device is counted as failed.
                                    if(resourceRow == null){
                                        Criteria uvhValuesCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "CI:ciid:"+ciId.toString(), QueryConstants.EQUAL);
                                        Row uvhValuesRow = scannedDO.getRow("UVHValues",uvhValuesCriteria);
                                        Object genValues = uvhValuesRow.get("GENVALUES");
                                        resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"), genValues, QueryConstants.EQUAL);
                                        resourceRow = scannedDO.getRow("Resources",resourceCriteria);
                                    }
                                    if(resourceRow != null){
                                        newResourceRow = getNewRow(resourceRow);
                                        newResourceRow.set("CIID", baseTableNewRow.get("CIID"));
                                    }
                                    logger.log(Level.INFO, "Resource Row " + resourceRow + " newResourceRow " + newResourceRow);
                                    // The device name and model are set only when a resource row
                                    // is found. Otherwise a null name is passed to the check
                                    // below.
                                    if(resourceRow != null){
                                        networkDeviceDO.addRow(newResourceRow);
                                        deviceName = (String)resourceRow.get("RESOURCENAME");
                                        Object componentId = resourceRow.get("COMPONENTID");
                                        logger.log(Level.INFO, "deviceName " + deviceName + " componentId " + componentId);
                                        Criteria componentCriteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL);
                                        Row componentRow = scannedDO.getRow("ComponentDefinition", componentCriteria);
                                        model = (String)componentRow.get("COMPONENTNAME");
                                        logger.log(Level.INFO, "componentRow " + componentRow + " model " + model);
                                    }
                                    if(resourceRow != null && scannedDO.containsTable("NetworkInfo")){
                                        Object resId = resourceRow.get("RESOURCEID");
                                        Criteria networkInfoCriteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resId, QueryConstants.EQUAL);
                                        Iterator networkInfoRows = scannedDO.getRows("NetworkInfo",networkInfoCriteria);
                                        while(networkInfoRows.hasNext()){
                                            Row networkInfoRow = (Row)networkInfoRows.next();
                                            Row newNetworkInfoRow = getNewRow(networkInfoRow);
                                            // Network rows are relinked to the new resource row's
                                            // id.
                                            newNetworkInfoRow.set("WORKSTATIONID", newResourceRow.get("RESOURCEID"));
                                            networkDeviceDO.addRow(newNetworkInfoRow);
                                        }                
                                    }
                                    logger.log(Level.INFO, "deviceName " + deviceName + " model " + model);
                                    NetworkEntitiesAuditUtil neAuditUtil = new NetworkEntitiesAuditUtil();
                                    Long availableResourceId = null;
                                    availableResourceId= neAuditUtil.checkIfDeviceExists(deviceName, networkDeviceDO);
                                    // A device found on the central server is updated; otherwise
                                    // it is added.
                                    if(availableResourceId == null){
                                        neAuditUtil.addAsset(model,deviceName,networkDeviceDO,mapTo,siteId,true);
                                    }
                                    else{
                                        neAuditUtil.updateAsset(model,deviceName,availableResourceId,networkDeviceDO,mapTo,siteId,true);
                                    }
                                }catch(Exception e){
                                    failedImportNetworkDevicesCount=failedImportNetworkDevicesCount+1;
                                    DistributedScanLoggerAction.importLog(ciTypeName + " : " + deviceName, e);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Exceptions thrown outside the per-device try, such as while parsing or rewriting a file,
        // are not counted; they propagate to the caller.
        return failedImportNetworkDevicesCount;
    }

    // Copies a row without its id columns so that new ids get generated on add
    private Row getNewRow(Row row) throws Exception{
        String tableName = row.getTableName();
        List pkcols = row.getPKColumns();
        List columns = row.getColumns();
        Row newRow = new Row(tableName);
        for(int i=0;i<columns.size();i++){
            String column = (String)columns.get(i);
            // The match ignores case. Callers set CIID or WORKSTATIONID again themselves where a
            // link is needed.
            if(!column.equalsIgnoreCase("CIID") && 
                    !column.equalsIgnoreCase("RESOURCEID") && !column.equalsIgnoreCase("WORKSTATIONID") && !column.equalsIgnoreCase("NETWORKID"))
                newRow.set(column,row.get(column));
        }
        return newRow;
    }

    // Rewrites the remote CI type table and its attribute columns to the central server's names
    private void manipulateAttributeNames(String filePath) throws Exception{
        DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
        Document document = builder.parse(new File(filePath));
        String remoteCIType = null;
        String remoteCITypeTableName = null;

        NodeList ciTypeNodeList = document.getElementsByTagName("CIType");
        // When there are several CIType elements, the last one wins. A missing typename or
        // tablename attribute throws.
        for(int i=0;i<ciTypeNodeList.getLength();i++){
            Node node = ciTypeNodeList.item(i);
            NamedNodeMap attributes = node.getAttributes();
            Node ciTypeNameNode = attributes.getNamedItem("typename");
            remoteCIType = ciTypeNameNode.getNodeValue();
            Node ciTypeTableNameNode = attributes.getNamedItem("tablename");
            remoteCITypeTableName = ciTypeTableNameNode.getNodeValue();
        }

        Node baseNode = null;
        // The last scandata element becomes the parent of the rewritten tables.
        NodeList baseNodeList = document.getElementsByTagName("scandata");
        for(int i=0;i<baseNodeList.getLength();i++){
            baseNode  = baseNodeList.item(i);
        }

        NodeList attributesNodeList = document.getElementsByTagName("Attributes");
        HashMap remoteAttributes = getRemoteAttributes(attributesNodeList);

        HashMap centralAttributes = getCentralAttributes(remoteCIType);
        List nodesToBeRemoved = new ArrayList();
        List nodesToBeAdded = new ArrayList();

        HashMap relationalTables=new HashMap();
        NodeList remoteCITyTableList = document.getElementsByTagName(remoteCITypeTableName);
        for(int i=0; i<remoteCITyTableList.getLength(); i++){
            Node node = remoteCITyTableList.item(i);
            NamedNodeMap attributes = node.getAttributes();
            // When there is no central table name, the remote element is left unchanged.
            String citypeName=getCentralCITypeTableName(remoteCIType);
            if(citypeName!=null){
                Element centralTable = document.createElement(citypeName);
                for(int j=0;j<attributes.getLength();j++){
                    Node attributeNode = attributes.item(j);
                    String nodeName =attributeNode.getNodeName();
                    String nodeValue = attributeNode.getNodeValue();

                    // Only attribute_ columns are renamed. Other columns keep their names, and
                    // every name is written in lower case.
                    if (nodeName.indexOf("attribute_")!=-1){
                        HashMap infoMap = (HashMap)remoteAttributes.get(nodeName.toUpperCase());
                        String remoteAttributeName = (String)infoMap.get("attribute");
                        nodeName = (String)centralAttributes.get(remoteAttributeName);
                        // An attribute the central type lacks is created here, and the central map
                        // is reloaded so that later columns and rows find it instead of creating
                        // it again.
                        if(nodeName == null){
                            nodeName = addMissingRemoteServerAttribute(remoteCIType, infoMap);
                            centralAttributes = getCentralAttributes(remoteCIType);
                        }
                    }
                    // Attributes whose name or value resolves to null are dropped.
                    if((nodeName != null) && (nodeValue!= null)){
                        centralTable.setAttribute(nodeName.toLowerCase(),nodeValue);
                    }
                }
                // Only child elements that have attributes are copied, and only one level deep.
                // Text and deeper descendants are dropped.
                NodeList remoteNodeList = node.getChildNodes();
                for(int k=0;k<remoteNodeList.getLength();k++){
                    Node remoteNodes = remoteNodeList.item(k);
                    if(remoteNodes.hasAttributes()){
                        Element subNode = document.createElement(remoteNodes.getNodeName());
                        NamedNodeMap attrs=remoteNodes.getAttributes();
                        for(int l=0;l<attrs.getLength();l++){
                            Node attr = attrs.item(l);
                            String nName=attr.getNodeName();
                            String nValue=attr.getNodeValue();
                            subNode.setAttribute(nName,nValue);
                        }
                        centralTable.appendChild(subNode);
                    }
                }
                nodesToBeAdded.add(centralTable);
                nodesToBeRemoved.add(node);
            }
        }

        // Additions and removals are collected first and applied here because getElementsByTagName
        // returns a live list, so changing the tree inside the loop above would shift the list
        // being walked. New elements are appended before the old ones are removed, and removeChild
        // needs each remote table element to be a direct child of the scandata element.
        for(int i=0;i<nodesToBeAdded.size();i++){
            Node newNode = (Node)nodesToBeAdded.get(i);
            baseNode.appendChild(newNode);
        }

        for(int i=0;i<nodesToBeRemoved.size();i++){
            baseNode.removeChild((Node)nodesToBeRemoved.get(i));
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
           // The empty string allows no protocol, so the transform cannot load external
           // stylesheets or DTDs.
           transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
           transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // The document is serialized in memory first, so the file is opened for overwriting only
        // after the transform has succeeded.
        transformer.transform(source, result);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filePath)), "UTF-8"));
        String xmlContent = result.getWriter().toString();
        writer.write(xmlContent, 0, xmlContent.length());
        writer.flush();
        writer.close();
    }


    // Maps each remote column name to the details of its attribute
    private HashMap getRemoteAttributes(NodeList remoteAttributes)throws Exception
    {
        HashMap map = new HashMap();
        for(int i=0; i<remoteAttributes.getLength(); i++){
            Node attributeNode = remoteAttributes.item(i);
            NamedNodeMap nodeMap = attributeNode.getAttributes();
            Node node = nodeMap.getNamedItem("columnname");
            // Attributes elements without a columnname are skipped. attribute, datatypeid and
            // typeoffield are required; description is optional.
            if (node != null){
                HashMap infoMap = new HashMap();
                String key= node.getNodeName();
                String columnValue = node.getNodeValue();

                Node attribute = nodeMap.getNamedItem("attribute");
                String attributeValue = attribute.getNodeValue();

                Node dataType = nodeMap.getNamedItem("datatypeid");
                String dataTypeID = dataType.getNodeValue();

                Node description =  nodeMap.getNamedItem("description");
                if(description != null){
                    String descriptionValue = description.getNodeValue();
                    infoMap.put("description",descriptionValue);
                }

                Node typeoffield = nodeMap.getNamedItem("typeoffield");
                String typeoffieldValue = typeoffield.getNodeValue();

                infoMap.put("attribute",attributeValue);
                infoMap.put("datatypeid",dataTypeID);
                infoMap.put("typeoffield",typeoffieldValue);

                // The map is keyed by the columnname value exactly as written, but the lookup in
                // manipulateAttributeNames upper-cases the XML attribute name first, so a column
                // such as attribute_3 is looked up as ATTRIBUTE_3. A later entry with the same
                // column name replaces an earlier one.
                map.put(columnValue,infoMap);
            }
        }
        return map;
    }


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
													if(canAddUser)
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
													logger.log(Level.INFO,"Error while updating user :" + apiRequest.er.getMessages().get(0).getMessagesJSON(null,false).optJSONArray("messages"));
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
											logger.log(Level.INFO,"Error while addding user :" + apiRequest.er.getMessages().get(0).getMessagesJSON(null,false).optJSONArray("messages"));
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



    /**
     * Reads the named zip from the exportimport directory and posts it as a multipart upload. It
     * records SUCCESS or FAILED and throws on failure. Pass tryCount 1 for a first attempt so a
     * PKIX failure can trigger the one trust-store retry.
     */
    public void sendDataToServer(String fileName, boolean isFromSchedule, int tryCount, JSONObject paramMap) throws Exception {
        Boolean isPkix = false;
        FileInputStream fis = null;
        byte[] byteArray = null;
        // Traversal characters are removed from the caller-supplied name before it is joined to
        // the exportimport directory.
        String zipFilePath = SDDataManager.getInstance().getRootDir() + "exportimport" + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        try {
            File f = new File(zipFilePath);
            fis = new FileInputStream(f);
            // The whole file is held in memory and sent in one write.
            byteArray = new byte[(int) f.length()];
            fis.read(byteArray);
        } catch (Exception e) {
            String message = "Exception while converting the zip file " + fileName + " to byte array.";
            logger.log(Level.SEVERE, message, e);
            populateRemoteStatus("FAILED", "Problem while converting the zip file " + fileName + " to required format.");
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        ByteArrayOutputStream baos = null;
        OutputStream bos = null;

        HttpURLConnection connection = null;
        String message = null;
        OutputStream outputStream = null;
        try {
            Properties serverProps = getServerProps(true);

            connection = getHttpConnection(serverProps, "PushData", null, "false");

            connection.setRequestMethod("POST");

            String attachmentName = "file";
            String attachmentFileName = fileName;
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary = connection.getRequestProperty("Content-Type").split("boundary=")[1];

            connection.setUseCaches(false);

            outputStream = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream), true);

            writer.append("--" + boundary).append(crlf);
            writer.append("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + fileName + "\"").append(crlf);
            writer.append("Content-Type: application/x-zip-compressed").append(crlf);
            writer.append("Content-Transfer-Encoding: binary").append(crlf);
            writer.append(crlf);
            // PrintWriter auto-flush only fires on println, printf and format, never on append.
            // This flush is what pushes the part headers onto the stream before the raw zip bytes.
            // Without it the buffered headers would land after the file content.
            writer.flush();

            outputStream.write(byteArray, 0, byteArray.length);
            outputStream.flush();

            writer.append(crlf);
            writer.append("--" + boundary).append("--").append(crlf);
            // Sends the closing boundary that ends the multipart body before the response is read.
            writer.flush();

            // Reading the response is what completes the request, so every body part must already
            // be flushed by this point.
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            // Any status other than 200 throws from sendErrorMessage. The SUCCESS status below is
            // recorded only for a 200 response.
            if (resp != HttpURLConnection.HTTP_OK) {
                sendErrorMessage(connection, message, resp);
            }
            populateRemoteStatus("SUCCESS", "Data " + fileName + " has been successfully pushed to the central server.");
        } catch (Exception e) {

            if (e.getMessage() != null && e.getMessage().contains("PKIX path building failed")) {
                isPkix = true;
            }
            // A PKIX failure on the first attempt (tryCount 1 or less) is swallowed here, so
            // control falls through to the trust-store retry below. Any other failure, or a PKIX
            // failure on a later attempt, is reported and rethrown.
            if (!isPkix || (isPkix && tryCount > 1)) {
                if (e instanceof UnknownHostException) {
                    message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
                } else if (e instanceof ConnectException) {
                    message = "Unable to connect the central server, please check the host name and port number!!!";
                } else {
                    message = e.getMessage();
                }
                /*
                ** sending an E-Mail on Remote Data Scheduling failures
                */

                Long notificationId = null;

                String notifyTo = getRemoteScheduleNotifyID();

                // A failure mail is sent only for scheduled pushes that have a notify address
                // configured. Manual pushes log the message below instead.
                if ((notifyTo != null) && isFromSchedule) {
                    NotificationFactory notifFactory = NotificationFactory.getInstance();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    PrintStream print = new PrintStream(bytes);
                    e.printStackTrace(print);
                    String supportMailId = "support@helpdesk.example";

                    String productName = SDDataManager.getInstance().getProductName();
                    String mailSubject = productName + " : Unable to push the Remote server data to Central Server";

                    String mailContent = "<html>"
                            + "<title>Error while pushing the data to Central server</title>"
                            + "<style type=\"text/css\">"
                            + " table {"
                            + " border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;"
                            + "border-collapse=collapse;background-color:#FAF0E6;"
                            + " padding:2px; } "
                            + "</style>"
                            + "<body>"
                            + " <table width=\"100%\" border=\"1px\">"
                            + "<tr width=\"100%\"><td width=\"20%\">Message</td><td>"
                            + "Dear Admin,<br><ol>Unable to push the remote server data to central server, So please contact your Administrator [OR] <br>product support for further assistance to fix the below error ";

                    // The stack trace captured in bytes is embedded after the error message.
                    mailContent = mailContent + "and forward this E-Mail and support file(s) to <font color=\"#0000FF\">" + supportMailId + "</font></ol></td></tr> "
                            + "<tr width=\"100%\"><td>Error Message</td><td><ol><br><b><font color='#FF0000'>"
                            + message + "</font></b><br><br><br>" + bytes + "</ol>"
                            + "</td></tr> <tr width=\"100%\"></tr></table></body></html>";

                    Long userID = null;
                    String inlineImages = null;
                    try {
                        String messageId = notifFactory.sendMailNotification(notifyTo, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                        if (messageId != null) {
                            // A notification row is stored only when the mail call returns a
                            // message id.
                            notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyTo, null, null, null);
                        }
                    } catch (Exception ee) {
                        logger.log(Level.INFO, "Exception occured while sending mail to notify the RemoteSchedule failure");
                        ee.printStackTrace();
                    }
                } else {
                    logger.log(Level.INFO, "Cannot able to send notification, as the EMailId for RemoteSchedule Notification is null ");
                }

                populateRemoteStatus("FAILED", "Problem while pushing data to central server." + message);

                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Data scheduling", "Error while pushing data to central Server.", e.toString(), 1, 4);

                // The rethrown exception carries only the resolved message, not the original
                // cause.
                throw new Exception(message);
            }
        } finally {
            // The connection is disconnected before any retry opens a new one.
            close(connection);
        }

        // This runs only after a swallowed PKIX failure. If the stored protocol is not https or
        // the server is not marked trusted, no retry happens. The failure is then recorded and
        // thrown.
        if (isPkix && tryCount <= 1) {
            logger.log(Level.INFO, "PKIX Exception - re try");
            /*
            ** this Properties will be having the details like ProxyEnabled, SiteName, ServerName,
            ** ServerProtocol, SecureConnection, APIKey, ServerPort
            */
            Properties serverProps = getServerProps(false);
            String serverName = (String) serverProps.get("ServerName");
            String serverPort = (String) serverProps.get("ServerPort");
            String serverProtocol = (String) serverProps.get("ServerProtocol");
            String secure = (String) serverProps.get("secureConnection");
            String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");

            if (serverProtocol != null && serverProtocol.equals("https")) {
                if (secure != null && secure.equals("true")) {
                    if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                        logger.log(Level.INFO, "Exception - Going to add trust");
                        // The true flag creates the module trust store. The branch below passes
                        // false to update the one that already exists. parseInt throws if the
                        // stored port is absent or not numeric.
                        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), true, paramMap);
                    } else {
                        logger.log(Level.INFO, "Exception - Going to update trust");
                        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), false, paramMap);
                    }
                    // The retry passes tryCount 2, so a second PKIX failure is reported instead of
                    // retried again. This caps the recursion at one extra attempt.
                    sendDataToServer(fileName, isFromSchedule, 2, paramMap);
                    return;
                }
            }
            populateRemoteStatus("FAILED", "Problem while pushing data to central server. PKIX path building failed");
            throw new Exception("PKIX path building failed");
        }
    }

    /*
    ** returns the mailId to which remoteDataScheduling failure message is sent
    */
    private String getRemoteScheduleNotifyID() throws Exception {
        boolean toReturn = true;
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", QueryConstants.LIKE, false);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", QueryConstants.LIKE, false);
        Criteria criteria2 = criteria.and(criteria1);
        Row row = dObj.getRow("GlobalConfig", criteria2);

        String notifyTo = null;

        // Returns null when no RemoteDataSchedule NOTIFYTO entry exists in the cached global
        // config.
        if (row != null) {
            notifyTo = (String) row.get("PARAMVALUE");
        }
        return notifyTo;
    }

    private void sendErrorMessage(HttpURLConnection connection, String message, int resp) throws Exception {
        Map headerFields = connection.getHeaderFields();
        logger.log(Level.INFO, "Connection headers  {0} ", new Object[]{headerFields});
        String headerName = null;
        String headerValue = null;
        int headerFieldSize = headerFields.size();
        // Header indexes start at 1, so entry 0 is skipped. The checks run in order and the first
        // matching header value decides the message.
        for (int i = 1; i <= headerFieldSize; i++) {
            headerValue = connection.getHeaderField(i);
            System.out.println("headerValue " + headerValue);
            if (headerValue != null) {
                if (headerValue.indexOf("Authentication Failed") != -1) {
                    throw new Exception("Authentication failed while trying to login in to central server with the credentials provided.");
                } else if (headerValue.indexOf("Not enough privilege to add") != -1) {
                    throw new Exception("SD Admin privilege is required to perform this action!!!");
                } else if (headerValue.indexOf("Site Not Available") != -1) {
                    throw new Exception("The site configured is not available in the central server.");
                } else if (headerValue.indexOf("Illegal Access") != -1) {
                    throw new Exception("AssetExplorer server is denied to import the data because of illegal access.");
                } else if (headerValue.indexOf("compliance running") != -1) {
                    throw new Exception("Calculating software compliance is in progress in central server. so please try again after some time.");
                } else if (headerValue.indexOf("API Key Missing") != -1) {
                    throw new Exception("API Key not found in the request.");
                } else if (headerValue.indexOf("Build doesnt match, upgrade remote") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade remote");
                    // Skips the 34-character marker plus one separator character. For example,
                    // "Build doesnt match, upgrade remote 14300" yields "14300", which is reported
                    // as the central build.
                    String centralBuildNumber = headerValue.substring(beginIndex + 35);
                    System.out.println("buildNumberString " + centralBuildNumber);
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();
                    String failureMessage = "Remote server is in a older version(" + remoteBuildNumber + ")." + "Kindly upgrade to the version compatible with central server(" + centralBuildNumber + ").";
                    throw new Exception(failureMessage);
                } else if (headerValue.indexOf("Build doesnt match, upgrade central") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade central");
                    // Skips the 35-character marker plus two separator characters. For example,
                    // "Build doesnt match, upgrade central: 14300" yields "14300".
                    String centralBuildNumber = headerValue.substring(beginIndex + 37);
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();
                    String failureMessage = "Central server is in a older version(" + centralBuildNumber + ")." + "Kindly upgrade to the version compatible with remote server(" + remoteBuildNumber + ").";
                    throw new Exception(failureMessage);
                } else if (headerValue.indexOf("Writing to file failed") != -1) {
                    throw new Exception("Pushing the file to the central server failed.");
                }
            }
        }
        // This method always throws. When no header matches, this generic failure is used, so a
        // non-200 response can never fall through to the SUCCESS status.
        throw new Exception("Pushing the file to the central server failed.");
    }

    private HttpURLConnection getHttpConnection(Properties serverProps, String operation, String test, String handShake) throws Exception {
        String serverName = (String) serverProps.get("ServerName");
        String serverPort = (String) serverProps.get("ServerPort");
        String serverProtocol = (String) serverProps.get("ServerProtocol");
        // Any protocol value other than https, including null, becomes http.
        if ("https".equalsIgnoreCase(serverProtocol)) {
            serverProtocol = "https";
        } else {
            serverProtocol = "http";
        }
        if (serverName != null) {
            serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
        }
        // Throws NumberFormatException for a non-numeric port, so a bad value fails before any URL
        // is built.
        if (serverPort != null) {
            // validates that the port is numeric
            Long.parseLong(serverPort);
        }
        String apiKey = (String) serverProps.get("apiKey");
        String site = (String) serverProps.get("Site");
        String siteName = (String) serverProps.get("SiteName");
        String param = null;
        // A null or empty API key means no connection is opened and "API Key Missing" is thrown.
        if (apiKey != null && !"".equals(apiKey)) {
            param = "?apiKey=" + URLEncoder.encode(apiKey) + "&operation=" + operation;

            if (siteName != null) {
                param = param + "&siteName=" + URLEncoder.encode(siteName);
            }
            if (site != null) {
                param = param + "&siteId=" + site;
            }
            param = param + "&buildnumber=" + SDDataManager.getInstance().getBuildNumber();
            param = param + "&PORTALID=" + MDHSettings.getInstance().getDefaultHelpdeskId();
            if (test != null && test.equals("true")) {
                param = param + "&test=" + URLEncoder.encode("true");
            }
            String urlString = serverProtocol + "://" + serverName + ":" + serverPort + "/discoveryServlet/RemoteDataServlet";
            urlString = urlString + param;
            // URLEncoder already turns spaces into '+', so this replacement only touches parts
            // appended without encoding, such as the site id and server name.
            urlString = urlString.replaceAll(" ", "%20");
            URL url = new URL(urlString);
            HttpURLConnection connection = null;
            /*
            ** if the serverProtocol is https, then create SSLConnection with Proxy Setting
            */

            if (urlString.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection(getProxy(serverProps.get("IsProxyEnabled") == null ? "false" : (String) serverProps.get("IsProxyEnabled")));

                // The handShake argument picks the trust store. "false" uses the
                // DistributedAssetScan module store and "true" uses the
                // DistributedAssetScanHandshake store, each only when it is configured. Every
                // other case falls back to the JRE store below.
                if ("false".equals(handShake) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                    logger.log(Level.INFO, "https mode - using custom trust");
                    ((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("DistributedAssetScan"));
                } else if ("true".equals(handShake) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                    logger.log(Level.INFO, "https mode - using custom trust");
                    ((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("DistributedAssetScanHandshake"));
                } else {
                    logger.log(Level.INFO, "https mode - using standard");
                    String keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator;
                    //trust store selection
                    File file = new File(keyStoreFilePath + "jssecacerts");
                    // Within the product's own jre directory, jssecacerts is preferred over
                    // cacerts when it exists.
                    if (file.exists()) {
                        keyStoreFilePath = keyStoreFilePath + "jssecacerts";
                    } else {
                        keyStoreFilePath = keyStoreFilePath + "cacerts";
                    }

                    try {
                        try (
                                FileInputStream fin = new FileInputStream(keyStoreFilePath)
                        ) {
                            /*
                            ** initializing the key-store for usage in the ssl communication certificates
                            */
                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            keyStore.load(fin, "changeit".toCharArray());
                            SSLContext sc = SSLContext.getInstance("TLS");
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init(keyStore);
                            // Only the first trust manager from the default factory is used, and
                            // it is wrapped in SDPTrustManager.
                            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                            SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
                            sc.init(null, new TrustManager[]{tm}, null);
                            ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception - https mode - using standard");
                        ex.printStackTrace();
                        throw ex;
                    }

                }
            } /*
            ** if the serverProtocol is http, then create URLConnection with Proxy Setting
            */ else {
                connection = (HttpURLConnection) url.openConnection(getProxy(serverProps.get("IsProxyEnabled") == null ? "false" : (String) serverProps.get("IsProxyEnabled")));

            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            String boundary = "===" + System.currentTimeMillis() + "===";
            // Only PushData requests declare a multipart body. Every other operation is sent as
            // plain/text.
            if ("PushData".equalsIgnoreCase(operation)) {
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            } else {
                connection.setRequestProperty("Content-Type", "plain/text");
            }
            return connection;
        } else {
            throw new Exception("API Key Missing");
        }
    }

    public Properties getServerProps(boolean throwException) throws Exception {
        Properties prop = new Properties();
        Criteria criteria = new Criteria(new Column("CentralServerSettings", "SERVERNAME"), null, QueryConstants.NOT_EQUAL);
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("CentralServerSettings", criteria);
        // When the table is absent, an empty Properties is returned unless throwException is set.
        // Readers must then handle missing keys.
        if (serverConfigDO.containsTable("CentralServerSettings")) {
            // Only the first configured row is read.
            Row serverConfigRow = serverConfigDO.getFirstRow("CentralServerSettings");
            if (serverConfigRow != null) {
                String siteName = (String) serverConfigRow.get("SITENAME");
                // Empty site and server names are left out rather than stored as empty strings.
                if (siteName != null && !"".equals(siteName)) {
                    prop.put("SiteName", siteName);
                }

                String serverName = (String) serverConfigRow.get("SERVERNAME");
                if (serverName != null && !"".equals(serverName)) {
                    prop.put("ServerName", serverName);
                }

                String serverPort = Long.toString(serverConfigRow.getLong("SERVERPORT").longValue());
                if (serverPort != null) {
                    prop.put("ServerPort", serverPort);
                }
                String serverProtocol = serverConfigRow.getBoolean("ISHTTPS").booleanValue() ? "https" : "http";
                if (serverProtocol != null) {
                    prop.put("ServerProtocol", serverProtocol);
                }

                String isProxyEnabled = Boolean.toString(serverConfigRow.getBoolean("ISPROXYSERVER").booleanValue());
                if (isProxyEnabled != null) {
                    prop.put("IsProxyEnabled", isProxyEnabled);
                }

                String isTrusted = Boolean.toString(serverConfigRow.getBoolean("ISTRUSTED").booleanValue());
                if (isTrusted != null) {
                    // Stored under "secureConnection", which is the key the PKIX retry reads to
                    // decide whether to trust the server.
                    prop.put("secureConnection", isTrusted);
                }
                String APIKey = (String) serverConfigRow.get("APIKEY");
                if (APIKey != null) {
                    prop.put("apiKey", APIKey);
                }
            }
        } else {
            if (throwException) {
                throw new Exception("Central Server Settings is not configured. This needs to be configured for pushing data to the central server");
            }
        }
        return prop;
    }

    private void close(HttpURLConnection connection) {

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private Proxy getProxy(String isProxyEnabled) throws Exception {
        // Only the exact string "true" enables the proxy. Callers pass "false" when the setting is
        // absent.
        if (isProxyEnabled.equals("true")) {
            ProxySettingsForm psf = ProxySettingsUtil.getInstance().getProxyDetails();
            Proxy proxyVal = null;
            String proxyServerName = psf.getProxyHost();
            String proxyServerPort = psf.getProxyPort();
            String proxyUserName = psf.getProxyUserName();
            String proxyPassword = psf.getProxyPassword();
            if (proxyServerPort != null) {
                // validates that the port is numeric
                Long.parseLong(proxyServerPort);
            }
            // A proxy is returned only when a host name is present. An enabled proxy with a blank
            // host falls back to a direct connection.
            if ((proxyServerName != null) && (!proxyServerName.isEmpty())) {
                proxyServerName = SecurityUtil.getInstance().removeURLCharacters(proxyServerName);
                String proxyUsername = proxyUserName;
                String proxypassword = proxyPassword;
                String proxyServer = proxyServerName;
                int proxyPort = new Integer(proxyServerPort.trim()).intValue();
                SocketAddress sockAddress = new InetSocketAddress(proxyServer, proxyPort);
                proxyVal = new Proxy(Proxy.Type.HTTP, sockAddress);
                if ((proxyUsername != null) && (proxyPassword != null)) {
                    // Authenticator.setDefault is JVM-wide. Each call with credentials replaces
                    // the authenticator used by every connection in the process, not just this
                    // one.
                    Authenticator.setDefault(
                            new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxyUsername, proxypassword.toCharArray());
                        }
                    }
                    );
                }
                return proxyVal;
            }
        }
        return Proxy.NO_PROXY;
    }

    //inserted DataPushStatus
    public void populateRemoteStatus(String status, String message) throws Exception {
        // Each call adds a new RemoteDataInfo row, so push results accumulate as a history rather
        // than overwriting one record.
        DataObject remoteDataInfoDO = ResourcesUtil.getInstance().constructDataObject();
        Row remoteDataInfoRow = new Row("RemoteDataInfo");
        remoteDataInfoRow.set("DATAPUSHEDDATE", Long.valueOf(System.currentTimeMillis()));
        remoteDataInfoRow.set("DATAPUSHSTATUS", status);
        remoteDataInfoRow.set("DATAPUSHCOMMENTS", message);
        remoteDataInfoDO.addRow(remoteDataInfoRow);
        ResourcesUtil.getInstance().add(remoteDataInfoDO);
    }

    /**
     * A name for data received on the central server that neither of its folders holds, a pushed zip
     * (remotedata) nor an upload (bin/exportimport): deleting a CentralDataInfo row removes its DATA
     * from both.
     */
    public String getCentralDataFileName(String fileName) throws Exception {
        String root = SDDataManager.getInstance().getRootDir();
        for (String name = null; !fileName.equals(name);) {
            name = fileName;
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(root + "remotedata", AttachmentUtil.getInstance().checkAndUpdateFileName(root + "bin" + File.separator + "exportimport", name));
        }
        return fileName;
    }

    //records data received in the central server
    public void populateCentralDetails(String fileName, Long siteId) throws Exception {
        DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
        centralDataInfoDetailsRow.set("DATA", fileName);
        centralDataInfoDetailsRow.set("SITEID", siteId);
        centralDataInfoDetailsRow.set("RECEIVEDTIME", Long.valueOf(System.currentTimeMillis()));
        centralDataInfoDetailsRow.set("IMPORTSTATUS", "Received");
        centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
        ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
    }



 
  public DataObject populateCentralDO(String fileName, Long siteId) throws Exception{
      DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
      Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
      centralDataInfoDetailsRow.set("DATA", fileName);
      centralDataInfoDetailsRow.set("SITEID", siteId);
      centralDataInfoDetailsRow.set("IMPORTSTATUS",   "Processing");
      centralDataInfoDetailsRow.set("RECEIVEDTIME",   System.currentTimeMillis());
      centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
      centralDataInfoDetailsDO = ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
      return centralDataInfoDetailsDO;
  }
  
    public void updateCentralDataStatus(Row centralDataRow, String status, String message) throws Exception {
        if (centralDataRow != null) {
            Long centralDataId = (Long) centralDataRow.get("CENTRALDATAID");
            Criteria criteria = new Criteria(new Column("CentralDataInfo", "CENTRALDATAID"), centralDataId, QueryConstants.EQUAL);
            DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
            if (cdsDO.containsTable("CentralDataInfo")) {
                updateCentralDataStatus(cdsDO, status, message);
            }
        }
    }
    
  public void updateCentralDataStatus(DataObject centralDataDo, String status, String message) throws Exception{
        Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");       
        centralInfoRow.set("IMPORTSTATUS", status);
        centralInfoRow.set("COMMENTS", message);
        centralInfoRow.set("IMPORTEDTIME", System.currentTimeMillis());       
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
  }
  
  public void updateCentralDataFileName(DataObject centralDataDo, String fileName) throws Exception{
        Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");       
        centralInfoRow.set("DATA", fileName);
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
  }


  private Long getDepartmentId(DataObject scannedDO, Long siteId,Object user_Id, boolean isUserAlreadyAvailable)throws Exception{
        Long returnDeptId = null;
        Row userDepartmentRow=new Row("UserDepartment");
        userDepartmentRow.set("USERID",user_Id);
        userDepartmentRow=scannedDO.findRow(userDepartmentRow);
        Row deptDefRow = null;
        if (userDepartmentRow!=null){
            Object deptId=userDepartmentRow.get("DEPTID");
            deptDefRow=new Row("DepartmentDefinition");
            deptDefRow.set("DEPTID",deptId);
            deptDefRow=scannedDO.findRow(deptDefRow);
        }
      logger.log(Level.INFO, "After transaction "+ResourcesUtil.getInstance().getUserTransaction().getStatus());
       if(!isUserAlreadyAvailable){
      if (deptDefRow!=null){
          String deptName=(String)deptDefRow.get("DEPTNAME");
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
          if(siteId != null){
             deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
          } else{
              deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
          }          
          DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
          if(!deptDO.containsTable("DepartmentDefinition")){
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName(deptName);
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName(deptName);
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              return (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
          }else{
              return (Long) (deptDO.getFirstValue("DepartmentDefinition","DEPTID"));
          }
      } else if(deptDefRow == null && siteId != null){
          SelectQuery sql=new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
          sql.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"), "General", QueryConstants.EQUAL);
          deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteId, QueryConstants.EQUAL));
          sql.setCriteria(deptCriteria);
          DataObject deptDO = DataAccessUtil.getInstance().get(sql);
          if(deptDO.containsTable("DepartmentDefinition")){
             return (Long) (deptDO.getFirstValue("DepartmentDefinition", "DEPTID"));
          }else{
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName("General");
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName("General");
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              Long deptId = (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
              Map<String,Object> paraMap=new HashMap<String,Object>();
              paraMap.put("module","department");
              paraMap.put("operation","add");
              paraMap.put("entityId", deptId);
              AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(departmentDo, null, paraMap);
              return deptId;
          }
      }
       }else{  
     if (deptDefRow!=null){
          String deptName=(String)deptDefRow.get("DEPTNAME");
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
          if(siteId != null){
             deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
          } else{
              deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
          }
          DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
          if(!deptDO.containsTable("DepartmentDefinition")){
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName(deptName);
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName(deptName);
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              return (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
          }else{
              return (Long) (deptDO.getFirstValue("DepartmentDefinition","DEPTID"));
          }   
         }else if(deptDefRow == null && siteId != null){
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
          deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
          DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
          Row deptRow =null;
          if(!deptDO.containsTable("DepartmentDefinition")){
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName("General");
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName("General");
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              return (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
          }else{
              return (Long) (deptDO.getFirstValue("DepartmentDefinition","DEPTID"));
          }
          }
    }
        logger.log(Level.INFO, "returnDeptId ....."+returnDeptId);
        return returnDeptId;                   
   }
  
    private String getBuildNumber(Long cTime) throws Exception {
        String fileName = File.separator + "buildInfo.xml";
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime;
        fileName = directory + fileName;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
        Document doc = docBuilder.parse(fileName);
        return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
       
    } 

    public JSONObject getRemoteSites(int tryCount, JSONObject paramMap) throws Exception {
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        Boolean isPkix = false;
        JSONObject result = new JSONObject();
        try {
            Properties serverProps = getServerProps(true);
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps, "GetSites", null, "false");
            connection.setRequestMethod("POST");
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            result.put("status", resp);
            if (resp != HttpURLConnection.HTTP_OK) {
                sendErrorMessage(connection, message, resp);
            }
            connection.getHeaderField("SiteList");
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            JSONObject jobj = new JSONObject(bstream.readLine());
            if (jobj != null && !jobj.isEmpty()) {
                result.put("sites", jobj);
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("PKIX path building failed")) {
                isPkix = true;
                result.put("status", 4001);
            }
            if (e instanceof UnknownHostException) {
                message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
            } else if (e instanceof ConnectException) {
                message = "Unable to connect the central server, please check the host name and port number!!!";
            } else {
                message = e.getMessage();
            }
            result.put("message", message);
            e.printStackTrace();
        } finally {
            if (bstream != null) {
                try {
                    bstream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            close(connection);
        }
        // On a certificate path failure, store the server's certificate and retry once
        if (isPkix && tryCount <= 1) {
            logger.log(Level.INFO, "PKIX Exception - re try");
            Properties serverProps = getServerProps(false);
            String serverName = (String) serverProps.get("ServerName");
            String serverPort = (String) serverProps.get("ServerPort");
            String serverProtocol = (String) serverProps.get("ServerProtocol");
            String secure = (String) serverProps.get("secureConnection");
            String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");
            if (serverProtocol != null && serverProtocol.equals("https") && secure != null && secure.equals("true")) {
                if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                    logger.log(Level.INFO, "Exception - Going to add trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled,"DistributedAssetScan",serverName, Integer.parseInt(serverPort), true, paramMap);
                } else {
                    logger.log(Level.INFO, "Exception - Going to update trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled,"DistributedAssetScan",serverName, Integer.parseInt(serverPort), false, paramMap);
                }
                
                return getRemoteSites(2, paramMap);
            }
        }
        return result;
    }



    public Long testConnection(HttpServletRequest request) {
        JSONObject hStatus =new JSONObject() ;
        Long status_code = null;
        try {
            HttpURLConnection connection=null;
            JSONObject paramMap = new JSONObject();
            String userAgent = request.getHeader("user-Agent");
            if(userAgent!=null){
                paramMap.put("user_agent", userAgent);
            }
            String ipAddress = request.getRemoteAddr();
            if(ipAddress!=null){
                paramMap.put("ip_address", ipAddress);
            }
            String serverName = request.getParameter("serverName");
            String serverPort = request.getParameter("serverPort");
            String serverProtocol = request.getParameter("serverProtocol");
            String apiKey = request.getParameter("apiKey");
            String isProxy = request.getParameter("isProxy");
            String secureConnection = request.getParameter("secureConnection");
            String isHandshake = request.getParameter("isHandshake");
            Properties serverProps = new Properties();
            if (serverName == null || serverName.equals("")) {
                logger.log(Level.SEVERE, "ServerName not found");
                throw (new Exception("ServerName not found"));
            }
            serverProps.put("ServerName", serverName);
            if (serverPort == null || serverPort.equals("")) {
                logger.log(Level.SEVERE, "ServerPort not found");
                throw (new Exception("ServerPort not found"));
            }
            serverProps.put("ServerPort", serverPort);
            if (serverProtocol == null || serverProtocol.equals("")) {
                logger.log(Level.SEVERE, "ServerProtocol not found");
                throw (new Exception("ServerProtocol not found"));
            }
            serverProps.put("ServerProtocol", serverProtocol);
            if(apiKey!=null && !apiKey.equals("") && !(apiKey.equals("false"))){
                serverProps.put("apiKey", SecurityUtil.getInstance().decryptDataWithRSA(apiKey));
            }else{
                Properties Props= getServerProps(false);
                String apiKeyFromDB = (String)Props.get("apiKey");
                if(apiKeyFromDB==null || apiKeyFromDB.equals("")){
                    logger.log(Level.SEVERE, "Api key not found");
                    throw (new Exception("Api key not found"));
                }
                serverProps.put("apiKey", apiKeyFromDB);
            }
           
            if(secureConnection!=null && secureConnection.equals("true")){
                    serverProps.put("secureConnection", "true");
            }
            if (isProxy != null && isProxy.equals("true")) {
                    try{
                        Criteria criteria = new Criteria(new Column("NetworkProxyDetails", "HOST"), null, QueryConstants.NOT_EQUAL);
                        DataObject proxySettingDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", criteria);
                        Row proxySettingRow = proxySettingDO.getFirstRow("NetworkProxyDetails");
                        String proxyServerName = (String) proxySettingRow.get("HOST");
                        String proxyServerPort = (String) proxySettingRow.get("PORT");
                        String proxyUserName = (String) proxySettingRow.get("USERNAME");
                        String proxyPassword = (String) proxySettingRow.get("PASSWORD");
                        if (proxyServerName != null && !proxyServerName.equals("") && proxyServerPort != null && !proxyServerPort.equals("") ) {
                            serverProps.put("IsProxyEnabled", "true");
                        }
                    }catch(Exception e){
                        logger.log(Level.SEVERE, "Exception : proxy server need to configured");
                        status_code=911L;
                        return status_code;
                    }
            }else{
                serverProps.put("IsProxyEnabled", "false");
            }
            if ("https".equals(serverProtocol)) {
              
               hStatus = PKIXPathUtil.getInstance().getHandshakeStatus(isProxy, serverName,Integer.parseInt(serverPort));
            
                logger.log(Level.INFO, "Test Connection Handshake statue: "+hStatus);
                if (hStatus != null && hStatus.has("status") && hStatus.getString("status") != null && "success".equals(hStatus.getString("status"))) {
                status_code=200L;
                }else{
                   if(hStatus.has("code") && hStatus.optLong("code")!=0){
                      status_code=hStatus.optLong("code");
                               if (secureConnection != null && "true".equals(secureConnection)) {
                                  if(4001L==status_code){
                                       // Trust the server's certificate for this handshake-only test
                                       if ("true".equals(isHandshake)) {
                                          logger.log(Level.INFO, "handshake only");
                                          if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                                                logger.log(Level.INFO, "Going to add trust-h");
                                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule( isProxy,"DistributedAssetScanHandshake",serverName, Integer.parseInt(serverPort), true, paramMap);
                                            } else {
                                          logger.log(Level.INFO, "Going to update trust-h");
                                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxy,"DistributedAssetScanHandshake",serverName, Integer.parseInt(serverPort), false, paramMap);
                                          }
                                       }else{
                                            logger.log(Level.INFO, "connection handshake");
                                       }
                                  }else{
                                      return status_code;
                                  }
                               }else{
                                   return status_code;
                               }
                    }else{
                    status_code=5000L;
                      return status_code;
                    }
            }
             }
           

            connection = getHttpConnection(serverProps, "GetSites", "true", isHandshake);
            try {
            connection.setRequestMethod("POST");
            int resp = connection.getResponseCode();
                try {
                    status_code = (long) resp;
                    logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                } catch (Exception e) {
                       logger.log(Level.INFO, "Connection Response changed to general ");
                    status_code = 5000L;
                }
            } finally {
                close(connection);
            }
          if ("true".equals(isHandshake) && "https".equals(serverProtocol)&& PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")){
              logger.log(Level.INFO, "Going to undo trust-h");
                PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScanHandshake", null, paramMap);
            
          }
    
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION DURING TEST CONNECTION");
            e.printStackTrace();
            status_code = status_code == null ? 5000L : status_code;
       
        } 
        return status_code;
    }


    

    /**
     * The DataObject with the characters that XML 1.0 cannot hold taken out of its text values.
     */
    private DataObject removeAllUnwantedCharacters(DataObject dataObject) throws Exception
    {
        for (String table : ((WritableDataObject) dataObject).getTableNames()) {
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (String column : row.getColumns()) {
                    Object value = row.get(column);
                    if (value instanceof String) {
                        row.set(column, ((String) value).replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", ""));
                    }
                }
            }
        }
        return dataObject;
    }

    private void copyFile(String destPath, String srcPath) throws Exception
    {
        Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Adds the exported domains (by name) and their organizational units (by name in the domain)
     * that this server lacks. Domains are shared by all sites and accounts here.
     */
    private void addDomainInfo(DataObject domainDO, Long siteOrAccountId) throws Exception
    {
        Iterator domains = domainDO.getRows("DomainInfo");
        while (domains.hasNext()) {
            Row domain = (Row) domains.next();
            Long domainId = CSVAssetUtil.getInstance().getDomainId((String) domain.get("DOMAINNAME"), true);
            Iterator units = domainDO.getRows("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domain.get("DOMAINID"), QueryConstants.EQUAL));
            while (units.hasNext()) {
                localOU(domainId, (String) ((Row) units.next()).get("OUNAME"));
            }
        }
    }

    /** The organizational unit of the name in the domain, added when missing. */
    private Object localOU(Long domainId, String name) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), name, QueryConstants.EQUAL));
        DataObject unitDO = persistenceRemote.get("ADOrganizationalUnits", criteria);
        if (!unitDO.containsTable("ADOrganizationalUnits")) {
            Row unit = new Row("ADOrganizationalUnits");
            unit.set("DOMAINID", domainId);
            unit.set("OUNAME", name);
            unitDO.addRow(unit);
            persistenceRemote.add(unitDO);
        }
        return unitDO.getFirstValue("ADOrganizationalUnits", "OUID");
    }

    /**
     * Links the new workstation to this server's domain and organizational unit of the names the
     * exported workstation had.
     */
    private void handleDomainInfo(Object wsId, DataObject scannedDO, DataObject workstationDO) throws Exception
    {
        Object newId = workstationDO.getFirstRow("Resources").get("RESOURCEID");
        Row link = scannedDO.getRow("SystemInfoDomain", new Criteria(Column.getColumn("SystemInfoDomain", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        Row domain = link == null ? null : scannedDO.getRow("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), link.get("DOMAINID"), QueryConstants.EQUAL));
        if (domain != null) {
            Row row = new Row("SystemInfoDomain");
            row.set("WORKSTATIONID", newId);
            row.set("DOMAINID", CSVAssetUtil.getInstance().getDomainId((String) domain.get("DOMAINNAME"), true));
            workstationDO.addRow(row);
        }
        link = scannedDO.getRow("SystemADOUInfo", new Criteria(Column.getColumn("SystemADOUInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        Row unit = link == null ? null : scannedDO.getRow("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), link.get("OUID"), QueryConstants.EQUAL));
        if (unit != null && domain != null) {
            Row row = new Row("SystemADOUInfo");
            row.set("WORKSTATIONID", newId);
            row.set("OUID", localOU(CSVAssetUtil.getInstance().getDomainId((String) domain.get("DOMAINNAME"), true), (String) unit.get("OUNAME")));
            workstationDO.addRow(row);
        }
    }

    /**
     * Copies the rows of the table that belong to the exported workstation, linked to the new one
     * (generated ids are made anew).
     */
    private void addInfo(String tableName, Object wsId, DataObject scannedDO, DataObject workstationDO) throws Exception
    {
        Object newId = workstationDO.getFirstRow("Resources").get("RESOURCEID");
        Iterator rows = scannedDO.getRows(tableName, new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            workstationDO.addRow(copyRow((Row) rows.next(), "WORKSTATIONID", newId));
        }
    }

    /** A new row of the row's table with its values, the generated ones left to the new row, and the key column set to value. */
    private Row copyRow(Row row, String keyColumn, Object value) throws Exception
    {
        Row copy = new Row(row.getTableName());
        for (String column : row.getColumns()) {
            if (!(copy.get(column) instanceof UniqueValueHolder) && row.get(column) != null) {
                copy.set(column, row.get(column));
            }
        }
        copy.set(keyColumn, value);
        return copy;
    }

    /**
     * Copies the exported workstation's software (installed, uninstalled, metering, installation
     * keys) to the new one. Software unknown here is added to this server's software list by name
     * and manufacturer; softwareData maps each exported SOFTWAREID to the id here.
     */
    private void handleSoftwareInfo(Object wsId, DataObject scannedDO, DataObject workstationDO, Hashtable softwareData) throws Exception
    {
        Object newId = workstationDO.getFirstRow("Resources").get("RESOURCEID");
        Iterator rows = scannedDO.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row info = (Row) rows.next();
            Row software = scannedDO.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), info.get("SOFTWAREID"), QueryConstants.EQUAL));
            if (software == null) {
                continue;
            }
            Row maker = scannedDO.getRow("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), software.get("SWMANUFACTURERID"), QueryConstants.EQUAL));
            Object makerId = maker == null ? null : localId("SoftwareManufacturer", "SWMANUFACTURERID", "NAME", maker.get("NAME"), null, null);
            Object softwareId = localId("SoftwareList", "SOFTWAREID", "SOFTWARENAME", software.get("SOFTWARENAME"), "SWMANUFACTURERID", makerId);
            softwareData.put(info.get("SOFTWAREID"), softwareId);
            Row newInfo = new Row("SoftwareInfo");
            newInfo.set("SOFTWAREID", softwareId);
            newInfo.set("WORKSTATIONID", newId);
            workstationDO.addRow(newInfo);
            for (String table : new String[]{"SWMeteringData", "SWInstallationKeyInfo"}) {
                Iterator children = scannedDO.getRows(table, new Criteria(Column.getColumn(table, "SOFTWAREINFOID"), info.get("SOFTWAREINFOID"), QueryConstants.EQUAL));
                while (children.hasNext()) {
                    Row child = copyRow((Row) children.next(), "SOFTWAREINFOID", newInfo.get("SOFTWAREINFOID"));
                    if (table.equals("SWMeteringData")) {
                        Row account = scannedDO.getRow("UsersAccountInfo", new Criteria(Column.getColumn("UsersAccountInfo", "USERID"), child.get("USERID"), QueryConstants.EQUAL));
                        Row newAccount = account == null ? null : workstationDO.getRow("UsersAccountInfo", new Criteria(Column.getColumn("UsersAccountInfo", "USERNAME"), account.get("USERNAME"), QueryConstants.EQUAL));
                        child.set("USERID", newAccount == null ? null : newAccount.get("USERID"));
                    }
                    workstationDO.addRow(child);
                }
            }
        }
        addInfo("UnInsSoftwareInfo", wsId, scannedDO, workstationDO);
    }

    /**
     * Copies the exported workstation's hotfixes to the new one; hotfixes unknown here are added by
     * name, with the software they fix (through softwareData).
     */
    private void handleHotfixInfo(Object wsId, DataObject scannedDO, DataObject workstationDO, Hashtable softwareData) throws Exception
    {
        Object newId = workstationDO.getFirstRow("Resources").get("RESOURCEID");
        Iterator rows = scannedDO.getRows("SystemHotFixInfo", new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row link = (Row) rows.next();
            Row hotfix = scannedDO.getRow("HotFixList", new Criteria(Column.getColumn("HotFixList", "HOTFIXID"), link.get("HOTFIXID"), QueryConstants.EQUAL));
            if (hotfix == null) {
                continue;
            }
            Object hotfixId = localId("HotFixList", "HOTFIXID", "HOTFIXNAME", hotfix.get("HOTFIXNAME"), null, null);
            Iterator fixes = scannedDO.getRows("HotFixSoftwareInfo", new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), link.get("HOTFIXID"), QueryConstants.EQUAL));
            while (fixes.hasNext()) {
                Object softwareId = softwareData.get(((Row) fixes.next()).get("SOFTWAREID"));
                Criteria criteria = new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("HotFixSoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
                DataObject fixDO = persistenceRemote.get("HotFixSoftwareInfo", criteria);
                if (softwareId != null && !fixDO.containsTable("HotFixSoftwareInfo")) {
                    Row fix = new Row("HotFixSoftwareInfo");
                    fix.set("HOTFIXID", hotfixId);
                    fix.set("SOFTWAREID", softwareId);
                    fixDO.addRow(fix);
                    persistenceRemote.add(fixDO);
                }
            }
            Row row = new Row("SystemHotFixInfo");
            row.set("WORKSTATIONID", newId);
            row.set("HOTFIXID", hotfixId);
            workstationDO.addRow(row);
        }
    }

    /** The id of the row of the table whose nameColumn is name (and otherColumn is other, when given), added when missing. */
    private Object localId(String table, String idColumn, String nameColumn, Object name, String otherColumn, Object other) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL);
        if (otherColumn != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, otherColumn), other, QueryConstants.EQUAL));
        }
        DataObject found = persistenceRemote.get(table, criteria);
        if (!found.containsTable(table)) {
            Row row = new Row(table);
            row.set(nameColumn, name);
            if (otherColumn != null) {
                row.set(otherColumn, other);
            }
            found.addRow(row);
            persistenceRemote.add(found);
        }
        return found.getFirstValue(table, idColumn);
    }

    private Object getInStoreResourceStateId() throws Exception
    {
        return persistenceRemote.get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "In Store", QueryConstants.EQUAL)).getFirstValue("ResourceState", "RESOURCESTATEID");
    }
}
