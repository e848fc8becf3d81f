<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Licences</h1>
<p>Company-wide: ${companyWideLicenses.licenseCount}; type ${licenseTypeId}; upgraded-from filter ${upgradedFromFilter}</p>
<p>By type: <% java.util.Map m = (java.util.Map) request.getAttribute("licensesByType"); if (m != null) for (Object o : m.values()) { com.adventnet.servicedesk.software.util.LicenseDetails d = (com.adventnet.servicedesk.software.util.LicenseDetails) o; %><%= d.licenseTypeId %>=<%= d.licenseCount %> <% } %></p>
<p>Sites: ${usersites}</p>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="allocateLicenseToSite">Licence <input name="alllicenses"> Site <input name="siteId"> <input type="submit" value="Allocate to site"></form>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="removeSoftwareLicenses">Licence <input name="alllicenses"> <input type="submit" value="Delete"></form>
</body></html>
