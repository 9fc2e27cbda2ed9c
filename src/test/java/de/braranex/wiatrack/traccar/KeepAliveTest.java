/*
 * Checks the keep-alive paths of the tracking service with a Traccar server from mServices. The
 * first test sets the restart and A-GPS intervals and feeds one fix. It then finds the two alarms
 * scheduled after that fix, fires them by hand, and checks the provider commands and a stop
 * followed by a new start. The second test checks the interval of the periodic job and runs the
 * job and the receiver after the service was destroyed. It also shows that the receiver starts
 * nothing once the activity manager reports the service as running.
 */
package de.braranex.wiatrack.traccar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import de.braranex.wiatrack.receiver.KeepAliveReceiver;
import de.braranex.wiatrack.receiver.KeepAliveServiceReceiver;
import de.braranex.wiatrack.receiver.ReloadAGPSReceiver;
import de.braranex.wiatrack.service.KeepAliveServiceJob;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;
import stubs.StandInServer;

/**
 * Keep-alive: the restart and A-GPS alarms that every fix pushes on, and the periodic
 * job and receiver that start the service again when it no longer runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTestProviderLocationManager.class)
public class KeepAliveTest {

	@Rule
	public final ServiceRuns mServices = new ServiceRuns();
	private StandInServer mServer;

	@Test
	public void alarmsRestartTrackingAfterSecondsWithoutFixAndReloadAgps() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		// The intervals are strings of seconds, so 60 and 120 give alarms 60 000 ms and 120 000 ms
		// after the fix.
		app.getPreferences().edit().putString("RestartAfterSeconds", "60")
				.putString("ReloadAGPSAfterSeconds", "120").commit();
		app.startService();
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.137);
		fix.setLongitude(11.575);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// now is read after the fix was handled. With a 2 s tolerance, the restart alarm must fall
		// between now + 58 000 and now + 62 000 ms.
		long now = System.currentTimeMillis();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarms are told apart by the receiver class they target, not by their order.
		ScheduledAlarm restart = alarmFor(alarmManager, KeepAliveReceiver.class);
		ScheduledAlarm agps = alarmFor(alarmManager, ReloadAGPSReceiver.class);
		assertEquals(now + 60000, restart.triggerAtTime, 2000);
		assertEquals(now + 120000, agps.triggerAtTime, 2000);

		// The expected list is ordered: the aiding data is deleted before the XTRA and time
		// injections are forced.
		agps.operation.send();
		ShadowLooper.idleMainLooper();
		ShadowTestProviderLocationManager provider = Shadow.extract(locationManager);
		assertEquals(Arrays.asList("gps delete_aiding_data", "gps force_xtra_injection", "gps force_time_injection"),
				provider.mExtraCommands);

		// The restart alarm makes the service stop itself. After it is destroyed, a new start must
		// follow within 5 s.
		restart.operation.send();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		mServices.destroy(service);
		assertNotNull(ServiceRuns.awaitStart(app, 5000));
	}

	@Test
	public void keepAliveJobAndReceiverStartTheServiceOnlyWhenItIsNotRunning() throws Exception {
		WiatrackApplication app = (WiatrackApplication) RuntimeEnvironment.getApplication();
		mServer = mServices.standIn(app, "Traccar");
		// 3600 seconds becomes a job interval of one hour, which is 3 600 000 ms.
		app.getPreferences().edit().putString("CheckServiceRunningInterval", "3600").commit();
		app.startService();
		ServiceController<TraccarBackgroundService> service = mServices.run(ServiceRuns.awaitStart(app, 5000));
		Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(KeepAliveServiceJob.TAG);
		// Exactly one request with the keep-alive tag is expected after the start.
		assertEquals(1, jobs.size());
		JobRequest job = jobs.iterator().next();
		assertEquals(TimeUnit.HOURS.toMillis(1), job.getIntervalMs());

		// The system ends the service without its stop, so the job stays and starts it again.
		mServices.destroy(service);
		// The job succeeds and causes a start, because the activity manager does not yet report
		// the service as running.
		assertEquals(Job.Result.SUCCESS, run(app, job));
		assertNotNull(ServiceRuns.awaitStart(app, 5000));
		// The explicit broadcast to the receiver also starts the service while none is reported
		// running.
		app.sendBroadcast(new Intent(app, KeepAliveServiceReceiver.class));
		assertNotNull(ServiceRuns.awaitStart(app, 5000));

		// Once the service class is listed as running, the receiver skips the start and 1 s passes
		// with none.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, TraccarBackgroundService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(app, KeepAliveServiceReceiver.class));
		assertNull(ServiceRuns.awaitStart(app, 1000));
	}

	private static ScheduledAlarm alarmFor(AlarmManager alarmManager, Class<?> receiver) {
		// The first alarm whose saved intent targets the receiver class wins. If none matches, an
		// AssertionError names the missing receiver.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + receiver.getSimpleName());
	}

	/** Runs the job as android-job's platform service does when the system calls it. */
	private static Job.Result run(WiatrackApplication app, JobRequest job) {
		// The request is looked up again by the job's id, since the platform side hands the proxy
		// only that id.
		JobProxy.Common common = new JobProxy.Common(app, new JobCat("KeepAliveTest"), job.getJobId());
		return common.executeJobRequest(common.getPendingRequest(true, true), null);
	}
}
