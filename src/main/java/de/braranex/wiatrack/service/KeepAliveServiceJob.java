/*
 * Keep-alive job for the android-job library: each run checks whether the app's background service
 * is running and starts it again if not. schedulePeriodicJob raises period and flex to their
 * minimums and schedules a periodic request under TAG, which WiatrackJobCreator maps back to this
 * class.
 */
package de.braranex.wiatrack.service;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobRequest;

import de.braranex.wiatrack.WiatrackApplication;

import java.util.concurrent.TimeUnit;

public class KeepAliveServiceJob extends Job {
    public static final String TAG = "job_demo_tag";

    /**
     * 300000 ms, the flex minimum when smaller intervals are not allowed.
     */
    private static long MIN_FLEX = TimeUnit.MINUTES.toMillis(5);


    /**
     * Returns SUCCESS in every case, whether or not a restart was needed.
     */
    protected Job.Result onRunJob(Params params) {
        Log.d("Wiatrack", "KeepAliveServiceReceiver: onReceive() 0");
        WiatrackApplication application = (WiatrackApplication) getContext().getApplicationContext();
        application.writeToLog("KeepAliveServiceReceiver: onReceive()");

        WiatrackApplication.getWiatrack().getBackgroundService();
        String fullServiceName = WiatrackApplication.getWiatrack().getServiceFullName();
        if (!BackgroundService.isServiceRunning(getContext(), fullServiceName)) {
            application.writeToLog("KeepAliveServiceReceiver: service was unexpectedly stopped");
            application.writeToLog("KeepAliveServiceReceiver: starting service again...");
            application.startService();
            application.writeToLog("KeepAliveServiceReceiver: the service has been started");
        }
        return Result.SUCCESS;
    }

    public static int schedulePeriodicJob(long periodMillis, long flexMillis) {
        // A period below the platform minimum is raised to it. For example, with smaller intervals
        // allowed, a 30 s period is raised to 60000 ms, while 5 min passes unchanged.
        if (periodMillis < getMinInterval()) {
            WiatrackApplication.getWiatrack().writeToLog("Period too low:" + periodMillis);
            periodMillis = getMinInterval();
            WiatrackApplication.getWiatrack().writeToLog("Setting period to :" + periodMillis);
        }

        // A flex below the platform minimum is raised to it. For example, with smaller intervals
        // allowed, 10 s becomes 30000 ms.
        if (flexMillis < getMinFlex()) {
            WiatrackApplication.getWiatrack().writeToLog("Flex too low:" + flexMillis);
            flexMillis = getMinFlex();
            WiatrackApplication.getWiatrack().writeToLog("Setting flex to :" + flexMillis);
        }



        // With setUpdateCurrent(true), scheduling again under the same tag updates the existing
        // request instead of adding a second one; the id is logged and returned.
        int jobId = new JobRequest.Builder(TAG)
                .setPeriodic(periodMillis, flexMillis)
                        .setUpdateCurrent(true)
                .build()
                .schedule();
        WiatrackApplication.getWiatrack().writeToLog("Scheduled periodic job with jobId:" + jobId + ". PeriodMillis:" + periodMillis + " / FlexMillis:" + flexMillis);

        return jobId;
    }

    private static long getMinInterval() {
        // Without smaller intervals, the minimum is the library's JobRequest.MIN_INTERVAL.
        return JobConfig.isAllowSmallerIntervalsForMarshmallow() ? TimeUnit.MINUTES.toMillis(1) : JobRequest.MIN_INTERVAL;
    }
    private static long getMinFlex() {
        // 30000 ms with smaller intervals allowed, otherwise 300000 ms.
        return JobConfig.isAllowSmallerIntervalsForMarshmallow() ? TimeUnit.SECONDS.toMillis(30) : MIN_FLEX;
    }
}
