<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>addToSuiteSoftware</h1>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="addtosuite">Suite <input name="suiteId"> Software <input name="softwareId"> Site <input name="siteId"> <input type="submit" value="Add to suite"></form>
</body></html>
