/*
 * Schedules and cancels one periodic job that runs AliveJobService. The job lives in the system
 * JobScheduler under JOB_ID, so separate instances from getJobSchedulerInstance act on the same
 * job.
 */
package com.velvefen.shopmanager.keepAlive;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class JobSchedulerManager {
    private static final int JOB_ID = 1;
    private final Context context;
    private final JobScheduler jobScheduler;

    private JobSchedulerManager(Context context) {
        // The application context is kept so the manager does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    // 任务保存在系统JobScheduler中，按JOB_ID取消
    public static JobSchedulerManager getJobSchedulerInstance(Context context) {
        return new JobSchedulerManager(context);
    }

    // 每15分钟(系统允许的最短周期)拉起一次KeepAliveService
    public void startJobScheduler() {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AliveJobService.class))
                .setPeriodic(JobInfo.getMinPeriodMillis())
                .build();
        // Scheduling again with the same JOB_ID replaces the existing job instead of adding a
        // second one.
        jobScheduler.schedule(job);
    }

    public void stopJobScheduler() {
        jobScheduler.cancel(JOB_ID);
    }
}
