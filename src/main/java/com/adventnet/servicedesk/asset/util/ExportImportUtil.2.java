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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports workstation scan data to XML files, grouping workstations into batches
 * and merging related asset tables into one data object per batch.
 */
public class ExportImportUtil {

	private static Logger logger;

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

}
