<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,com.adventnet.persistence.Row,com.calvodex.servicedesk.security.XSSEncoder" %>
<% XSSEncoder enc = XSSEncoder.getInstance(); %>
<html><head><title>Remote control methods</title></head>
<body>
<h1><%= enc.encodeHTML(String.valueOf(request.getAttribute("tabName"))) %>: remote control methods</h1>
<% if (request.getAttribute("triggerRdsId") != null) { %><p>triggerRdsId: <%= request.getAttribute("triggerRdsId") %></p><% } %>
<table border="1">
<tr><th>RDSID</th><th>NAME</th><th>DISPLAYNAME</th><th>ISENABLED</th><th></th></tr>
<%
Iterator rdsList = (Iterator) request.getAttribute("rdsList");
while (rdsList != null && rdsList.hasNext()) {
    Row row = (Row) rdsList.next();
    Object id = row.get("RDSID");
    boolean enabled = Boolean.TRUE.equals(row.get("ISENABLED"));
%>
<tr><td><%= id %></td><td><%= enc.encodeHTML(row.getString("NAME")) %></td><td><%= enc.encodeHTML(row.getString("DISPLAYNAME")) %></td><td><%= enabled %></td>
<td><a href="RCSettingsAction.do?action=changeStatus&amp;changeStatus=<%= !enabled %>&amp;rdsId=<%= id %>"><%= enabled ? "Disable" : "Enable" %></a>
 <a href="RCSettingsAction.do?action=edit&amp;rdsId=<%= id %>">Edit</a></td></tr>
<% } %>
</table>
</body></html>
