/*
 * Checks how the demo app's service connects to a platform and how StcLibFactory holds and
 * releases the library. The first test starts on an engine where the user is signed in and the app
 * is cloud-registered but not installed, then checks the platform's records, the lib reached
 * through the factory and the service, and its state after disconnecting. The second starts with
 * no platform service at all and checks that only the missing-platform path fires, even for a
 * callback registered after creation.
 */
package com.intel.stc.slib;

import static example.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.intel.stc.events.StcException;
import com.intel.stc.lib.StcLib;

import example.DemoService;
import example.Host;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PlatformEngine;

/** Job 1: connecting through StcServiceInet and StcLibFactory. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PlatformEngine device;

	@After
	public void stop() {
		// The second test never creates an engine, so device can still be null here.
		if (device != null)
			device.stop();
	}

	@Test
	public void notInstalledAppIsInstalledThenConnectsAndDisconnects() throws Exception {
		device = Host.device("Ann", "here", null);
		device.signIn(System.currentTimeMillis() + 60000, System.currentTimeMillis() + 60000);
		device.cloudRegistered(Host.APP_ID.apiId);
		DemoService service = Host.startApp(app, device, null).get();
		StcLib lib = next(service.prepared);
		// The platform records two registration attempts for the app, with results -11 and then 0,
		// and its service receives a start request and an install request naming the app's
		// REGISTER_APP action.
		assertEquals(Arrays.asList(Host.APP_ID.appUuid + " -11", Host.APP_ID.appUuid + " 0"), device.registrations);
		assertEquals(Arrays.asList("start", "install " + Host.APP_ID.appUuid + " Demo " + app.getPackageName() + ".REGISTER_APP"),
				device.serviceIntents);
		assertEquals("Ann", lib.queryLocalUser().getUserName());
		// the lib reaches the service before Registration holds it
		for (int i = 0; i < 100 && StcLibFactory.getLib(Host.APP_ID.appUuid) == null; i++)
			Thread.sleep(100);
		// The factory fills in asynchronously, so the loop above polls up to 100 times 100 ms
		// before the identity checks.
		assertSame(lib, StcLibFactory.getLib(Host.APP_ID.appUuid));
		assertSame(lib, service.getSTCLib());

		StcLibFactory.disconnectFromPlatform(Host.APP_ID.appUuid);
		// After disconnecting, the factory forgets the lib, and the old lib throws StcException
		// with errorCode 0 on use.
		assertNull(StcLibFactory.getLib(Host.APP_ID.appUuid));
		try {
			lib.queryLocalUser();
			fail();
		} catch (StcException e) {
			assertEquals(0, e.errorCode);
		}
	}

	@Test
	public void noPlatformServiceMeansPlatformMissing() throws Exception {
		final BlockingQueue<String> client = new LinkedBlockingQueue<String>();
		// A null device means no platform service is registered, so the service sees the platform
		// as missing.
		DemoService service = Host.startApp(app, null, null).get();
		service.setLibPreparedCallback(new IStcServInetClient() {
			public void libPrepared(StcLib lib) { client.add("prepared"); }
			public void platformMissing() { client.add("missing"); }
			public void platformError() { client.add("error"); }
			public void startRegisterUserForResultIntent(StcLib lib, Intent evtIntent) { client.add("register"); }
		}, null);
		// The callback is attached after creation yet still receives "missing", and no lib is ever
		// prepared.
		assertTrue(service.platformMissing);
		assertEquals("missing", next(client));
		assertFalse(service.prepared.size() > 0);
	}
}
