<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>${tabName}</title></head>
<body>
<h1>${tabName}</h1>
<p>showWizard: ${showWizard}</p>
<p>wizardName: ${wizardName}</p>
<p><a href="AdminHome.sd?method=adminSettings">admin settings (JSON)</a></p>
</body>
</html>
