<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>${baseSoftwareName}</h1>
<p>Own licences: ${baseSoftwareLicenseCount}; total: ${totalLicenseCount}; upgrade licences: ${upgradedSoftwares} from ${upgradedSoftwareDetails}</p>
<p>Allocated: ${totalAllocated} (own ${allocateBaseSoftwareCount}; to other software ${allocatedToOtherSoftwares}: ${otherSWLicenseAllocated})</p>
</body></html>
