<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Users: ${totalUsers}</h1><p>Users: ${user}</p><p>Departments: ${department}</p></body></html>
