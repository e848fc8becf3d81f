<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.adventnet.persistence.Row" %>
<html>
<head><title>LDAP</title></head>
<body>
<h1>LDAP</h1>
<p>${failureMessage}${successMessage}</p>
<p>Import counts: ${importCounts}</p>
<p>LDAP login enabled: ${isLDAPAuthenticationEnabled}</p>
<form method="post" action="SetUpWizard.do?forwardTo=LDAP"><input type="hidden" name="operation" value="enableLDAPAuth"><input type="submit" value="Enable LDAP login"></form>
<h2>Adapters</h2>
<form method="post" action="SetUpWizard.do?forwardTo=LDAP">
<input type="hidden" name="operation" value="delete">
<table border="1">
<tr><th></th><th>Id</th><th>Domain controller</th><th>Base DN</th><th>User</th><th>Imported</th><th></th></tr>
<% for (Object o : (List) request.getAttribute("ldapList")) { Row r = (Row) o; %>
<tr><td><input type="checkbox" name="checkbox" value="<%= r.get("LDAP_ID") %>"></td><td><%= r.get("LDAP_ID") %></td><td><%= r.get("DOMAINCONTROLLER") %></td><td><%= r.get("BASE_DN") %></td>
<td><%= r.get("USERNAME") %></td><td><%= r.get("ISIMPORTED") %></td>
<td><a href="SetUpWizard.do?forwardTo=LDAP&operation=edit&ldapId=<%= r.get("LDAP_ID") %>">edit</a></td></tr>
<% } %>
</table>
<p><input type="submit" value="Delete checked"></p>
</form>
<form method="post" action="SetUpWizard.do?forwardTo=LDAP">
<input type="hidden" name="operation" value="import">
<p>Import the users of adapter <input name="ldapId" size="6"> <input type="submit" value="Import"></p>
</form>
<h2>Add or edit an adapter</h2>
<form method="post" action="SetUpWizard.do?forwardTo=LDAP" onsubmit="return encryptField(this, 'userPassword')">
<input type="hidden" name="operation" value="save">
<input type="hidden" name="ldapId" value="${ImportLdapUserForm.ldapId}">
<p>Domain controller (ldap://host:port): <input name="domainController" value="${ImportLdapUserForm.domainController}"></p>
<p>User (bind DN, empty: anonymous): <input name="userName" value="${ImportLdapUserForm.userName}"></p>
<p>Password (sent encrypted with the program's public key): <input type="password" name="userPassword"> change it: <input type="checkbox" name="changePwd" value="true"></p>
<p>Base DN: <input name="baseDn" value="${ImportLdapUserForm.baseDn}"></p>
<p>Search filter: <input name="searchFilter" value="${empty ImportLdapUserForm.searchFilter ? '(objectClass=person)' : ImportLdapUserForm.searchFilter}"></p>
<p>Login attribute: <input name="loginAttribute" value="${empty ImportLdapUserForm.loginAttribute ? 'sAMAccountName' : ImportLdapUserForm.loginAttribute}">
 Mail attribute: <input name="mailAttribute" value="${empty ImportLdapUserForm.mailAttribute ? 'mail' : ImportLdapUserForm.mailAttribute}">
 DN attribute: <input name="dnAttribute" value="${empty ImportLdapUserForm.dnAttribute ? 'distinguishedName' : ImportLdapUserForm.dnAttribute}"></p>
<p>Server type: <input name="ldapType" value="${empty ImportLdapUserForm.ldapType ? 'Active Directory' : ImportLdapUserForm.ldapType}"> (Active Directory, OpenLDAP, Novell eDirectory)</p>
<input type="hidden" name="initialContextFactory" value="com.sun.jndi.ldap.LdapCtxFactory">
<p><input type="submit" value="Save and connect"></p>
</form>
<%@ include file="/jsp/common/rsaEncrypt.jspf" %>
</body>
</html>
