<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Installations: ${totalInstallations}</h1><p>Filter: ${filterBy}</p>
<p>Licensed: ${licensed}</p><p>Unlicensed: ${unlicensed}</p>
</body></html>
