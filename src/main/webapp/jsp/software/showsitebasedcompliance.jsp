<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Compliance by site</h1>
<p>${compliancedetails}</p>
</body></html>
