// Stand-in for the outside job scheduler. No job scheduler runs in this installation: it says so,
// and the callers do the work inline (workflow notifications are sent at once).
package com.calvodex.jobscheduler;

public final class JobScheduler {
    private JobScheduler() { }

    public static boolean isJobSchedulerRunning() { return false; }
}
