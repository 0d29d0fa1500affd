package com.ibpush.service;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * Stand-in for the IB Push library's job service (outside code), which keeps the push
 * connection alive with scheduled jobs. The jobs use ids from JOB_ID_BASE on.
 */
public final class PushJobSchedulerService {

    public static final int JOB_ID_BASE = 0x1B9050;
    public static final int JOB_COUNT = 4;

    private PushJobSchedulerService() {
    }

    /**
     * Cancels the push keep-alive jobs.
     */
    public static void cancelJobs(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            for (int i = 0; i < JOB_COUNT; i++) {
                scheduler.cancel(JOB_ID_BASE + i);
            }
        }
    }
}
