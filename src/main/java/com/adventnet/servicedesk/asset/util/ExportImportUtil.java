package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.update.installer.JarCompressor;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
        Join resourceTypeJoin= new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
        sqImpl.addJoin(resourceTypeJoin);
        String[] resourceCategoryId={"RESOURCECATEGORYID"};
        Join resourceCategoryJoin= new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
        sqImpl.addJoin(resourceCategoryJoin);
        String[] componentTypeId={"COMPONENTTYPEID"};
        Join internalComponentTypeJoin= new Join("ComponentType", "InternalComponentType", componentTypeId, componentTypeId, 1);
        sqImpl.addJoin(internalComponentTypeJoin);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        // Only component types whose resource type is Asset and whose category is IT are written.
        Criteria criteria = new Criteria(new Column("ResourceType", "TYPE"), "Asset", 0);
        criteria = criteria.and(new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", 0));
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
        Join ciTypeJoin = new Join("CIType","ComponentType",map_To,componentTypeId,1);
        sqImpl.addJoin(ciTypeJoin);
        String [] resourceTypeId = {"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,1);
        sqImpl.addJoin(resourceTypeJoin);
        String [] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join resourceCategoryJoin = new Join("ComponentType","ResourceCategory", resourceCategoryId,resourceCategoryId,1);
        sqImpl.addJoin(resourceCategoryJoin);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",0);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),"IT",0));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),"Workstation",1));
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),"Server",1));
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
        	    	Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"),mapTo,0);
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
        			Join resourceJoin = new Join("CI","Resources",ciId,ciId,1);
        			sqImpl.addJoin(resourceJoin);
        			String [] ci_TypeId = {"CITYPEID"};
        			String [] typeId = {"TYPEID"};
        			Join ciTypeJoin = new Join("CI","CIType",ci_TypeId,typeId,1);
        			sqImpl.addJoin(ciTypeJoin);
        			String [] componentId = {"COMPONENTID"};
        			Join compDefJoin = new Join("Resources","ComponentDefinition",componentId,componentId,1);
        			sqImpl.addJoin(compDefJoin);
        			String [] workstationId = {"WORKSTATIONID"};
        			String [] resourceId = {"RESOURCEID"};
        			// NetworkInfo is keyed by WORKSTATIONID, which matches the RESOURCEID of
        			// Resources.
        			Join networkInfoJoin = new Join("Resources","NetworkInfo",resourceId,workstationId,1);
        			sqImpl.addJoin(networkInfoJoin);
        			String [] component_TypeId = {"COMPONENTTYPEID"};
        			Join compTypeJoin = new Join("ComponentDefinition","ComponentType",component_TypeId,component_TypeId,1);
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
        					Join snmpCIJoin = new Join("CI",tableName,ciId,ciId,1);
            				sqImpl.addJoin(snmpCIJoin);
            				sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        				}
        			}
        			// Joined from CIType back with TYPEID to CITYPEID, pulling the attribute
        			// definitions for the type.
        			Join ciTypeAttributeJoin = new Join("CIType","CITypeAttribute",typeId,ci_TypeId,1);
        			sqImpl.addJoin(ciTypeAttributeJoin);
        			String [] attributeId = {"ATTRIBUTEID"};
        			Join attributeJoin = new Join("CITypeAttribute","Attributes",attributeId,attributeId,1);
        			sqImpl.addJoin(attributeJoin);
        			sqImpl.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
        			sqImpl.addSelectColumn(Column.getColumn("Attributes", "*"));
        			// Restricts the fetch to the CIIDs of the current batch only.
        			Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"),wsIdArray,8);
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
}
