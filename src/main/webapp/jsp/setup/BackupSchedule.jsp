<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<html>
<head><title>Backup Schedule</title></head>
<body>
<h1>Backup Schedule</h1>
<p>${failureMessage}</p>
<p>Current date: ${CurrentDate}</p>
<p>Next backup: ${NEXTBACKUPTIME}</p>
<p>Last backup: ${LASTBACKUPTIME}</p>
<form method="post" action="BackupScheduleAction.do" onsubmit="return encryptField(this, 'backupPassword')">
<input type="hidden" name="module" value="save_schedule">
<p>Status: <input name="backupstatus" value="${BackupScheduleForm.backupstatus}"> (enabled / disabled)</p>
<p>Every <input name="days" value="${BackupScheduleForm.days}"> days,
 from <input name="backupStartDate" value="${BackupScheduleForm.backupStartDate}"> (yyyy-MM-dd)
 at <input name="hours" value="${BackupScheduleForm.hours}">:<input name="minutes" value="${BackupScheduleForm.minutes}">
 <input type="hidden" name="clientTimeZoneOffset" value="<%= -TimeZone.getDefault().getOffset(System.currentTimeMillis()) %>"></p>
<p>Backup location: <input name="backupLocation" value="${BackupScheduleForm.backupLocation}"></p>
<p>Back up: <input type="checkbox" name="database" value="database" ${BackupScheduleForm.databaseEnabled ? "checked" : ""}> database
 <input type="checkbox" name="attachment" value="attachment" ${BackupScheduleForm.attachmentEnabled ? "checked" : ""}> attachments</p>
<p>Mail failures to: <input name="mailto" value="${BackupScheduleForm.mailto}"></p>
<p>Delete backups older than <input name="cleanupInterval" value="${BackupScheduleForm.cleanupInterval}"> days</p>
<p>Backup password: <input type="password" name="backupPassword" value="${BackupScheduleForm.backupPassword}"> (sent encrypted with the program's public key)</p>
<p>Mail password changes: <input name="notifyPassword" value="${BackupScheduleForm.notifyPassword}"> (Yes / No)
 to <input name="passwordMailto" value="${BackupScheduleForm.passwordMailto}"></p>
<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/jsp/common/rsaEncrypt.jspf" %>
<h2>Backups</h2>
<form method="post" action="BackupScheduleAction.do">
<input type="hidden" name="module" value="delete_backup">
<table border="1">
<tr><th>Id</th><th>File</th><th>Created</th><th>Status</th><th>Version</th><th>Password</th></tr>
<% for (Object o : (Vector) request.getAttribute("DETAILED_INFO")) { Map b = (Map) o; %>
<tr><td><%= b.get("BACKUPID") %></td><td><%= b.get("FILE_PATH") %></td><td><%= b.get("CREATED_TIME") %></td><td><%= b.get("STATUS") %></td><td><%= b.get("VERSION") %></td><td><%= b.get("PASSWORD") %></td></tr>
<% } %>
</table>
<p>Delete backups (ids, comma separated): <input name="backup_ids"> <input type="submit" value="Delete"></p>
</form>
</body>
</html>
