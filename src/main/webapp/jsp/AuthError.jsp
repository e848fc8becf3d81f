<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>AuthError</title></head>
<body>
<h1>AuthError</h1>
<p>You are not allowed to open this page.</p>
</body></html>
