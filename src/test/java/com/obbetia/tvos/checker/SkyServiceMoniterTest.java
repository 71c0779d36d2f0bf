/*
 * Checks that a SkyServiceMoniter, run by CheckerManager every second, restarts the service of a
 * package with no running process at most maxCheckTimes times. It also checks that a package with
 * a running process is left alone.
 */
package com.obbetia.tvos.checker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.obbetia.framework.skysdk.ipc.SkyContext;
import com.obbetia.tvos.ipcservice.ServiceDispatch.SkyPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SkyServiceMoniterTest {

	@Test
	public void restartsStoppedServiceUpToMaxCheckTimes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Points SkyContext at the test application, whose shadow records the services checked
		// below.
		SkyContext.context = app;
		// Only moniter.running has a process, so moniter.stopped is the only package seen as
		// stopped.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				new RunningAppProcessInfo("moniter.running", 1, new String[] {"moniter.running"})));
		// The last argument, 2, is maxCheckTimes, and the delay of 0 plays no part here.
		SkyPackage stopped = new SkyPackage("moniter.stopped.S", "moniter.stopped", 0, "fixed", 2);
		SkyPackage running = new SkyPackage("moniter.running.S", "moniter.running", 0, "fixed", 2);
		// CheckerManager is a JVM-wide singleton, so start comes first and addTask then schedules
		// the task at once. State left from other tests in the same JVM carries over.
		CheckerManager.getChecker().start();
		CheckerManager.getChecker().addTask(new SkyServiceMoniter(1, "test", Arrays.asList(stopped, running)));
		// 4.5 s at an interval of 1 s gives about four runs, at 1, 2, 3 and 4 s. With
		// maxCheckTimes 2, only the first two should start the service, hence exactly 2 intents.
		Thread.sleep(4500);
		int restarts = 0;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			assertEquals("moniter.stopped.S", intent.getAction());
			restarts++;
		}
		assertEquals(2, restarts);
		// The running package's counter must stay 0, which proves it was never restarted.
		assertEquals(0, running.hasStartedTimes);
	}
}
