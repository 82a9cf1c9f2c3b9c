package com.intel.stc.slib;

import static example.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.intel.stc.lib.StcLib;

import example.DemoService;
import example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformEngine;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PlatformEngine device;

	@After
	public void stop() {
		if (device != null)
			device.stop();
	}

	@Test
	public void notInstalledAppIsInstalledThenConnects() throws Exception {
		device = Host.device("Ann", "here", null);
		device.signIn(System.currentTimeMillis() + 60000, System.currentTimeMillis() + 60000);
		device.cloudRegistered(Host.APP_ID.apiId);
		DemoService service = Host.startApp(app, device).get();
		StcLib lib = next(service.prepared);
		assertTrue(device.serviceIntents.toString(), device.serviceIntents.get(1).startsWith("install " + Host.APP_ID.appUuid));
		assertNotNull(StcLibFactory.getLib(Host.APP_ID.appUuid));
		assertEquals("Ann", lib.queryLocalUser().getUserName());
	}
}
