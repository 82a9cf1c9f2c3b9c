/*
 * Drives cloud authorization end to end: each test builds a fresh platform engine with chosen
 * cloud availability, sign-in expiry and cloud registration, starts DemoService through
 * Host.startApp, and reads what the library hands back from the service's queues and from the
 * client queue. The start helper stops any earlier engine before replacing it, so one test can
 * restart in several configurations, and the After method stops the last one. Items are taken with
 * Host.next, which waits up to ten seconds, so the assertions consume events in exactly the order
 * the library produces them.
 */
package com.intel.stc.slib;

import static example.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcCloudStatusCode;
import com.intel.stc.utility.StcExpirationTimes;

import example.DemoService;
import example.Host;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.PlatformEngine;

/** Job 6: cloud authorization as StcServiceInet, CloudRegistrationDelegate and the library run it. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * One hour in milliseconds, used as the cloud token's lifetime and as a margin around sign-in
	 * expiry times.
	 */
	private static final long HOUR = 3600000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects whatever the IStcServInetClient callbacks receive, so a test tells which callback
	 * fired by the item: an StcLib, the strings "missing" or "error", or the registration Intent.
	 */
	private final BlockingQueue<Object> client = new LinkedBlockingQueue<Object>();
	/**
	 * Client handed to Host.startApp when a test asks for one; it is registered before the service
	 * is created, so no callback is missed.
	 */
	private final IStcServInetClient activity = new IStcServInetClient() {
		public void libPrepared(StcLib lib) { client.add(lib); }
		public void platformMissing() { client.add("missing"); }
		public void platformError() { client.add("error"); }
		public void startRegisterUserForResultIntent(StcLib lib, Intent evtIntent) { client.add(evtIntent); }
	};
	/**
	 * The engine of the latest start call; replaced on each call and stopped after the test.
	 */
	private PlatformEngine device;

	@After
	public void stop() {
		device.stop();
	}

	/**
	 * online sets cloud availability with the token "ann-token" valid for an hour; signedInUntil
	 * is passed as both sign-in expiry times (0 yields STC_USER_AUTHENTICATION_REQUIRED, a past
	 * time STC_USER_REAUTHENTICATION_REQUIRED); registered marks the app's apiId as registered
	 * with the cloud; withClient decides whether the client callbacks are attached.
	 */
	private ServiceController<DemoService> start(boolean online, long signedInUntil, boolean registered, boolean withClient)
			throws Exception {
		// Stops the previous engine first so only one engine runs at a time.
		if (device != null)
			device.stop();
		device = Host.device("Ann", "here", null);
		device.install(Host.APP_ID.appUuid);
		device.setCloud(online, "ann-token", HOUR);
		device.signIn(signedInUntil, signedInUntil);
		if (registered)
			device.cloudRegistered(Host.APP_ID.apiId);
		// Host.startApp clears the library's static state, so each start behaves like a fresh
		// process.
		return Host.startApp(app, device, withClient ? activity : null);
	}

	@Test
	public void signInRequiredThenCompletedThenAppRegistered() throws Exception {
		ServiceController<DemoService> controller = start(true, 0, false, true);
		DemoService service = controller.get();
		StcCloudAuthorizationEvent evt = next(service.cloudEvents);
		assertEquals(StcCloudAuthorizationReason.STC_USER_AUTHENTICATION_REQUIRED, evt.reasonCode);
		// The login page carries the app's apiId as client_id.
		assertEquals("https://cloud.standin/login?client_id=" + Host.APP_ID.apiId, evt.loginPageUrl);
		assertEquals("com.intel.central.CloudAuthorizationActivity2", ((Intent) next(client)).getAction());
		Intent pairing = service.cloudLib.getCloudParingActivityIntent(evt, "example.DemoService");
		assertEquals("https://cloud.standin/authorized", pairing.getStringExtra("_goodUrl"));
		assertEquals("example.DemoService", pairing.getStringExtra("_startFromService"));

		// the app's activity shows the sign-in page through the delegate and hands its result back
		Activity page = Robolectric.buildActivity(Activity.class).create().get();
		// The FailListener would push "failed" into the client queue; this test never expects that
		// item.
		CloudRegistrationDelegate delegate = new CloudRegistrationDelegate(page, new CloudRegistrationDelegate.FailListener() {
			public void destroyLibRegistrationFailed() { client.add("failed"); }
		}, Host.APP_ID);
		delegate.onCloudAuthorizationRequired(service.cloudLib, evt);
		// The delegate opens the sign-in page for a result with request code 9012; that same code
		// is handed back below.
		assertEquals(9012, shadowOf(page).getNextStartedActivityForResult().requestCode);
		// _secretKey holds the token the engine was given in start, paired with the token type
		// "bearer".
		Intent result = new Intent().putExtra("_secretKey", new String[] { "ann-token", "bearer" });
		// True means the delegate handled the result; the library then reports authorization
		// completed.
		assertTrue(delegate.onActivityResult(9012, Activity.RESULT_OK, result));
		assertEquals(StcCloudStatusCode.STC_PROGRESS_AUTHORIZATION_COMPLETED, next(service.cloudEvents).statusCode);

		// cloudRegistrationComplete only asks for DemoService to be started; Robolectric records
		// that request without delivering it, so the last recorded service intent is delivered by
		// hand with startId 2.
		StcServiceInet.cloudRegistrationComplete(app, DemoService.class);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		controller.withIntent(started.get(started.size() - 1)).startCommand(0, 2);
		// After restarting, the library reports registration required and then registration
		// completed, in that order, before the prepared lib arrives.
		assertEquals(StcCloudAuthorizationReason.STC_APPLICATION_REGISTRATION_REQUIRED, next(service.cloudEvents).reasonCode);
		assertEquals(StcCloudStatusCode.STC_PROGRESS_APPLICATION_REGISTRATION_COMPLETED, next(service.cloudEvents).statusCode);
		StcLib lib = next(service.prepared);
		assertEquals(lib, next(client));

		StcExpirationTimes times = lib.getExpirationTimes();
		assertTrue(times.cloudConnectivity);
		// The expiry must lie more than half an hour ahead, so it is not the 0 given to signIn.
		assertTrue(times.userCertExp > System.currentTimeMillis() + HOUR / 2);
	}

	@Test
	public void eachCloudReasonReachesItsCallback() throws Exception {
		// Offline and without a client: the library asks for a cloud connection, and the
		// platform's service intents are polled up to 100 times 100 ms for "showCloudNote".
		DemoService service = start(false, 0, false, false).get();
		assertEquals(StcCloudAuthorizationReason.STC_CLOUD_SERVICE_CONNECTION_REQUIRED, next(service.cloudEvents).reasonCode);
		for (int i = 0; i < 100 && !device.serviceIntents.contains("showCloudNote"); i++)
			Thread.sleep(100);
		assertTrue(device.serviceIntents.toString(), device.serviceIntents.contains("showCloudNote"));

		// Sign-in expired one millisecond ago, so reauthentication is required and the pairing
		// intent sets _reauthenticate.
		service = start(true, System.currentTimeMillis() - 1, false, true).get();
		StcCloudAuthorizationEvent evt = next(service.cloudEvents);
		assertEquals(StcCloudAuthorizationReason.STC_USER_REAUTHENTICATION_REQUIRED, evt.reasonCode);
		assertTrue(next(client) instanceof Intent);
		assertTrue(service.cloudLib.getCloudParingActivityIntent(evt, "svc").getBooleanExtra("_reauthenticate", false));
		// A token that does not match the engine's yields an authorization-failed event; a Bundle
		// without _secretKey instead throws, with errorCode set to that status's ordinal.
		service.cloudLib.completeCloudAuthorization("not-the-token", "bearer");
		assertEquals(StcCloudStatusCode.STC_ERROR_CLOUD_AUTHORIZATION_FAILED, next(service.cloudEvents).statusCode);
		try {
			service.cloudLib.completeCloudAuthorization(new Bundle());
			fail();
		} catch (StcException e) {
			assertEquals(StcCloudStatusCode.STC_ERROR_CLOUD_AUTHORIZATION_FAILED.ordinal(), e.errorCode);
		}

		// Signed in for an hour and already registered: the status is
		// STC_APPLICATION_ALREADY_REGISTERED and the prepared lib is the one the client receives.
		service = start(true, System.currentTimeMillis() + HOUR, true, true).get();
		evt = next(service.cloudEvents);
		assertEquals(StcCloudStatusCode.STC_APPLICATION_ALREADY_REGISTERED, evt.statusCode);
		assertEquals(next(service.prepared), next(client));

		// a listener added once the platform is gone hears that authorization failed to start
		StcLib lib = service.cloudLib;
		lib.disconnectFromPlatform();
		lib.addCloudAuthorizationListener(service, Host.APP_ID);
		assertEquals(StcCloudStatusCode.STC_STATUS_FAILED, next(service.cloudEvents).statusCode);
	}
}
