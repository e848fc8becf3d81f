<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Network scan</title></head>
<body>
<h1><%= request.getAttribute("tabName") %>: networks</h1>
<%@ include file="networkForm.jspf" %>
</body></html>
