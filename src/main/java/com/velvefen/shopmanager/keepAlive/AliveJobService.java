/*
 * Restarts KeepAliveService on each scheduled run and returns false from both callbacks: the job
 * finishes at once and is not rescheduled after a stop.
 */
package com.velvefen.shopmanager.keepAlive;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * JobSchedulerManager的周期任务：重新启动KeepAliveService
 */
public class AliveJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        startService(new Intent(this, KeepAliveService.class));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
