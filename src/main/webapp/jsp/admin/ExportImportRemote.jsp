<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Distributed Asset Scan</title></head>
<body>
<h1>Distributed Asset Scan (remote site server)</h1>
<p>${operation_success} ${successMessage}</p>
<p>${operation_failed} ${failureMessage}</p>
<p>Central server configured: ${CentralServerConfigured}</p>
<p>Next push: ${NEXTREMOTEDATASCHEDULETIME}</p>
<p>Last push: ${LASTREMOTEDATASCHEDULETIME}</p>
<h2>Push schedule</h2>
<form method="post" action="ExportImport.do">
<p>Status: <input name="remoteScheduleStatus" value="${ExportImportForm.remoteScheduleStatus}"> (enabled / disabled)</p>
<p>Every <input name="days" value="${ExportImportForm.days}"> days,
 from <input name="remoteScheduleStartDate" value="${empty ExportImportForm.remoteScheduleStartDate ? CurrentDate : ExportImportForm.remoteScheduleStartDate}"> (yyyy-MM-dd)
 at <input name="hours" value="${ExportImportForm.hours}">:<input name="minutes" value="${ExportImportForm.minutes}"></p>
<p>Mail failures to: <input name="mailto" value="${ExportImportForm.mailto}"></p>
<p><input type="submit" name="submit" value="Save"></p>
</form>
<h2>Central server</h2>
<form method="post" action="ExportImport.do" onsubmit="return encryptField(this, 'apiKey')">
<input type="hidden" name="operation" value="testConnection">
<p>Server: <select name="serverProtocol"><option>http</option><option>https</option></select>
 <input name="serverName"> port <input name="serverPort"></p>
<p>API key: <input type="password" name="apiKey"> (empty: the stored key; sent encrypted with the program's public key)</p>
<p>Through the proxy: <input name="isProxy" value="false">, trust its certificate: <input name="secureConnection" value="false">,
 handshake only: <input name="isHandshake" value="false"></p>
<p><input type="submit" value="Test connection"></p>
</form>
<%@ include file="/jsp/common/rsaEncrypt.jspf" %>
<p><a href="ExportImport.do?operation=getRemoteSites">Sites of the central server</a></p>
</body>
</html>
