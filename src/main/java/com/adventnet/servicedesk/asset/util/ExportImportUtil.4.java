package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportImportUtil  {
	
	private ResourcesUtil persistenceRemote;
	private static Logger logger;
	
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
												
						Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPEID"),componentTypeId,0);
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
			Criteria criteria = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),internalComponentType,0);
			internalComponentTypeRow = componentTypesDO.getRow("InternalComponentType",criteria);
			if(internalComponentTypeRow != null)
			{
				return true;
			}
		}	
		if(componentTypeName != null)
		{
			Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),componentTypeName,0);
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
								Criteria compTypeCriteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), 0);	    	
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
								Join compDefComJoin = new Join("ComponentDefinition","ComponentDefinitionComputer",componentComputerId,componentComputerId,1);
								sqlPro.addJoin(compDefComJoin);			
								sqlPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));		
								sqlPro.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "*"));
								sqlPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),componentName,0));
								DataObject dDobPro = DataAccessUtil.getInstance().get(sqlPro);
								Long componentComputerGroupOldID=null;	
								// Any existing definition with this name marks the product as not
								// new, even when compDefId below resolves to another definition.
								if(dDobPro!=null && dDobPro.containsTable("ComponentDefinition")){
									Row comDefRow=dDobPro.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),componentName,0));
									Long componentOldID=(Long)comDefRow.get("COMPONENTID");
									isNewProduct=false;//This is existing product
									if(dDobPro.containsTable("ComponentDefinitionComputer")){
										Row comDefComRow=dDobPro.getRow("ComponentDefinitionComputer",new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"),componentOldID,0));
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
										uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"),compDefId,0));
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
		    	Row vmHostRow = xmlDO.getRow("VMHosts", new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"), wsId,0));		    		
		    	if(vmHostRow != null){
		    		
		    		Object serverTypeId = vmHostRow.get("SERVERTYPEID");
		    		// The server type is matched by name from the file and mapped to the local id.
		    		// If the name is missing, the host row is not imported at all.
		    		String serverType = (String)xmlDO.getValue("VMServerTypes", "SERVERTYPE", new Criteria(Column.getColumn("VMServerTypes","TYPEID"), serverTypeId, 0));
		    		if(serverType!=null){			    			
		    			serverTypeId=AssetUtil.getInstance().getVMServerTypeId(serverType);
		    			vmHostRow.set("SERVERTYPEID", serverTypeId);	
			    		vmHostRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
			    		wsDO.addRow(vmHostRow);			    			
		    		}
				}
		    }
		    if(xmlDO.containsTable("VMInfo")){
		    	Row vmRow = xmlDO.getRow("VMInfo", new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"), wsId,0));
		    	if(vmRow != null){
		    		// The host is found in the file's Resources by the exported HOSTID, then
		    		// resolved by name to a local id within the site. hostId stays null if either
		    		// step finds nothing.
		    		Row vmHostRow = xmlDO.getRow("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"), vmRow.get("HOSTID"),0));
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
	
}
