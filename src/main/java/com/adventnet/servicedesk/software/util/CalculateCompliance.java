package com.adventnet.servicedesk.software.util;

import java.util.List;
import java.util.logging.Logger;

/**
 * Calculates the licence compliance of software: allocates free licences to unlicensed installations
 * in the licence's site (a company-wide licence, of no site, to those of any site once the site's own
 * licences are used up) and stores the software's compliance (1 compliant, 2 under-licensed,
 * 3 over-licensed).
 */
public class CalculateCompliance {

    private static Logger logger = Logger.getLogger(CalculateCompliance.class.getName());

    /**
     * Calculates the given software, all software when none is given.
     */
    public void calculate(Long[] softwareIds) throws Exception {
        if (!ComplianceCalculationUtil.running.compareAndSet(false, true)) {
            throw new IllegalStateException("The compliance calculation is running");
        }
        try {
            if (softwareIds == null || softwareIds.length == 0) {
                List<Object[]> rows = SoftwareUtil.query("SELECT SOFTWAREID FROM SoftwareList");
                softwareIds = new Long[rows.size()];
                for (int i = 0; i < softwareIds.length; i++) {
                    softwareIds[i] = ((Number) rows.get(i)[0]).longValue();
                }
            }
            for (Long softwareId : softwareIds) {
                SoftwareUtil.inTransaction(() -> {
                    allocate(softwareId);
                    SoftwareUtil.execute("UPDATE SoftwareList SET COMPLIANCETYPEID = ? WHERE SOFTWAREID = ?", SoftwareUtil.getInstance().getOverallComplianceTypeId(softwareId), softwareId);
                    return null;
                });
            }
            logger.info("Compliance calculated for " + softwareIds.length + " software");
        } finally {
            ComplianceCalculationUtil.running.set(false);
        }
    }

    private void allocate(Long softwareId) throws Exception {
        List<Object[]> installations = SoftwareUtil.query("SELECT si.SOFTWAREINFOID, rl.SITEID FROM SoftwareInfo si LEFT JOIN ResourceLocation rl ON rl.RESOURCEID = si.WORKSTATIONID WHERE si.SOFTWAREID = ? AND si.LICENSEID IS NULL ORDER BY si.SOFTWAREINFOID", softwareId);
        for (Object[] installation : installations) {
            List<Object[]> free = SoftwareUtil.query("SELECT l.LICENSEID FROM SoftwareLicense l WHERE l.SOFTWAREID = ? AND (l.SITEID = ? OR l.SITEID IS NULL)"
                    + " AND (l.ISUNLIMITED = TRUE OR l.LICENSECOUNT > (SELECT COUNT(*) FROM SoftwareInfo u WHERE u.LICENSEID = l.LICENSEID)) ORDER BY l.SITEID NULLS LAST, l.LICENSEID", softwareId, installation[1]);
            if (!free.isEmpty()) {
                SoftwareUtil.execute("UPDATE SoftwareInfo SET LICENSEID = ? WHERE SOFTWAREINFOID = ?", free.get(0)[0], installation[0]);
            }
        }
    }
}
