<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Edit software</h1><p>Suite family: ${isSuiteFamily}</p>
<form action="SoftwareHome.do" method="post"><input type="hidden" name="operation" value="saveSoftwareDetails"><input type="hidden" name="softwareId" value="${softwareDetails.SOFTWAREID}">
<p>${softwareDetails.SOFTWARENAME}</p>
CI type <input name="ciTypeId" value="${softwareDetails.CITYPEID}"> Manufacturer <input name="softwareManufacturerId" value="${softwareDetails.SWMANUFACTURERID}">
Category <input name="softwareCategoryId" value="${softwareDetails.SWCATEGORYID}"> Type <input name="softwareTypeId" value="${softwareDetails.SWTYPEID}">
Description <input name="description" value="${softwareDetails.DESCRIPTION}"> Cost <input name="cost" value="${softwareDetails.COST}"> Images <input name="images">
<input type="submit" value="Save"></form>
</body></html>
