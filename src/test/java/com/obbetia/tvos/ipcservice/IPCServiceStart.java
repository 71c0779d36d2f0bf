/*
 * Uses a JUnit method only as an entry point. The main looper is pumped by hand so that work
 * posted by the activity and service actually runs, and the test asserts nothing.
 */
package com.obbetia.tvos.ipcservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obbetia.framework.skysdk.properties.SkyGeneralProperties;
import com.obbetia.tvos.ipcservice.ServiceDispatch.SkyPackage;
import com.obbetia.tvos.skydom.SkyServiceDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, not a test: on Robolectric, does what Android does when a user opens the app. The packages of
 * the config folder's bootQueue.xml are installed, IPCServiceActivity is launched, the SkyIPCService that it starts
 * is created, and the app's log is printed for 20 seconds: the boot services start, then the monitor restarts them.
 */
@RunWith(RobolectricTestRunner.class)
public class IPCServiceStart {

	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to standard output so the run can be watched.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// With no skysdk.ROCONFIGDIR system property set, the shown property code resolves this to
		// src/main/config.
		SkyServiceDocument doc = new SkyServiceDocument(SkyGeneralProperties.getProperty(
				SkyGeneralProperties.GeneralPropKey.ROCONFIGDIR) + "/bootQueue.xml");
		for (Object item : doc.getItemsByName("package")) {
			// Registers each listed package as installed, so install checks find them. The cast
			// holds because getItemsByName only adds SkyPackage objects.
			shadowOf(app.getPackageManager()).addPackage(((SkyPackage) item).packageName);
		}
		IPCServiceActivity activity = Robolectric.buildActivity(IPCServiceActivity.class).setup().get();
		// Robolectric records startService calls but does not create the service, so the recorded
		// intent is used to build and create it by hand.
		Intent service = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(SkyIPCService.class, service).create();
		// 400 rounds of 50 ms is about 20 s. idle runs what has been posted to the main looper,
		// and the sleep gives real time to the CheckerManager thread.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
