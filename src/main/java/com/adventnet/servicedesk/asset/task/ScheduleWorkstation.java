/*
 * Scheduled task that, for each IT portal, finds resources eligible for scanning and starts an
 * asynchronous ScanWorkstation task for each one that is kept. It skips the whole run while
 * schedule compliance is running. For each portal, scanWorkstation loads that portal's
 * thread-local context, gets the candidates from getAssetsToScan and drops assets from DC, Windows
 * device types and excluded hosts. It dispatches in batches separated by a configurable sleep. A
 * "ScheduleScan" running-scan entry is added when scanning starts, and executeTask removes it in
 * its finally block after waiting for child threads.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedules the scanning of multiple workstations
 */
public class ScheduleWorkstation implements Task {

	private Logger logger = Logger.getLogger(ScheduleWorkstation.class.getName());

	/**
	 * Execute the scanning.
	 */
	@Override
	public void executeTask(TaskContext taskcontext) {

		logger.log(Level.INFO, "Schedule workstation task called. Going to scan workstations.");
		try {
			// On this early return the finally block still runs, so it still waits for child
			// threads and removes the "ScheduleScan" entry.
			if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Schedule scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
				logger.log(Level.INFO, "schedule compliance is running when ScheduleWorkstation ---> execute.");
				return;
			}	
			logger.log(Level.INFO, "Executing Schedule Scan workstation in thread : {0}",Thread.currentThread().getName());

			scanWorkstation();
		}  catch (Exception ex) {
			logger.log(Level.INFO,
					"Exception while scanning workstations.", ex);
		}
		
