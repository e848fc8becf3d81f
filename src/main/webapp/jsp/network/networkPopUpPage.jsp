<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Network scan (popup)</title></head>
<body>
<h1>Network (popup)</h1>
<p>popup: <%= request.getAttribute("popup") %>, closePopup: <%= request.getAttribute("closePopup") %>, parentElement1: <%= request.getAttribute("parentElement1") == null ? "" : com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeHTML((String) request.getAttribute("parentElement1")) %></p>
<%@ include file="networkForm.jspf" %>
</body></html>
