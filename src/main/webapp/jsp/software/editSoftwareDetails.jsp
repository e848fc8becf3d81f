<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Edit software</h1><p>Suite family: ${isSuiteFamily}</p>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="saveSoftwareDetails"><input type="hidden" name="softwareId" value="${softwareDetails.SOFTWAREID}">
<p>${softwareDetails.SOFTWARENAME}</p>
CI type <input ${empty softwareDetails.CITYPEID ? '' : 'name="ciTypeId"'} value="${softwareDetails.CITYPEID}"> Manufacturer <input ${empty softwareDetails.SWMANUFACTURERID ? '' : 'name="softwareManufacturerId"'} value="${softwareDetails.SWMANUFACTURERID}">
Category <input ${empty softwareDetails.SWCATEGORYID ? '' : 'name="softwareCategoryId"'} value="${softwareDetails.SWCATEGORYID}"> Type <input ${empty softwareDetails.SWTYPEID ? '' : 'name="softwareTypeId"'} value="${softwareDetails.SWTYPEID}">
Description <input name="description" value="${softwareDetails.DESCRIPTION}"> Cost <input ${empty softwareDetails.COST ? '' : 'name="cost"'} value="${softwareDetails.COST}"> Images <input name="images">
<input type="submit" value="Save"></form>
</body></html>
