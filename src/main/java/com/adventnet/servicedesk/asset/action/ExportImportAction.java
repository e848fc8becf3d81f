/*
 * Handles the distributed asset scan page. On a central server it takes an uploaded zip of remote
 * scan data, copies it into the exportimport folder, imports its devices and records the outcome
 * on a CentralDataInfo object. On a remote server (AssetUtil.isRemote) it instead saves or
 * disables the periodic RemoteDataProcessorSchedule that pushes data onward. It can also delete
 * selected CentralDataInfo rows with their files. It then loads the user's sites and, on a remote
 * server, the stored schedule, and always returns to the page with task=ExportImport and the
 * wizard shown. Schedule state is split across the Schedule, Periodic, Task_Input and GlobalConfig
 * (category RemoteDataSchedule) tables: saving writes them and reading joins them back into the
 * form.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ExportImportAction extends Action{
	
	private Logger logger=Logger.getLogger(ExportImportAction.class.getName());
	
	 private static final int BUFLEN = 1024;

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        	
        	// Work is done only when the installation is an IT help desk with the Assets module
        	// enabled; any other request gets the AuthError forward.
        	if(MDHSettings.getInstance().isITHelpdesk()&& ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
		ExportImportForm eiForm=(ExportImportForm) form;
		// The remote page's connection test and site list answer JSON.
		String operation=request.getParameter("operation");
		if("testConnection".equals(operation) || "getRemoteSites".equals(operation)){
			response.setContentType("application/json");
			response.getWriter().print("testConnection".equals(operation) ? new JSONObject().put("status", ExportImportUtil.getInstance().testConnection(request)) : ExportImportUtil.getInstance().getRemoteSites(1, new JSONObject()));
			return null;
		}
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String submit=eiForm.getSubmit();
		try{
		// A non-null submit marks a save or import post; with no submit the action only prepares
		// and renders the page.
		if(submit!=null){
			if(AssetUtil.isRemote){
                // On a remote server, schedule changes are accepted only over POST; a GET with
                // submit set is sent to AuthError before anything is written.
                if(! "POST".equals(request.getMethod())){
                        return mapping.findForward("AuthError");
                }
				if(saveScheduleDetails("RemoteDataProcessorSchedule",eiForm,request)){
				request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.success"));
				}else{
				request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.failed"));
				}
    		}else{
				// Import is refused while schedule compliance is being calculated; this returns at
				// once, skipping the delete handling and the site list below.
				if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
					ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Export data", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
					logger.log(Level.INFO,"schedule compliance is running when ExportImportAction ---> execute.");
					String failedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.software.schedule.compliance.running.msg");
					request.setAttribute("operation_failed", failedMessage);
					ActionForward af = mapping.findForward("centralPage");
					String path=af.getPath();
					path = path+"?task=ExportImport";
					af = new ActionForward(path);
					request.setAttribute("showWizard","true");
					return af;
				}else{
					String site=eiForm.getSite();
					// completePath starts as just the folder and gets the file name appended only
					// after a usable upload arrives.
					String filePath=ResourcesUtil.getUserDir()+File.separator+"exportimport"+File.separator;
					String completePath =filePath;
					String fileName = "";
					boolean isValid = false;
					Long siteId=null;
					// A missing site or "-1" leaves siteId null for populateCentralDO.
					if(site != null && !site.equals("-1")){
						siteId = new Long(site);
					}
					// The central data object is built before the upload is examined, so failed
					// attempts are also recorded and get their status set below; fileName is still
					// empty at this point.
					DataObject centralInfoDo = ExportImportUtil.getInstance().populateCentralDO(fileName,siteId);
					// Uploaded files arrive as a list in this request attribute and only the first
					// item is used; without the attribute, isValid stays false and no import runs.
					if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
					{
						ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
						UploadedFileItem uploadedFileItem = fileList.get(0); 
						if(uploadedFileItem.getException() != null) 
						{

							// The upload's error code is turned into readable text and appended to
							// the failure message, and the record is marked FAILED.
							String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());

							String failedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
							request.setAttribute("operation_failed",failedMessage+str);
							ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "FAILED", "Problem while converting the zip file "+fileName+" to required format.");
						}
						else{
							fileName = uploadedFileItem.getFileName();
							// The name returned for the target folder, which may differ from the
							// uploaded name, is the one recorded and used for the copy.
							fileName=ExportImportUtil.getInstance().getCentralDataFileName(fileName);
							ExportImportUtil.getInstance().updateCentralDataFileName(centralInfoDo, fileName);
							// mkdirs creates the exportimport folder on first use and does nothing
							// if it already exists.
							new File(completePath).mkdirs();
							completePath +=fileName;
							try
							{	 
								// isValid becomes true only after the copy succeeds, and it gates
								// the import step; the file write is then logged with its size,
								// path, user and client IP.
								FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(completePath));
								isValid = true;
								SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), fileName, uploadedFileItem.getUploadedFile().length(), completePath, ServiceDeskUtil.getInstance().getUserId(), "Scan : Import Remote Server Data", SDPAPIUtil.getClientIP(request), true);
							}catch(Exception e){
								e.printStackTrace();
								String failedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage") +"\n" +ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved");
								request.setAttribute("operation_failed",failedMessage);
								ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "FAILED", "Problem while converting the zip file "+fileName+" to required format.");
							}
						}

					}
					// completePath is never null here, so isValid alone decides whether the import
					// runs.
					if(completePath!=null&&isValid){
						try{
							// importDevices returns an empty string when every device imports; any
							// other text names failed devices and leads to "Partially Imported".
							String failedDeviceMessage=ExportImportUtil.getInstance().importDevices(completePath,site,request);
							if(!"".equals(failedDeviceMessage)){
								String partialFailedMessage=null;
								if(ServiceDeskUtil.getInstance().isAssetBuild()){
									partialFailedMessage= ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.scan.ditrbutedScan.partialImportMessage");
								}else{
									partialFailedMessage= ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.scan.ditrbutedScan.partialImportMessage");
								}
								// The failed-device text is HTML-encoded before it replaces {0},
								// because the message is shown on the page.
								partialFailedMessage=partialFailedMessage.replace("{0}",XSSEncoder.getInstance().encodeHTML(failedDeviceMessage));
								ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "Partially Imported", partialFailedMessage);
								ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Problem while importing the some devices from zip file"+fileName,"",2,4);
								request.setAttribute("operation_failed",partialFailedMessage);
							}else{
								ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "Imported", "");
								ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Distributed Asset Scan completed successfully.","",2,4);
								request.setAttribute("operation_success",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.scan.ditrbutedScan.ImportSuccessMessage"));
							}
						}catch(Exception e){
							e.printStackTrace();
							// Any exception from the import marks the record FAILED with the file
							// name and shows the generic failure message.
							ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Error while importing Asset Scan",e.getMessage(),1,4);
							String failedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
							request.setAttribute("operation_failed",failedMessage);
							ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "FAILED", "Problem while importing the assets from zip file "+fileName);
						}
					}
				}
			}
			}
			// Delete is checked separately from submit, so one request can both import and delete.
			if(eiForm.getDelete()!=null){
				try{
					String selectedList[] = eiForm.getCheckbox();
					logger.log(Level.INFO, "In side delete {0} ",new Object[]{selectedList});
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CentralDataInfo"));
					sqi.addSelectColumn(Column.getColumn("CentralDataInfo", "*"));
					// The checked ids form an array criteria on CENTRALDATAID; the same criteria
					// later deletes the rows once their files are removed.
					Criteria c =  new Criteria(Column.getColumn("CentralDataInfo",
					"CENTRALDATAID"), selectedList, QueryConstants.IN);
					sqi.setCriteria(c);
					DataObject dObject = DataAccessUtil.getInstance().get(sqi);
					String filePath = ResourcesUtil.getUserDir()+File.separator+"exportimport"+File.separator;
					String completePath = null; 
					// With no matching rows, nothing is deleted and no success message is added.
					if(dObject.containsTable("CentralDataInfo"))
					{
						Iterator it = dObject.getRows("CentralDataInfo");
						while(it.hasNext()){
							Row userRow = (Row) it.next();
							String file_Name = (String) userRow.get("DATA");
							completePath=filePath+file_Name;
							// File.delete returns false instead of throwing when the file is
							// missing, so row deletion still proceeds.
							new File(completePath).delete();
							new File(SDDataManager.getInstance().getRootDir()+"remotedata"+File.separator+file_Name).delete();
						}
						ResourcesUtil.getInstance().delete(c); // deletes the selected CentralDataInfo rows from the database
						String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.listView.DelSuccessMSG") ;
						ServiceDeskUtil.addSuccessMessage(request,msg);
					}
				}
				catch(DataAccessException dae)
				{
					// Database errors get a fixed message, and any other exception gets the
					// localized delete-failure message.
					logger.log(Level.SEVERE,"Exception occurred.",dae);
					ServiceDeskUtil.addFailureMessage(request,"Database exception while deleting Zip File.",true);
				}
				catch (Exception e)
				{
					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.listView.DelFailMSG");
					logger.log(Level.SEVERE,message,e);
					ServiceDeskUtil.addFailureMessage(request,message,true);
				}
			}
			// Users with restricted access see only their own sites; everyone else sees all sites.
			Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Map userSites=null;
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
			}else{
				userSites = AssetUtil.getInstance().getAllSites();
			}
			request.setAttribute("usersites", userSites);
			if(AssetUtil.isRemote)
			{

			    // Remote servers also get the stored schedule loaded into the form and a flag
			    // telling whether any CentralServerSettings row exists.
			    getConfiguredScheduleDetails(eiForm,request);
				boolean centralServerConfigured = isCentralServerSettingsConfigured();
			    request.setAttribute("CentralServerConfigured", centralServerConfigured);
    	 	}
			 
	    }catch(Exception e){
	    	// Any failure above, including schedule loading, sets the generic failure message, but
	    	// the page is still shown.
	    	e.printStackTrace();
	    	ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Error while importing Asset Scan",e.getMessage(),1,4);
	    	String failedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
	    	request.setAttribute("operation_failed",failedMessage);
		 }
			// A new ActionForward is built from the configured path so task=ExportImport can be
			// appended; remote servers use remotePage instead of centralPage.
			ActionForward af = mapping.findForward("centralPage");
			if(AssetUtil.isRemote){
				af = mapping.findForward("remotePage");
			}
			String path=af.getPath();
			path = path+"?task=ExportImport";
			af = new ActionForward(path);
			request.setAttribute("showWizard","true");
			return af;
    }else{
		return mapping.findForward("AuthError");
	  }
  }
	/**
	 * Fills the mail and status fields from GlobalConfig. Only when the status is enabled does it
	 * also load the periodic start time, the interval and the next and last run times.
	 */
	private void getConfiguredScheduleDetails(ExportImportForm form,HttpServletRequest request) throws Exception{
		boolean isScheduleEnabled = setGlobalInformation(form);
		if(isScheduleEnabled){
			request.setAttribute("ScheduleEnabled", "true");
			Long sc_id = getScheduleID();
			getPeriodicDetails(form,sc_id,request);
			setScheduleGlobalInfo(request);
		}
	}

	/**
	 * Returns the id of the first schedule named RemoteDataProcessorSchedule, or null when there
	 * is none.
	 */
	private Long getScheduleID() throws Exception{

		Long sc_id = null;

		Column column=Column.getColumn("Schedule", "SCHEDULE_NAME");
		Criteria cri = new Criteria(column, "RemoteDataProcessorSchedule",
				QueryConstants.EQUAL);
		DataObject dObject =	DataAccessUtil.getInstance().get("Schedule", cri);
		if(dObject.containsTable("Schedule"))
		{
			Iterator it = dObject.getRows("Schedule");

			if (it.hasNext()) {
				Row userRow = (Row) it.next();
				sc_id = (Long) userRow.get("SCHEDULE_ID");
			}
		}

		return sc_id;
	}
	/**
	 * Copies the stored start hour, minute, start date and day count into the form, then always
	 * sets CurrentDate.
	 */
	private void getPeriodicDetails(ExportImportForm ssf,Long sc_id,HttpServletRequest request) throws Exception{	

		DataObject periodicDo = getPeriodicDO(sc_id);

		// With no Schedule/Periodic data the form keeps its values and only CurrentDate is set.
		if(!periodicDo.isEmpty()){


			Row periodicRow=periodicDo.getFirstRow("Periodic");

			Long interval = (Long)periodicRow.get("TIME_PERIOD");

			Date date = (Date)periodicRow.get("START_DATE");

			logger.log(Level.INFO,"SSL Date = "+date);
			// A missing start date falls back to now, so the hour, minute and start-date fields
			// still get values.
			if(date==null){
				date=new Date();
			}
			if(date!=null){
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				// Hours and minutes are stored as unpadded strings; for example 9:05 gives "9" and
				// "5".
				ssf.setHours((cal.get(Calendar.HOUR_OF_DAY)+""));
				ssf.setMinutes((cal.get(Calendar.MINUTE)+""));
			}

			if(interval.toString()!=null){
				long inter = interval;
				// TIME_PERIOD is divided by 24 to give days, the inverse of the days*24 interval
				// saveScheduleDetails passes; 72 becomes "3", and integer division turns 30 into
				// "1".
				ssf.setDays(inter/24+"");
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				logger.log(Level.INFO,"SSL Interval = "+format.format(cal.getTime()));
				// The start date goes back to the form as yyyy-MM-dd, the same pattern
				// saveScheduleDetails parses.
				ssf.setRemoteScheduleStartDate(format.format(cal.getTime()));
			}	

		}

		Date date = new Date();
		System.out.println("dateeeeeeeeeee "+date);
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		cal.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// CurrentDate uses the same yyyy-MM-dd pattern as the start date field.
		request.setAttribute("CurrentDate",format.format(cal.getTime()));
		request.setAttribute("CurrentDate",format.format(cal.getTime()));

	}
	/**
	 * Selects the Schedule row for the given id together with its joined Periodic row on
	 * SCHEDULE_ID.
	 */
	private DataObject getPeriodicDO(Long schedule_id) throws Exception{

		String table0="Schedule";
		String table1="Periodic";

		SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
		sq.addSelectColumn(Column.getColumn(table0,"*"));
		sq.addSelectColumn(Column.getColumn(table1,"*"));

		Criteria c=new Criteria(Column.getColumn(table0,"SCHEDULE_ID"), schedule_id,QueryConstants.EQUAL);
		sq.setCriteria(c);

		String[] base = {"SCHEDULE_ID"};
		Join j0=new Join(table0,table1,base,base,Join.INNER_JOIN);

		sq.addJoin(j0);

		DataObject periodicDO=DataAccessUtil.getInstance().get(sq);

		return periodicDO;
	}
	/**
	 * Reads the RemoteDataSchedule rows of GlobalConfig: NOTIFYTO fills the mail field and STATUS
	 * fills the status field. It returns true only when STATUS is exactly "enabled", case
	 * included; with no rows the form is left alone and it returns false.
	 */
	private boolean setGlobalInformation(ExportImportForm form) throws Exception{
		boolean isEnabled = false;
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));

		Criteria c=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RemoteDataSchedule",QueryConstants.EQUAL);
		// Adding the criteria to the query
		sqi.setCriteria(c);

		// Getting the Data Object through the select query
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		if(dObject.containsTable("GlobalConfig"))
		{
			// Getting all the rows of the table
			Iterator it = dObject.getRows("GlobalConfig");
			String notifyto = "NOTIFYTO";
			String status = "STATUS";
			// Iterating each row of the table
			while (it.hasNext()) {
				Row userRow = (Row) it.next();
				String param = (String) userRow.get("PARAMETER");
				String value = (String) userRow.get("PARAMVALUE");
				if(notifyto.equals(param)){
					form.setMailto(value);
				}else if(status.equals(param)){
					form.setRemoteScheduleStatus(value);
					if(value.equals("enabled"))
						isEnabled = true;
					else
						isEnabled = false;

				}
			}
		}
		return isEnabled;
	}
	/**
	 * Sets NEXTREMOTEDATASCHEDULETIME from the schedule's Task_Input row and
	 * LASTREMOTEDATASCHEDULETIME from the newest RemoteDataInfo row. Each stays "-" when there is
	 * no data, and DisplayScheduleTimes is set once either time is found.
	 */
	private void setScheduleGlobalInfo(HttpServletRequest request) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
		String[] base = {"SCHEDULE_ID"};
		Join j0=new Join("Task_Input","Schedule",base,base,Join.INNER_JOIN);
		sqi.addJoin(j0);
		Criteria c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"RemoteDataProcessorSchedule",QueryConstants.EQUAL);
		// Adding the criteria to the query
		sqi.setCriteria(c);

		// Getting the Data Object through the select query
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		String nbt = "-";
		if(dObject.containsTable("Task_Input"))
		{
			// Getting all the rows of the table
			Iterator it = dObject.getRows("Task_Input");

			if (it.hasNext()) {
				Row userRow = (Row) it.next();
				if(userRow.get("SCHEDULE_TIME")!=null){
					// The Timestamp is reduced to milliseconds and formatted for the current user,
					// with "N/A" as the fallback text.
					Date date = new Date(((Timestamp)userRow.get("SCHEDULE_TIME")).getTime());
					nbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
					request.setAttribute("DisplayScheduleTimes","true");
				}else{
					nbt = "-";
				}
			}
		}request.setAttribute("NEXTREMOTEDATASCHEDULETIME", nbt);


		String lbt = "-";

		sqi = new SelectQueryImpl(Table.getTable("RemoteDataInfo"));
		Column cnt=Column.getColumn("RemoteDataInfo","*");
		sqi.addSelectColumn(cnt);
		SortColumn sc = new SortColumn(Column.getColumn("RemoteDataInfo", "REMOTEDATAID"), false);//descending order of REMOTEDATAID, so the most recent entry comes first
		sqi.addSortColumn(sc);
		// The generated SQL is logged only at FINE level.
		logger.log(Level.FINE, "QUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi)); 
		// Getting the Data Object through the select query
		dObject = DataAccessUtil.getInstance().get(sqi);
		if(dObject.containsTable("RemoteDataInfo"))
		{
			// Getting all the rows of the table
			Iterator it = dObject.getRows("RemoteDataInfo");

			if (it.hasNext()) {
				Row userRow = (Row) it.next();
				// Column 3 is tested by position while DATAPUSHEDDATE is read by name, so the
				// check depends on the table's column order.
				if(userRow.get(3)!=null){
					Long datel = (Long)userRow.get("DATAPUSHEDDATE");
					lbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), datel, "N/A");
					request.setAttribute("DisplayScheduleTimes","true");	
				}
			}
		}
		request.setAttribute("LASTREMOTEDATASCHEDULETIME",lbt);
	}
	/**
	 * Removes the existing Schedule rows of this name so that rescheduling replaces the old
	 * schedule instead of adding a second one.
	 */
	private void deleteExistingCalendarSchedules() throws Exception{

		Criteria c =new Criteria (Column.getColumn("Schedule","SCHEDULE_NAME"), "RemoteDataProcessorSchedule",QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);
	}
	/**
	 * Either disables the schedule or rebuilds it from the form, then writes GlobalConfig. Any
	 * exception is printed and reported as false.
	 */
	private boolean saveScheduleDetails(String scheduleName,ExportImportForm ssf,HttpServletRequest request) throws Exception{
		try{
			String status = ssf.getRemoteScheduleStatus();
			// Only a trimmed value of exactly "disabled" disables the schedule; null or any other
			// value takes the scheduling path.
			if(status!=null && status.trim().equals("disabled")){
				disableDistributedScanSchedule();
			}else{
				// Non-numeric fields throw here, before the old schedule is deleted, so a bad form
				// leaves the stored schedule unchanged and returns false.
				int days = Integer.parseInt(ssf.getDays()); 
				int hours = Integer.parseInt(ssf.getHours());
				int minutes = Integer.parseInt(ssf.getMinutes());
				// Only the sign of schedule matters: days=0 gives 0 and returns false before
				// anything changes. Hours and minutes cannot make it positive.
				long schedule =  days*24*60;
				if(schedule<=0){
					logger.log(Level.INFO,"Invalid time : "+schedule);
					return false;
				}
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date startDate = format.parse(ssf.getRemoteScheduleStartDate());
				deleteExistingCalendarSchedules();
				Hashtable hash = new Hashtable(5);

				hash.put("schedule_name", scheduleName);
				// The interval is passed in hours, for example 2 days as 48.
				hash.put("schedule_interval", (new Long((days*24))));
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				// The yyyy-MM-dd start date is parsed in the default time zone, then the hour and
				// minute are set and the seconds zeroed; for example hours 22 and minutes 30 give
				// 22:30:00 on that day.
				cal.setTime(startDate);
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, minutes);
				cal.set(Calendar.SECOND, 0);
				hash.put("START_DATE", new Timestamp(cal.getTime().getTime()));
				CalendarScheduler.handleDistributedScanScheduling(hash);
			}
			// This runs for both branches, but saveGlobalInformation writes only when the status
			// is enabled; the disable path has already removed the GlobalConfig rows.
			saveGlobalInformation(ssf);  
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}		
		return true;
	}
	/**
	 * Sets ADMIN_STATUS to DISABLED on the schedule's first Task_Input row, then deletes the
	 * RemoteDataSchedule GlobalConfig entries, so a later setGlobalInformation returns false.
	 */
	private void disableDistributedScanSchedule() throws Exception{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
		String[] base = {"SCHEDULE_ID"};
		Join j0=new Join("Task_Input","Schedule",base,base,Join.INNER_JOIN);
		sqi.addJoin(j0);
		Criteria c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"RemoteDataProcessorSchedule",QueryConstants.EQUAL);
		// Adding the criteria to the query
		sqi.setCriteria(c);

		// Getting the Data Object through the select query
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		if(dObject.containsTable("Task_Input"))
		{
			// Getting all the rows of the table
			Iterator it = dObject.getRows("Task_Input");

			if (it.hasNext()) {
				Row userRow = (Row) it.next();
				userRow.set("ADMIN_STATUS", Integer.valueOf(Scheduler.DISABLED));
				dObject.updateRow(userRow);
				ResourcesUtil.getInstance().update(dObject);
			}
		}
		Criteria globalconfigCriteria =new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RemoteDataSchedule",QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(globalconfigCriteria);
	}
	/**
	 * Inserts or updates the NOTIFYTO and STATUS rows under RemoteDataSchedule, and does so only
	 * when the form status is enabled. It then writes a system log entry with the status and mail
	 * target.
	 */
	private void saveGlobalInformation(ExportImportForm bsf) throws Exception{

		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));

		Criteria c=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RemoteDataSchedule",QueryConstants.EQUAL);
		// Adding the criteria to the query
		sqi.setCriteria(c);

		// Getting the Data Object through the select query
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);

		c =new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO",QueryConstants.EQUAL);
		Row notifyto = dObject.getRow("GlobalConfig",c);

		// status becomes true when either row already existed, and that decides between update and
		// add below.
		boolean status = false;
		StringBuffer dsBuf = new StringBuffer();
		String bkstatus=bsf.getRemoteScheduleStatus();
		dsBuf.append("Status: \""+bkstatus+"\"");
		if(bkstatus!=null && bkstatus.trim().equals("enabled")){
			if(notifyto!=null){
				status = true;
				notifyto.set("PARAMVALUE",bsf.getMailto());
				dObject.updateRow(notifyto);
			}else{
				notifyto = new Row("GlobalConfig");
				notifyto.set("CATEGORY","RemoteDataSchedule");
				notifyto.set("PARAMETER","NOTIFYTO");
				notifyto.set("PARAMVALUE",bsf.getMailto());
				dObject.addRow(notifyto);
			}
			dsBuf.append("\nNotify to: \""+bsf.getMailto()+"\"");
			c =new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS",QueryConstants.EQUAL);
			Row bstatus = dObject.getRow("GlobalConfig",c);

			if(bstatus!=null){
				status = true;
				bstatus.set("PARAMVALUE",bsf.getRemoteScheduleStatus());
				dObject.updateRow(bstatus);			    
			}else{
				bstatus = new Row("GlobalConfig");
				bstatus.set("CATEGORY","RemoteDataSchedule");
				bstatus.set("PARAMETER","STATUS");
				// A new STATUS row is written as the literal "enabled", which equals the form
				// value inside this branch.
				bstatus.set("PARAMVALUE","enabled");
				dObject.addRow(bstatus);
			}
			// If any existing row was changed the DataObject is updated; if both rows are new it
			// is added.
			if(status){
				ResourcesUtil.getInstance().update(dObject);
			}else{
				ResourcesUtil.getInstance().add(dObject);
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Scan Scheduling",dsBuf.toString(),"",2,2);
		}
	}
	/**
	 * Returns true when CentralServerSettings holds at least one row; the row contents are not
	 * checked.
	 */
	private boolean isCentralServerSettingsConfigured() throws Exception
	{
		boolean isCentralServerConfigured = false;
		DataObject serverConfigurationDO = DataAccessUtil.getInstance().get("CentralServerSettings",(Criteria) null);
		if(serverConfigurationDO.containsTable("CentralServerSettings"))
		{
			isCentralServerConfigured = true;
		}
		return isCentralServerConfigured;
	}

}
