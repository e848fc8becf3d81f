// Stand-in for the outside job scheduler's queue: with no scheduler running nothing may be queued.
package com.calvodex.jobscheduler;

public final class JobQueue {
    private JobQueue() { }

    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor) {
        throw new IllegalStateException("No job scheduler is running: " + executor);
    }
}
