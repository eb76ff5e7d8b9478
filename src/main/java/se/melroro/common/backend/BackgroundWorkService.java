package se.melroro.common.backend;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;

import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;

/**
 * Periodic background sync: a job that asks the running synchronizer for one sync round and
 * finishes when that round has ended.
 */
public class BackgroundWorkService extends JobService {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.BackgroundWorkService");

    private static final int SYNC_JOB_ID = 1;

    private Disposable running;

    /**
     * Schedules the job every six hours on any network; scheduling it again replaces the earlier
     * one.
     */
    public static void scheduleSync(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, BackgroundWorkService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .build();
        int result = scheduler.schedule(job);
        LOG.debug("Background sync scheduled: %d", result);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Synchronizer synchronizer = ((AppHost) getApplication()).getExecutor();
        running = synchronizer.syncNow().subscribe(state -> jobFinished(params, false), error -> jobFinished(params, true));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (running != null) {
            running.dispose();
        }
        return true;
    }
}
