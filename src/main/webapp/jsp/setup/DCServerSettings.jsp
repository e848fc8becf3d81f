<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,com.adventnet.persistence.Row,com.calvodex.servicedesk.security.XSSEncoder" %>
<% XSSEncoder enc = XSSEncoder.getInstance(); boolean on = Boolean.TRUE.equals(request.getAttribute("isDCEnabled")); %>
<html><head><title>Endpoint-management integration</title></head>
<body>
<h1>Endpoint-management integration</h1>
<p><%= on ? "The integration is on." : "The endpoint-management integration is off: nothing is sent to its server." %></p>
<% if (request.getAttribute("successMessage") != null) { %><p>message: <%= enc.encodeHTML((String) request.getAttribute("successMessage")) %></p><% } %>
<% for (String name : new String[]{"result", "isDCIntegrated", "isServerRunning", "isAPIvalid", "isDCCompatable", "isDisableHeader", "compatibleBuild", "license", "isRemoteControlOn"}) {
    if (request.getAttribute(name) != null) { %><p><%= name %>: <%= enc.encodeHTML(String.valueOf(request.getAttribute(name))) %></p><% } } %>
<% if (request.getAttribute("remoteControlURL") != null) { %><p>Remote control: <a href="<%= enc.encodeHTML((String) request.getAttribute("remoteControlURL")) %>"><%= enc.encodeHTML((String) request.getAttribute("remoteControlURL")) %></a></p><% } %>
<p><a href="DCServerSettings.do?action=testConnection">Test the connection</a> | <a href="DCServerSettings.do?action=validateAPIKey">Validate the API key</a> |
 <a href="DCServerSettings.do?action=checkBuild">Check the build and licence</a> | <a href="DCServerSettings.do?action=syncSites">Send all sites</a></p>
<h2>Sites</h2>
<% for (Iterator<?> sites = (Iterator<?>) request.getAttribute("sites"); sites.hasNext();) { Row site = (Row) sites.next(); %>
<form method="post" action="DCServerSettings.do"><input type="hidden" name="action" value="renameSite"><input type="hidden" name="siteId" value="<%= site.get("ORG_ID") %>">
<%= site.get("ORG_ID") %> <input name="siteName" value="<%= enc.encodeHTML(site.getString("NAME")) %>"> <input type="submit" value="Rename"></form>
<% } %>
<form method="post" action="DCServerSettings.do"><input type="hidden" name="action" value="addSite">New site: <input name="siteName"> <input type="submit" value="Add"></form>
<h2>Workstation remote control</h2>
<form method="get" action="DCServerSettings.do"><input type="hidden" name="action" value="remoteControl">
Workstation id <input name="wsId"> name <input name="wsName"> request id <input name="workOrderId"> <input type="submit" value="Remote control"></form>
<form method="post" action="DCServerSettings.do"><input type="hidden" name="action" value="rdsPrompt">
Workstation id <input name="wsId"> ask its user first <input type="checkbox" name="isPrompt" value="true"> <input type="submit" value="Save"></form>
</body></html>
