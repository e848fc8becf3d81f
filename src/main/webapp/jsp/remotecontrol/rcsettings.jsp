<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<% XSSEncoder enc = XSSEncoder.getInstance(); %>
<html><head><title>Remote control settings</title></head>
<body>
<% if (request.getAttribute("operation_success") != null) { %><p>operation_success: <%= enc.encodeHTML((String) request.getAttribute("operation_success")) %></p><% } %>
<% if (request.getAttribute("operation_failed") != null) { %><p>operation_failed: <%= enc.encodeHTML((String) request.getAttribute("operation_failed")) %></p><% } %>
<p><a href="RCSettingsAction.do">Remote control methods</a></p>
</body></html>
