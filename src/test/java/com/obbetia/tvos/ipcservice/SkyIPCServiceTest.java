/*
 * Exercises the broker that SkyIPCService exposes through onBind. A client gets a transport id and
 * registers a receiver under a name, and messages sent to that id reach it. The tests cover lookup
 * and removal, one-way send, sendWithAck with a reply, a null reply, a throwing receiver and an
 * unknown target, and cleanup after binder death. They also cover the boot queue, read from a
 * bootQueue.xml written to a temporary folder.
 */
package com.obbetia.tvos.ipcservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.obbetia.framework.skysdk.ipc.ICmdReceiver;
import com.obbetia.framework.skysdk.ipc.IIPCConnector;
import com.obbetia.framework.skysdk.schema.SkyCmdHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkyIPCServiceTest {

	/** A client module: records what it receives, answers onReceiveSync with its reply. */
	static class Module extends ICmdReceiver.Stub {
		/**
		 * sourceId and body hold the last values given to onReceive. They stay 0 and null until a
		 * message arrives, which deadModuleIsRemoved relies on.
		 */
		int sourceId;
		byte[] body;
		/**
		 * Returned by onReceiveSync as is; null tests the service's empty-array fallback.
		 */
		byte[] reply;
		/**
		 * When set, onReceiveSync throws, to show the service turns a failing receiver into an
		 * empty reply.
		 */
		boolean broken;
		IBinder.DeathRecipient death;

		@Override
		public void onReceive(int sourceId, byte[] header, byte[] body) {
			this.sourceId = sourceId;
			this.body = body;
		}

		@Override
		public byte[] onReceiveSync(int sourceId, byte[] header, byte[] body) {
			if (broken) {
				throw new IllegalStateException("broken module");
			}
			return reply;
		}

		/**
		 * Keeps the recipient instead of linking to a real binder, so a test can call binderDied
		 * by hand.
		 */
		@Override
		public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
			death = recipient;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private IIPCConnector ipc;
	private final Module target = new Module();
	private int id;

	/** Binds SkyIPCService as a client module does and registers target as "tv". */
	private void connect() throws Exception {
		SkyIPCService service = Robolectric.buildService(SkyIPCService.class).create().get();
		ipc = IIPCConnector.Stub.asInterface(service.onBind(new Intent()));
		// The id this client will register under; each getTransportID call hands out a new one.
		id = ipc.getTransportID();
		ipc.addReceiver(id, "tv", target);
	}

	private static byte[] header(int sourceId) {
		// Builds the header bytes the service decodes: a SkyCmdHeader carrying the source id as a
		// string, marshalled from a Parcel that is recycled once its bytes are taken.
		Parcel parcel = Parcel.obtain();
		new SkyCmdHeader(String.valueOf(sourceId)).writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	@Test
	public void registerFindAndRemoveModule() throws Exception {
		connect();
		// A second call must give a different id, so ids are unique per request.
		assertNotEquals(id, ipc.getTransportID());
		assertEquals(id, ipc.getTargetTransportID("tv"));
		// 0 means that no receiver is registered under the name.
		assertEquals(0, ipc.getTargetTransportID("radio"));
		ipc.removeReceiver(id);
		assertEquals(0, ipc.getTargetTransportID("tv"));
	}

	@Test
	public void sendDeliversToTarget() throws Exception {
		connect();
		ipc.send(id, header(42), new byte[] {1, 2});
		// 42 comes back from the header string, not from the transport id.
		assertEquals(42, target.sourceId);
		assertArrayEquals(new byte[] {1, 2}, target.body);
		// Sent to a fresh id with no receiver, so body keeps {1, 2}, showing nothing was delivered
		// and nothing was thrown.
		ipc.send(ipc.getTransportID(), header(42), new byte[] {3});
		assertArrayEquals(new byte[] {1, 2}, target.body);
	}

	@Test
	public void sendWithAckReturnsReplyOrEmpty() throws Exception {
		connect();
		target.reply = new byte[] {7};
		assertArrayEquals(new byte[] {7}, ipc.sendWithAck(id, header(1), new byte[0]));
		target.reply = null;
		// A null reply comes back as an empty array, not null.
		assertArrayEquals(new byte[0], ipc.sendWithAck(id, header(1), new byte[0]));
		target.broken = true;
		// The exception from the broken receiver does not reach the caller, and an empty array is
		// returned.
		assertArrayEquals(new byte[0], ipc.sendWithAck(id, header(1), new byte[0]));
		// An id with no receiver also yields an empty array.
		assertArrayEquals(new byte[0], ipc.sendWithAck(ipc.getTransportID(), header(1), new byte[0]));
	}

	@Test
	public void deadModuleIsRemoved() throws Exception {
		connect();
		// Simulates the client process dying; the registration must be dropped.
		target.death.binderDied();
		assertEquals(0, ipc.getTargetTransportID("tv"));
		ipc.send(id, header(1), new byte[] {1});
		// body stays null because the send to the removed id delivered nothing.
		assertNull(target.body);
	}

	/** Writes bootQueue.xml, creates SkyIPCService, runs the main looper, lists the started services of packages. */
	private List<String> boot(String xml, String... packages) throws Exception {
		// Each call gets its own temporary folder, so boot queues from different tests never mix.
		File dir = Files.createTempDirectory("config").toFile();
		Files.write(new File(dir, "bootQueue.xml").toPath(), xml.getBytes("UTF-8"));
		// The shown property code reads skysdk.ROCONFIGDIR, so the service loads this file.
		// Clearing it afterwards restores the default for later code.
		System.setProperty("skysdk.ROCONFIGDIR", dir.getPath());
		// Clears the static ServiceDispatch.instance left by earlier service creations in this
		// JVM.
		ServiceDispatch.instance = null;
		Robolectric.buildService(SkyIPCService.class).create();
		// 40 rounds of 50 ms is about 2 s, long enough for a 0.3 s delay.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.clearProperty("skysdk.ROCONFIGDIR");
		List<String> started = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			// Filtering by package ignores services started for any other reason.
			if (Arrays.asList(packages).contains(intent.getPackage())) {
				started.add(intent.getAction());
			}
		}
		return started;
	}

	@Test
	public void bootQueueStartsInstalledServicesInOrder() throws Exception {
		// boot.b is not installed, so its entry is expected to be skipped.
		shadowOf(app.getPackageManager()).addPackage("boot.a");
		shadowOf(app.getPackageManager()).addPackage("boot.c");
		List<String> started = boot("<bootQueue>"
				+ "<package serviceName='boot.a.S' packageName='boot.a' delay='0.3' fixType='fixed' maxCheckTimes='0'/>"
				+ "<package serviceName='boot.b.S' packageName='boot.b' delay='0' fixType='fixed' maxCheckTimes='0'/>"
				+ "<package serviceName='boot.c.S' packageName='boot.c' delay='0' fixType='possible' maxCheckTimes='0'/>"
				+ "</bootQueue>", "boot.a", "boot.b", "boot.c");
		// The order follows the file, not the delays: boot.a (0.3 s) comes before boot.c (0 s).
		// boot.b is skipped as uninstalled, and fixType possible is still started.
		assertEquals(Arrays.asList("boot.a.S", "boot.c.S"), started);
	}

	@Test
	public void brokenBootQueueStartsNothingAndBrokerWorks() throws Exception {
		shadowOf(app.getPackageManager()).addPackage("broken.a");
		// The root element is never closed, so parsing fails. Nothing may start, but the broker
		// must keep working.
		List<String> started = boot("<bootQueue>"
				+ "<package serviceName='broken.a.S' packageName='broken.a' delay='0' fixType='fixed'/>", "broken.a");
		assertEquals(new ArrayList<String>(), started);
		// Runs the broker checks against a freshly created service after the failed boot.
		registerFindAndRemoveModule();
	}
}
