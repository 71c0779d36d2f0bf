/*
 * Launches IPCServiceActivity through its full lifecycle on Robolectric. It checks that the
 * activity shows a FrameLayout as its root content view and asks for SkyIPCService to be started.
 */
package com.obbetia.tvos.ipcservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPCServiceActivityTest {

	@Test
	public void launchShowsLayoutAndStartsService() {
		IPCServiceActivity activity = Robolectric.buildActivity(IPCServiceActivity.class).setup().get();
		// android.R.id.content is the container that setContentView fills, so child 0 is the root
		// of the activity's layout.
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		boolean started = false;
		for (Intent intent : shadowOf(activity).getAllStartedServices()) {
			// The result is ORed in, so one matching intent is enough. Intents without a component
			// are skipped rather than dereferenced.
			started |= intent.getComponent() != null
					&& SkyIPCService.class.getName().equals(intent.getComponent().getClassName());
		}
		assertTrue(started);
	}
}
