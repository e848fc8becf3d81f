<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.asset.util.WebRemoteUtil,com.calvodex.servicedesk.security.XSSEncoder" %>
<% XSSEncoder enc = XSSEncoder.getInstance(); %>
<html><head><title>Web remote settings</title></head>
<body>
<h1>Web remote settings</h1>
<form method="post" action="WebRemoteSettingsAction.do">
<input type="hidden" name="action" value="Submit">
<p>Server name: <%= enc.encodeHTML((String) request.getAttribute(WebRemoteUtil.serverName)) %></p>
<p>Server port: <input type="text" name="serverPort" value="<%= enc.encodeHTML((String) request.getAttribute(WebRemoteUtil.serverPort)) %>"></p>
<p>Session recording: <input type="checkbox" name="sessionRecording" <%= "1".equals(request.getAttribute(WebRemoteUtil.recordingON)) ? "checked" : "" %>></p>
<p>Web RDP: <input type="checkbox" name="webRDP" <%= "true".equalsIgnoreCase(WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPEnabled)) ? "checked" : "" %>> RDP port: <input type="text" name="rdpDefaultPort" value="<%= enc.encodeHTML(WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPPort)) %>"></p>
<p>Clean up after days: <input type="text" name="cleanUpDays" value="<%= enc.encodeHTML((String) request.getAttribute("webremote_cleanup_days")) %>"></p>
<input type="submit" value="Save">
</form>
</body></html>
