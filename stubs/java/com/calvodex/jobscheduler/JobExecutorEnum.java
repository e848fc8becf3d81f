// Stand-in for the outside job scheduler: the executors a job can name.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    MAIL_NOTIFICATION_JOB
}
