<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>${tabName}</h1>
<p>${failureMessage}</p>
<p>Organization: ${organizationName}. Site: ${selectedSiteName}. Choose a site: ${showSiteComponent}</p>
<form action="SoftwareHome.do" method="get">Site <input name="site"> <input type="submit" value="Show"></form>
<form action="SoftwareHome.do" method="get"><input type="hidden" name="operation" value="showSoftwareDetails">Software <input name="softwareId"> Site <input name="selectedSiteId"> <input type="submit" value="Details"></form>
</body></html>
