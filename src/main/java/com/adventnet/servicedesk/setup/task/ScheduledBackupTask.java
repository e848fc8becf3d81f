/*
 * Runs one scheduled backup: it reads the BACKUPSCHEDULE settings from GlobalConfig into a map,
 * hands them to BackUp, and on Postgres first pushes the pg dump task forward and stops if the
 * database is flagged as corrupt. It then runs the backup and, when a backup file path comes back,
 * inserts a BackupSchedule row with path, time, status, build number and password, and resets
 * ServerStatus to 2. A failure anywhere in that chain is logged, and if the configuration map was
 * read, it is mailed as HTML to its NOTIFYTO address with SDPbackup.log attached. A final system
 * log entry records success or failure.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.BackupUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledBackupTask implements Task
{
	Logger logger = Logger.getLogger(ScheduledBackupTask.class.getName());
	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO,"Executing ADSyncronizationTask in Thread : {0}",Thread.currentThread().getName());
		// Declared outside the inner try so its catch can decide whether to mail: when the
		// configuration query failed or returned no rows, this stays null and no failure mail is
		// sent.
		HashMap hash = null;
		// Set only after a backup file path comes back, and read after the inner try to choose
		// between the completed and failed system log entries.
		boolean isBackUpCompleted = false;
		try
		{
			boolean backup_status=false;
			String productName = ServiceDeskUtil.getInstance().getProductName();
			// The default support address, replaced only for the four product names checked below;
			// it is used only in the body of the failure mail.
			String mailId = "support-one@vendor.example";
			try{
				if(productName.equals("AdventNet CalvoDex AssetExplorer")){
					mailId = "support-two@vendor.example";
		        }
				else if(productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) {
					mailId = "support-three@vendor.example";
				}
				else if(productName.equals("AdventNet CalvoDex SupportCenter Plus")) {
					mailId = "support-four@vendor.example";
				}
				else if(productName.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
					mailId = "support-five@vendor.example";
		        }
				// Keeps only the text after the "AdventNet CalvoDex " prefix for the mail
				// body; a name without that prefix throws here, before the configuration is read,
				// so no mail can follow.
				productName = productName.split("AdventNet CalvoDex ")[1];
				logger.log(Level.FINE," productName = "+productName);

				// Null when GlobalConfig has no BACKUPSCHEDULE rows or the query throws.
				hash=getBackupConfiguration();

				// Only a non-null map is passed on, so when nothing was read BackUp keeps whatever
				// configuration it already holds.
				if(hash!=null){BackUp.getInstance().setBackupConfiguration(hash);}

				logger.log(Level.INFO,"Inside executeTask and transcation status is {0}",ResourcesUtil.getInstance().getUserTransaction().getStatus());

				ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule", "Schedule backup started", "INFO", 2, 4);

				if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
					//Reschedule pg_dump to run after the configured interval (12 hrs by default) and check whether the db is corrupted
					//If db is corrupted then throw exception and stop processing and mail that backup has failed.
					schedulePgDumpTask();
					if (BackUp.getInstance().checkIsDbCorrupted()) {
						throw new Exception("Backup failed as DB is corrupted");
					}
				}
				
				// The outcome is read back from BackupUtil rather than returned here: a null file
				// path means failure, and the static errorMsg, when set, carries the reason.
				BackUp.getInstance().scheduledBackup(context);

				String backupFilePassword = BackUp.getInstance().getPassword();
				String backupFilePath = BackupUtil.getInstance().getBackupFilePath();

				// Either branch throws into the catch below, so a missing path is reported and
				// mailed like any other backup error.
				if (backupFilePath == null) {
					if (BackupUtil.errorMsg != null) {
						throw new Exception(BackupUtil.errorMsg);
					}
					else {
						
						throw new Exception("Invalid backup location");
					}
				}
				else {					
					backup_status=true;

					isBackUpCompleted = true;

					DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
					Row r_mode = new Row("BackupSchedule");
					r_mode.set("BACKUPFILEPATH", backupFilePath);
					// CREATEDDATE is stored as epoch milliseconds.
					r_mode.set("CREATEDDATE", Long.valueOf(new Date().getTime()));

					if(backup_status){
						// A false dbhealthstatus means the backup file was written but the
						// database was flagged, so the row reads "OK [DB CORRUPTED]" instead of
						// "OK".
						if (!BackUp.dbhealthstatus) {
							r_mode.set("STATUS", "OK [DB CORRUPTED]");
						} else {
							r_mode.set("STATUS", "OK");
						}
					}
					else{
						r_mode.set("STATUS", "FAILED");
					}
					r_mode.set("VERSION", SDDataManager.getInstance().getBuildNumber());
					r_mode.set("PASSWORD", backupFilePassword);

					dobj1.addRow(r_mode);
					// The BackupSchedule row is inserted before ServerStatus is touched, and the
					// reset has its own catch, so a failed reset is only logged and does not
					// trigger the failure mail.
					ResourcesUtil.getInstance().add(dobj1);

					// Reset the ServerStatus status after every backup.
					Row serverStatusRow = null;
					try{
						// Null criteria fetches every ServerStatus row, but only the row getRow
						// returns is set to 2.
						DataObject serverStatusDO = DataAccessUtil.getInstance().get("ServerStatus", (Criteria) null);
						if(!serverStatusDO.isEmpty()){
							serverStatusRow = serverStatusDO.getRow("ServerStatus");
							serverStatusRow.set("STATUS", Integer.valueOf(2));
							serverStatusDO.updateRow(serverStatusRow);
							ResourcesUtil.getInstance().update(serverStatusDO);
						}
					}catch(Exception e){
						logger.log(Level.INFO,"Exception occurred while updating the ServerStatus rows from DB");
					}
				}
			}catch (Exception e){
				logger.log(Level.SEVERE,e.getMessage(),e);
				// The stack trace is printed into an in-memory buffer so it can be concatenated
				// into the mail body as text.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		        PrintStream print = new PrintStream(bytes);
		        e.printStackTrace(print);
		        // Mail needs the NOTIFYTO recipient from the configuration map, so without the map
		        // the error is only logged.
		        if(hash!=null){

		        	String mail_id=(String)hash.get("NOTIFYTO");
		        	NotificationFactory nf= NotificationFactory.getInstance();
		        	String message=("<html><title>Error while invoking backup</title><style type=\"text/css\"> table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; } </style><body> <table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td>")
		        					+ "<td>Dear Admin,<br><ol>Unable to take the backup of "
		        					+ productName
		        					+ ", So please contact your database Administrator [OR] <br>product support for further assistance to fix the below error and forward this E-Mail and support file(s) to <font color=\"#0000FF\">"+mailId+"</font></ol></td>"
		        					+ "</tr> <tr width=\"100%\"><td>Error Message</td><td><ol>"+bytes+"</ol></td></tr> <tr width=\"100%\"><td>Trouble shooting tips</td><td><ul><br>Please contact your DBA to update the following sql query <br><br> <b><font color=\"#0000FF\">update Task_Input SET ADMIN_STATUS = 4 where SCHEDULE_ID = (select SCHEDULE_ID from schedule where SCHEDULE_NAME = 'BackupSchedule')</font></b><br><br>This sql query will stop your backup scheduling </ul></td></tr> </table></body></html>";

		        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Schedule", "Error while Backup Scheduling.", e.toString(), 1, 4);
		        	StringBuilder rootDirectory = new StringBuilder();
					rootDirectory.append(SDDataManager.getInstance().getRootDir());
					rootDirectory.append("bin");
					rootDirectory.append(File.separator);
					rootDirectory.append("SDPbackup.log");
					// The attachment is the absolute path of bin/SDPbackup.log under the server
					// root directory.
					nf.sendMailNotification(mail_id, "Critical : Error while invoking backup", message, null,"text/html", new String[]{new File(rootDirectory.toString()).getAbsolutePath()});
		        }
			}
			// Reached both after success and after a failure handled above, so exactly one of
			// these two entries is written per run unless logging itself throws.
			if(isBackUpCompleted){
				ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule", "Schedule backup Completed successfully", "INFO", 2, 2);
			}
			else{
				ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule", "Schedule backup Failed or Stuck Partially", "INFO", 2, 1);
			}

		}
		catch(Exception e){
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule", "Error while updating backupconfiguration"+e, "ERROR", 1, 1);
			} catch (Exception e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}


	/**
	 * Method for retrieving a map which has the parameters set by user for creating the backup.
	 * @return java.util.HashMap
	 */
	private HashMap getBackupConfiguration(){
		// Rows are copied in iteration order into a LinkedHashMap keyed by PARAMETER; a repeated
		// PARAMETER keeps the last PARAMVALUE. Null is returned when no rows match or the query
		// fails.
		HashMap hash = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);

			DataObject glDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			if(!glDO.isEmpty() && glDO.containsTable("GlobalConfig")){ 
				hash = new LinkedHashMap();
				Iterator it1 = glDO.getRows("GlobalConfig");
				while(it1.hasNext()){

					Row row = (Row)it1.next();
					hash.put(row.get("PARAMETER"),row.get("PARAMVALUE"));
				}
			}
		}
		catch(Exception e){
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule", "Error while getting backup configuration"+e, "ERROR", 1, 4);
			} catch (Exception e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return hash;
	}

	/**
	 * Does nothing, so a backup already running is not interrupted by a stop request.
	 */
	public void stopTask()
	{
	}

	/**
	 * This Method moves the next run of the pg dump task forward by the configured interval when its admin status is 3.
	 */
	
	public void schedulePgDumpTask(){
		try{
			DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("DailyPGBackupTemplate");
			if(!schTaskDO.isEmpty() && schTaskDO.containsTable("Task_Input")) {
				// The interval in hours defaults to "12"; a non-numeric value throws here and is
				// only logged, leaving the schedule unchanged.
				Long hrs = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DB_CORRUPTION_TASK_INTERVAL", "PGSQL_DUMP_TASK", "12"));
				Row taskRow = schTaskDO.getRow("Task_Input");
				// Only a task whose ADMIN_STATUS is ENABLED is rescheduled; any other state is left as
				// is.
				if(((Integer)taskRow.get("ADMIN_STATUS")).intValue() == Scheduler.ENABLED) {
					// The next run is set to now plus the interval, for example 12 hours gives 12
					// × 60 × 60 × 1000 = 43,200,000 ms ahead.
					taskRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()+(hrs.longValue()*60*60*1000)));
					schTaskDO.updateRow(taskRow);
					ResourcesUtil.getInstance().update(schTaskDO);
				}
			}
		}catch(Exception ex) {
			logger.log(Level.INFO, " Exception occured while configuring pg dump task {0}",ex.getMessage());
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
}
