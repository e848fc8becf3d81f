<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>${SW_PROPERTIES.SOFTWARENAME}</h1>
<p>Software ${softwareId}, site ${siteId}, CI type ${ciTypeName}, may modify: ${allowModification}</p>
<p>Details: ${SW_PROPERTIES}</p>
<p>Licence agreements: ${EXPIRY_DETAILS}</p>
</body></html>
