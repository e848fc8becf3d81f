// Stand-in for the outside task engine: builds the Calendar row of a ONCE/DAILY/WEEKLY/MONTHLY schedule starting today
// (TIME_OF_DAY in minutes, MONTH_OF_YEAR 0-based, YEAR_OF_DECADE the full year) and finds a Calendar row's next time.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.stream.Collectors;

public class CalendarRowConfig {

    private String scheduleType = "ONCE";
    private int skipFrequency = 0;
    private int[] daysOfWeek = new int[0];
    private int hour;
    private int minute;

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setSkipFrequency(int skipFrequency) {
        this.skipFrequency = skipFrequency;
    }

    public void setDaysOfWeek(int[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public void setExecutionTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
    }

    public Row toCalendarRow() {
        Calendar today = Calendar.getInstance();
        Row row = new Row("Calendar");
        row.set("SCHEDULE_TYPE", scheduleType);
        row.set("SKIP_FREQUENCY", skipFrequency);
        row.set("DAYS_OF_WEEK", Arrays.stream(daysOfWeek).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        row.set("TIME_OF_DAY", (long) (hour * 60 + minute));
        row.set("DATE_OF_MONTH", today.get(Calendar.DAY_OF_MONTH));
        row.set("MONTH_OF_YEAR", today.get(Calendar.MONTH));
        row.set("YEAR_OF_DECADE", today.get(Calendar.YEAR));
        return row;
    }

    /** The first run time of the Calendar row after the given time, or null when there is none. */
    public static Timestamp nextTime(Row row, long after) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(((Number) row.get("YEAR_OF_DECADE")).intValue(), ((Number) row.get("MONTH_OF_YEAR")).intValue(), ((Number) row.get("DATE_OF_MONTH")).intValue());
        day.add(Calendar.MINUTE, ((Number) row.get("TIME_OF_DAY")).intValue());
        String type = String.valueOf(row.get("SCHEDULE_TYPE")).toUpperCase();
        int every = 1 + (row.get("SKIP_FREQUENCY") == null ? 0 : ((Number) row.get("SKIP_FREQUENCY")).intValue());
        String days = "," + row.get("DAYS_OF_WEEK") + ",";
        long start = day.getTimeInMillis();
        long periods = (after - start) / (7L * every * 86400000L) - 1;
        if (periods > 0 && (type.equals("DAILY") || type.equals("WEEKLY"))) {
            day.add(Calendar.DAY_OF_MONTH, (int) (periods * 7 * every));
        }
        for (int i = 0; i < 3660; i++) {
            long time = day.getTimeInMillis();
            boolean runs = switch (type) {
                case "DAILY" -> i % every == 0;
                case "WEEKLY" -> days.contains("," + day.get(Calendar.DAY_OF_WEEK) + ",") && ((time - start) / (7 * 86400000L)) % every == 0;
                case "MONTHLY" -> day.get(Calendar.DAY_OF_MONTH) == ((Number) row.get("DATE_OF_MONTH")).intValue();
                default -> i == 0;
            };
            if (runs && time > after) {
                return new Timestamp(time);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }
}
