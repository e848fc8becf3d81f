<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.setup.form.EMailDefForm,com.calvodex.servicedesk.security.XSSEncoder" %>
<%! static String v(String s) { return s == null ? "" : XSSEncoder.getInstance().encodeHTML(s); } %>
<% EMailDefForm f = (EMailDefForm) request.getAttribute("EMailDefForm"); %>
<html><head><title>Outgoing mail server</title></head>
<body>
<h1>Outgoing mail server</h1>
<% if (request.getAttribute("saved") != null) { %><p>The outgoing mail server settings have been saved.</p><% } %>
<p><%= Boolean.TRUE.equals(request.getAttribute("isDCEnabled")) ? "Saved settings are also sent to the endpoint-management server." : "The endpoint-management integration is off: the settings are not sent to its server." %></p>
<form method="post" action="EMailDef.do">
<input type="hidden" name="mailType" value="outgoing"><input type="hidden" name="mode" value="save">
<p>Server: <input name="outgoingHost" value="<%= v(f.getOutgoingHost()) %>"> Port: <input name="outgoingPort" value="<%= v(f.getOutgoingPort()) %>"></p>
<p>Type: <select name="outgoingEmailType"><option<%= "SMTPS".equalsIgnoreCase(f.getOutgoingEmailType()) ? "" : " selected" %>>SMTP</option><option<%= "SMTPS".equalsIgnoreCase(f.getOutgoingEmailType()) ? " selected" : "" %>>SMTPS</option></select>
 TLS: <input type="checkbox" name="outgoingTlsEnabled" value="true" <%= "true".equals(f.getOutgoingTlsEnabled()) ? "checked" : "" %>></p>
<p>Sender name: <input name="senderName" value="<%= v(f.getSenderName()) %>"> Sender address: <input name="fromEmail" value="<%= v(f.getFromEmail()) %>"></p>
<p>Sign in: <input type="checkbox" name="requireAuthentication" value="true" <%= "true".equals(f.getRequireAuthentication()) ? "checked" : "" %>>
 user <input name="smtpUserName" value="<%= v(f.getSmtpUserName()) %>"> password <input type="password" name="smtpPassword"></p>
<input type="submit" value="Save">
</form>
</body></html>
