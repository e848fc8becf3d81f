<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Suite scan settings</h1><p>Scan rule: ${scanRuleId}</p>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="saveSuiteScanSettings">Suite <input name="softwareId" value="${param.softwareId}"> Rule <input name="suiteRuleId" value="${scanRuleId}"> Site <input name="siteId" value="-1"> Workstation <input name="wsId"> <input type="submit" value="Save"></form>
</body></html>
