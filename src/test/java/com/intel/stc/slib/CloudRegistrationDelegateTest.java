/*
 * Puts a CloudRegistrationDelegate inside a PairingHost activity and drives it through
 * ShadowActivity. withDelegate and pairingPage bring the host to the point where it has started
 * the pairing page for a result. The result fed back then decides whether the library is signed
 * in. host.results and host.failed record what the host saw of each result.
 */
package com.intel.stc.slib;

import static example.AppServicesExample.pairingPage;
import static example.AppServicesExample.withDelegate;
import static example.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.intel.stc.lib.StcLib;

import example.AppServicesExample.PairingHost;
import example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.PlatformEngine;

/** Job 6: CloudRegistrationDelegate in an activity, hearing its library's cloud events. */
@RunWith(RobolectricTestRunner.class)
public class CloudRegistrationDelegateTest {
	private final PlatformEngine device;
	private final PairingHost host = Robolectric.buildActivity(PairingHost.class).setup().get();
	private final ShadowActivity activity = shadowOf(host);
	/**
	 * A sign-in result whose _secretKey holds a String array, the only form that is accepted.
	 */
	private final Intent signedIn = new Intent().putExtra("_secretKey", new String[] { "cat-token", "bearer" });

	/**
	 * Host.device may throw, so the device is made in the constructor rather than in a field
	 * initializer.
	 */
	public CloudRegistrationDelegateTest() throws Exception {
		device = Host.device("Cat", "new here", null);
	}

	@After
	public void stop() {
		device.stop();
	}

	@Test
	public void authenticationRequiredOpensThePairingPageAndItsResultSignsIn() throws Exception {
		StcLib lib = withDelegate(device, host);
		IntentForResult page = pairingPage(host);
		assertEquals("com.intel.central.CloudAuthorizationActivity2", page.intent.getAction());
		// 9012 is the request code that the delegate later matches the result against.
		assertEquals(9012, page.requestCode);
		// RESULT_OK with the token array makes the host record true and the library report cloud
		// connectivity.
		activity.receiveResult(page.intent, Activity.RESULT_OK, signedIn);
		assertTrue(next(host.results));
		assertTrue(lib.getExpirationTimes().cloudConnectivity);
	}

	@Test
	public void onlyAPairingResultWithATokenArraySignsInAndTheFailCodeEndsIt() throws Exception {
		PairingHost noLibYet = Robolectric.buildActivity(PairingHost.class).setup().get();
		// A host whose delegate has no library yet turns down even a valid result.
		assertFalse(noLibYet.delegate.onActivityResult(9012, Activity.RESULT_OK, signedIn));

		StcLib lib = withDelegate(device, host);
		Intent page = pairingPage(host).intent;
		// A single string instead of an array, and then an intent with no token, both leave the
		// library signed out.
		activity.receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("_secretKey", "cat-token"));
		assertFalse(next(host.results));
		activity.receiveResult(page, Activity.RESULT_OK, new Intent());
		assertFalse(next(host.results));
		// A result with another request code, 9013, is not the delegate's to handle.
		assertFalse(host.delegate.onActivityResult(9013, Activity.RESULT_OK, signedIn));
		assertFalse(host.failed);
		assertFalse(lib.getExpirationTimes().cloudConnectivity);

		// This result code ends pairing: the host is marked failed and finishes, still without
		// cloud connectivity.
		activity.receiveResult(page, 6649835, signedIn);
		assertFalse(next(host.results));
		assertTrue(host.failed);
		assertTrue(host.isFinishing());
		assertFalse(lib.getExpirationTimes().cloudConnectivity);
	}
}
