package com.adventnet.servicedesk.software.repository;

import com.adventnet.servicedesk.software.util.SoftwareUtil;

import java.util.List;

/**
 * Reads the stored software data.
 */
public class SoftwareRepository {

    /**
     * The overall compliance of the software (1 compliant, 2 under-licensed, 3 over-licensed): the
     * value of the last calculation, else computed now; null when it has neither installations nor
     * licences.
     */
    public Long getSoftwareComplianceTypeId(Long softwareId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT COMPLIANCETYPEID FROM SoftwareList WHERE SOFTWAREID = ?", softwareId);
        if (rows.isEmpty()) {
            return null;
        }
        if (rows.get(0)[0] != null) {
            return ((Number) rows.get(0)[0]).longValue();
        }
        return SoftwareUtil.getInstance().getOverallComplianceTypeId(softwareId);
    }
}