		finally{
			try {
				int i = 0;
				// Polls at most 200 times, 3 seconds apart, so it waits about ten minutes at most.
				// After that it removes the entry even if child threads are still running.
				while(CommonAssetUtil.getInstance().isOtherChildThreadRunning("ScanWorkstation")) {
					
					Thread.sleep(3000);
					logger.log(Level.INFO, "In ScanWorkstation Waiting for the Child thread to complete");
					i++;
					
					if(i == 200){
						break;
					}
				}
				logger.log(Level.INFO, "In ScanWorkstation Child Thread Completed");
				
				CommonAssetUtil.getInstance().removeRunningScanDetail("ScheduleScan");
				
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception during removeScanDetail In ScheduleScan", e);
			}
		}
		logger.log(Level.INFO, "Schedule workstation completed.");
	}

	/**
	 * Populates all the workstations and invokes the ScanWorkstation task
	 * for each workstation.
	 * 
	 * @throws Exception
	 *             While get data object.
	 */
	private void scanWorkstation() throws Exception {
		try {
			// A failure here is only logged, so the scan goes ahead without the running-scan
			// entry.
			CommonAssetUtil.getInstance().addRunningScanDetail("ScheduleScan", new Date().toLocaleString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception during AddingScanDetail In ScheduleScan", e);
		}
		logger.log(Level.INFO, "Schedule scan starts. [STARTED ON] : "
				+ new Date());
		
		// Each key is a helpdesk id cast to Long. A failure inside one portal is caught per
		// iteration, so the remaining portals are still scanned.
		Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
		Iterator itr =  helpdeskDetails.keySet().iterator();
		while(itr.hasNext()){
			try{
				Long helpdeskid =  (Long)itr.next();
				// Must come before any query, because getAssetsToScan and the util calls below
				// read the portal context from this thread-local. It is cleared in the finally
				// block.
				MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
				
				DataObject dObject = getAssetsToScan();
				Iterator iterator = dObject.getRows("Resources");
				boolean isSwComplianceNotify = ServiceDeskUtil.getInstance()
						.getAssetNotification("Notify_SW_Under_Compliance");
				boolean isAuditChangesNotify = ServiceDeskUtil.getInstance()
						.getAssetNotification("Notify_Audit_Changes");
				boolean isProhibitedSwNotify = ServiceDeskUtil.getInstance()
						.getAssetNotification("Notify_Prohibited_Software");

				// A notification will be sent once the scheduled scan gets
				// completed, only when any of the
				// conditions above are satisfied
				boolean isNotify = isSwComplianceNotify
						|| isAuditChangesNotify || isProhibitedSwNotify;
				AssetNotificationUtil anuObj = AssetNotificationUtil
						.getInstance();
				Long curTime = new Long(System.currentTimeMillis());
				String timeStamp = curTime + "";
				// All tasks for this portal share one token, "SCHEDULE_SCAN_" followed by the
				// current millisecond count. The notification wait below polls the audit list
				// under this token.
				String auditToken = "SCHEDULE_SCAN_" + timeStamp.trim();
				// Defaults to 3000 ms. A SCAN_SLEEP_TIME global config row overrides it, and its
				// PARAMVALUE is parsed as a Long. A non-numeric value throws, and the per-portal
				// catch then ends this portal's scan.
				long timeToSleep =3000 ;
				DataObject globalConfig = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SCAN_SLEEP_TIME",QueryConstants.EQUAL);
				Row sleepRow = globalConfig.getRow("GlobalConfig",crit);
				if(sleepRow !=null){
					timeToSleep= new Long((String)sleepRow.get("PARAMVALUE"));
				}
				int i=0;
				int tempCount=0;
				String deviceList=null;
				HashMap pending = null; // each dispatch waits for the next one, so the last dispatched task can carry LAST_WS_TO_SCAN
				while (iterator.hasNext()) {
					// The check runs before each row is read. i counts rows that reached the
					// exclusion check, whether dispatched or excluded. With i at 20 and tempCount
					// at 0 the thread sleeps and tempCount becomes 20, so the next sleep comes
					// when i reaches 40.
					if(i == 20 || (i-tempCount) == 20){
						try{
							Thread.sleep(timeToSleep);
						}
						catch(Exception e){
							e.printStackTrace();
							logger.log(Level.INFO,"Putting the scan to sleep in Schedule Scan");
						}
						tempCount =i;
					}
					Row row = (Row) iterator.next();
					Long wsId = (Long) row.get("RESOURCEID");
					
						// Assets from DC are skipped before i is incremented, so they do not count
						// toward a batch.
						if(AssetUtil.getInstance().isAssetFromDC(wsId)){
							continue;
						}
						// The DiscoveryDetails and DeviceTypes rows come from the joins in
						// getAssetsToScan, so this lookup runs against dObject and needs no extra
						// query. A missing row or null device type lets the asset through.
						Row discoveryType = dObject.getRow("DiscoveryDetails",new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), wsId,QueryConstants.EQUAL));
						Long discoveryTypeID= discoveryType == null ? null : (Long) discoveryType.get("DEVICETYPEID") ;
						if(discoveryTypeID!=null){
							Row devicetype = dObject.getRow("DeviceTypes",new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPEID"), (Long) discoveryType.get("DEVICETYPEID"),QueryConstants.EQUAL));
							if(devicetype!=null){
								String deviceTypeStr = (String)devicetype.get("DEVICETYPE");
								// Any device type whose name contains "Windows" is skipped, and i
								// is not incremented.
								if(deviceTypeStr != null && deviceTypeStr.contains("Windows")){
									logger.log(Level.INFO, "Device type is Windows");
									continue;
								}
							}
							
						}
					// The name is read with a separate query, because getAssetsToScan selects no
					// RESOURCENAME column.
					String wsName = (String)DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"),wsId,QueryConstants.EQUAL,false),"RESOURCENAME");
					logger.log(Level.INFO,
							"Going to schedule scan for workstation {0}.", row);
					logger.log(Level.INFO,
							"Going to schedule scan for workstation {0}.", wsName);
					
					//add a check for Excluding devices in the list fromscanning
					Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(wsName);
					// Excluded hosts are gathered into one message, for example "Device excluded
					// during schedule scan: a,b". It is written as a single error row after the
					// loop. Excluded hosts still count toward the batch size.
					if(isExcludeFromScan){
						logger.log(Level.INFO, "schedule scan for  excluded host: {0}",wsName);
						//populate Error for batched devices
						if(deviceList == null){
							deviceList= "Device excluded during schedule scan: " + wsName;
						}else{
							deviceList += "," + wsName;
						}
						i++;
						continue;
						
					}
			
					// Dispatch runs one step behind. For workstations A, B and C, A is only held;
					// B's turn dispatches A, C's turn dispatches B, and C is dispatched after the
					// loop. This lets the final task carry an extra flag.
					try {
						HashMap os = new HashMap();
						os.put("HELPDESKID",helpdeskid);
						os.put("WORKSTATIONID", wsId);
						os.put("AUDIT_TOKEN", auditToken);

						// The previous workstation's task is dispatched now; this one's waits.
						HashMap previous = pending;
						pending = os;
						ResourcesUtil rUtil = ResourcesUtil.getInstance();
						Scheduler sc = rUtil.getTaskEngine();

						if (previous != null) sc.executeAsynchronously(rUtil
								.getTaskClassName("ScanWorkstation"), 10L,
								null, null, -1, previous,
								"Asset");
					} catch (Exception ex) {
						logger.log(
										Level.SEVERE,
										"Exception while invoking scanning workstation during scheduled scan.",
										ex);
					}
					i++;
				}
				// The last dispatched task gets LAST_WS_TO_SCAN when a notification is enabled.
				if (pending != null) {
					if (isNotify) pending.put("LAST_WS_TO_SCAN", "true");
					ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("ScanWorkstation"), 10L, null, null, -1, pending, "Asset");
				}
				
				//populate Error for batched devices
				if(deviceList != null){
					DataObject errorLog = null;
					errorLog = ResourcesUtil.getInstance().constructDataObject();
					errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList,
							"Inventory", "-"));
					ResourcesUtil.getInstance().add(errorLog);
				}
				
				// Checks the audit list for this portal's token once a second, until getAuditList
				// returns null. It also sleeps once after the final check. An interrupt ends the
				// wait, and it is only logged.
				if (isNotify) {
					boolean wait = true;
					try {
						while (wait) {
							ArrayList auditList = anuObj
									.getAuditList(auditToken);
							if (auditList == null) {
								wait = false;
							}
							Thread.sleep(1000);
						}
					} catch (InterruptedException ie) {
						logger.log(Level.INFO,
								"Exception occurred while waiting for the schedule scan to be completed. "+ie.getMessage());
					}
				}
				
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception in schedule scan : "+ex.getMessage());
				ex.printStackTrace();
			}finally{
				// Clears the portal context even when the iteration failed, so the next portal
				// does not inherit it.
				MDHThreadLocal.remove();
			}
		}
		
		logger.log(Level.INFO, "Schedule scan ends. [COMPLETED ON] : "+ new Date());
	}

	/**
	 * Builds one select over Resources, keeping rows in a scan-enabled state. Each kept row's
	 * component type must be null or not Scanner, Projector, Keyboard or Software. Its last
	 * successful audit must be absent, or have a null scan type name, or a name not among the four
	 * listed connector and agent types. The left joins to DiscoveryDetails and DeviceTypes add
	 * those rows to the returned DataObject for the Windows check in scanWorkstation.
	 */
	private DataObject getAssetsToScan() throws Exception {
		Long[] scanableStates = ResourceStateInfoUtil.getInstance().getScanEnabledStates();
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
		sqImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
		Join resJoinCd = new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(resJoinCd);
		Join cdJoinIct = new Join("ComponentDefinition", "InternalComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(cdJoinIct);
        Join discTypeDet = new Join("Resources", "DiscoveryDetails", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(discTypeDet);
        Join deviceType = new Join("DiscoveryDetails", "DeviceTypes", new String[] {"DEVICETYPEID"}, new String[] {"DEVICETYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(deviceType);
        sqImpl.addSelectColumn(new Column("DiscoveryDetails", "RESOURCEID"));
        sqImpl.addSelectColumn(new Column("DiscoveryDetails", "DEVICETYPEID"));
        sqImpl.addSelectColumn(new Column("DeviceTypes", "DEVICETYPEID"));
        sqImpl.addSelectColumn(new Column("DeviceTypes", "DEVICETYPE"));
        Join lastAuditInfoJoin = new Join("Resources", "LastAuditInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(lastAuditInfoJoin);
        Join auditHistoryJoin = new Join("LastAuditInfo", "AuditHistory", new String[] {"LAST_SUCCESS_AUDITID"}, new String[] {"AUDITID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(auditHistoryJoin);
        Join disTypeConstJoin = new Join("AuditHistory", "DiscoveryTypeConstants", new String[] {"SCANTYPE"}, new String[] {"TYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(disTypeConstJoin);
        sqImpl.addSelectColumn(new Column("DiscoveryTypeConstants", "TYPENAME"));
		Criteria criteria = new Criteria(new Column("Resources", "RESOURCESTATEID"), scanableStates, QueryConstants.IN);
		Criteria criteria1 = new Criteria(new Column("InternalComponentType", "COMPONENTTYPENAME"), null, QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(new Column("InternalComponentType", "COMPONENTTYPENAME"), null, QueryConstants.NOT_EQUAL);
        Criteria criteria3 = new Criteria(new Column("InternalComponentType", "COMPONENTTYPENAME"), new String[] {"Scanner", "Projector", "Keyboard", "Software"},QueryConstants.NOT_IN);
        // Grouping is built up step by step: state IN scanable AND (type is null OR (type is not
        // null AND type NOT IN the list)).
        criteria2 = criteria2.and(criteria3); 
		criteria1 = criteria1.or(criteria2);
		criteria = criteria.and(criteria1);
		Criteria lastAuditInfoCrit = new Criteria(new Column("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, QueryConstants.EQUAL);
		lastAuditInfoCrit = lastAuditInfoCrit.or(new Criteria(new Column("DiscoveryTypeConstants", "TYPENAME"), null, QueryConstants.EQUAL).or(new Criteria(new Column("DiscoveryTypeConstants", "TYPENAME"), new String[] {"SCCM Connector", "Solarwinds Connector", "Distributed asset Scan", "UEM Agent"},QueryConstants.NOT_IN)));
        criteria = criteria.and(lastAuditInfoCrit);
        sqImpl.setCriteria(criteria);
        // Logs the generated SQL before the query runs, so the exact filter can be checked.
        logger.log(Level.INFO, "select query for getting device during schedule scan :{0} ", RelationalAPI.getInstance().getSelectSQL(sqImpl));
		return DataAccessUtil.getInstance().get(sqImpl);
	} 

	/**
	 * Does nothing, so a running scan is not interrupted through this method.
	 */
	@Override
	public void stopTask() {
		// Will not be required

	}

}
