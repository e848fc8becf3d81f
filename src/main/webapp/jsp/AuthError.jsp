<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Not allowed</title></head>
<body>
<h1>Not allowed</h1>
<p>You are not allowed to do this.</p>
</body>
</html>
