/*
 * Builds workflow conditions that compare the current local time with the operational hours. Each
 * evaluation reads the start and end hours from global config again and checks the weekday, and
 * the two public methods return conditions that expect being inside or outside those hours.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.time.DayOfWeek;
import java.time.LocalDateTime;

/**
 * Whether now is within the operational hours (GlobalConfig OperationalHours START_HOUR and
 * END_HOUR, 9 to 18 by default, Monday to Friday).
 */
public class OperationalHoursCondition {

    private final String entityName;

    public OperationalHoursCondition(String entityName) {
        this.entityName = entityName;
    }

    private static boolean isWithin() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        int start = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("START_HOUR", "OperationalHours", "9"));
        int end = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("END_HOUR", "OperationalHours", "18"));
        // The start hour is inclusive and the end hour exclusive, so with 9 and 18 a weekday at
        // 17:59 is within and 18:00 is not. The time comes from the JVM's default zone, and a
        // non-numeric config value makes parseInt throw.
        return now.getDayOfWeek() != DayOfWeek.SATURDAY && now.getDayOfWeek() != DayOfWeek.SUNDAY && now.getHour() >= start && now.getHour() < end;
    }

    public WorkFlowCondition checkForWithinOperationalHours() {
        return condition(true);
    }

    public WorkFlowCondition checkForOutsideOperationalHours() {
        return condition(false);
    }

    private WorkFlowCondition condition(boolean within) {
        // Extending Constant gives read-only marking. The true passed to it is never returned,
        // because evaluate is overridden.
        return new WorkFlowCondition.Constant(true) {
            public boolean evaluate(WorkFlowExecutionIO io, VariableHolder bindings) throws Exception {
                return isWithin() == within;
            }
        };
    }
}
