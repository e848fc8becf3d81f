<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Not allowed</h1><p>You are not allowed to view this page.</p></body></html>
