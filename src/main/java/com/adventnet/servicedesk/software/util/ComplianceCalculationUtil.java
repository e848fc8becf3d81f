/*
 * Reports whether a compliance calculation is under way and which software awaits one.
 * CalculateCompliance.calculate sets the shared running flag and clears it when done. A software
 * is waiting when its COMPLIANCETYPEID is null, which complianceChanged and a change of type
 * cause.
 */
package com.adventnet.servicedesk.software.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state of the licence compliance calculation.
 */
public class ComplianceCalculationUtil {

    private static ComplianceCalculationUtil complianceCalculationUtil = null;
    /**
     * calculate takes this flag with compareAndSet, so a second calculation fails while one runs,
     * and its finally block clears the flag.
     */
    static final AtomicBoolean running = new AtomicBoolean(false);

    public static synchronized ComplianceCalculationUtil getInstance() {
        if (complianceCalculationUtil == null) {
            complianceCalculationUtil = new ComplianceCalculationUtil();
        }
        return complianceCalculationUtil;
    }

    public boolean isScheduleComplianceRunning() {
        return running.get();
    }

    /**
     * The software whose installations or licences changed since their compliance was calculated.
     */
    public List getModifiedSoftwareList() throws Exception {
        List<Long> list = new ArrayList<Long>();
        // Ascending ids; the list is empty when every software has a stored compliance.
        for (Object[] row : SoftwareUtil.query("SELECT SOFTWAREID FROM SoftwareList WHERE COMPLIANCETYPEID IS NULL ORDER BY SOFTWAREID")) {
            list.add(((Number) row[0]).longValue());
        }
        return list;
    }
}
