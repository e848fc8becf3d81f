<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Licences</h1>
<%@ page import="com.adventnet.servicedesk.software.util.LicenseDetails, com.adventnet.persistence.Row, java.util.Iterator, java.util.Map" %>
<% LicenseDetails companyWide = (LicenseDetails) request.getAttribute("companyWideLicenses"); Iterator up = (Iterator) request.getAttribute("upgradedSoftwares"); %>
<p>Company-wide: <%= companyWide == null ? "" : companyWide.licenseCount %>; type ${licenseTypeId}; upgraded-from filter ${upgradedFromFilter}</p>
<p>By type: <% Map m = (Map) request.getAttribute("licensesByType"); if (m != null) for (Object o : m.values()) { LicenseDetails d = (LicenseDetails) o; %><%= d.licenseTypeId %>=<%= d.licenseCount %> <% } %></p>
<p>Sites: ${usersites}; company option: ${orgSelectOption[0]}</p>
<p>Upgraded from: <% while (up != null && up.hasNext()) { %><%= ((Row) up.next()).get("SOFTWARENAME") %> <% } %></p>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="allocateLicenseToSite">Licence <input name="alllicenses"> Site <input name="siteId"> <input type="submit" value="Allocate to site"></form>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="removeSoftwareLicenses">Licence <input name="alllicenses"> <input type="submit" value="Delete"></form>
</body></html>
