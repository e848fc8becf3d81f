<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.adventnet.persistence.Row,com.adventnet.servicedesk.utils.ResourcesUtil" %>
<html>
<head><title>Distributed Asset Scan</title></head>
<body>
<h1>Distributed Asset Scan (central server)</h1>
<p>${operation_success} ${successMessage}</p>
<p>${operation_failed} ${failureMessage}</p>
<h2>Import data of a remote site server</h2>
<form method="post" action="ExportImport.do" enctype="multipart/form-data">
<p>Site: <select name="site"><option value="-1">None</option>
<% Map sites = (Map) request.getAttribute("usersites");
   for (Object e : (sites == null ? Collections.emptyMap() : sites).entrySet()) { Map.Entry site = (Map.Entry) e; %>
<option value="<%= site.getKey() %>"><%= site.getValue() %></option>
<% } %></select></p>
<p>Zip file: <input type="file" name="file"></p>
<p><input type="submit" name="submit" value="Import"></p>
</form>
<h2>Received data</h2>
<form method="post" action="ExportImport.do">
<table border="1">
<tr><th></th><th>File</th><th>Site</th><th>Received</th><th>Status</th><th>Comments</th></tr>
<% for (Iterator it = ResourcesUtil.getInstance().get("CentralDataInfo", null).getRows("CentralDataInfo"); it.hasNext();) { Row r = (Row) it.next(); %>
<tr><td><input type="checkbox" name="checkbox" value="<%= r.get("CENTRALDATAID") %>"></td><td><%= r.get("DATA") %></td><td><%= r.get("SITEID") %></td>
<td><%= new Date((Long) r.get("RECEIVEDTIME")) %></td><td><%= r.get("IMPORTSTATUS") %></td><td><%= r.get("COMMENTS") == null ? "" : r.get("COMMENTS") %></td></tr>
<% } %>
</table>
<p><input type="submit" name="delete" value="Delete"></p>
</form>
</body>
</html>
