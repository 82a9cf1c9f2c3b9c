/*
 * Drives the app register service under Robolectric by starting Gadgets, or its Timed subclass,
 * with intents from arsIntent, then checks what it leaves in the shadow notification and alarm
 * managers and in the started activities. An invite intent posts a notice and arms a timeout
 * alarm. Starting the notice's own tap intent accepts the invite, which clears both and launches
 * the gadget's activity. A register intent installs each gadget at a stub platform device, and
 * firing the alarm rejects the invite there. Platform devices that a test creates go in devices so
 * the After method can stop them.
 */
package com.intel.stc.lib;

import static example.AppServicesExample.DEMO;
import static example.AppServicesExample.GO;
import static example.AppServicesExample.arsIntent;
import static example.AppServicesExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.intel.stc.events.InviteResponseEvent;

import example.AppServicesExample;
import example.AppServicesExample.Gadgets;
import example.Host;
import example.Peer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.PlatformEngine;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterServiceTest {
	/** A register service whose invites stay open for a set time. */
	public static class Timed extends Gadgets {
		/**
		 * Static, so each test sets it before building a Timed service; the value stays for later
		 * services in the same test until it is set again.
		 */
		static short seconds;

		@Override
		public short getTimeoutSeconds() {
			return seconds;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Empty by default, so stop has nothing to do in tests that use no platform device.
	 */
	private PlatformEngine[] devices = {};
	/**
	 * Both shadows wrap the application's system services, so they see whatever any service built
	 * in the same test posts or schedules.
	 */
	private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@After
	public void stop() {
		for (PlatformEngine device : devices)
			device.stop();
	}

	@Test
	public void inviteThenAcceptPostsTheNoticeAndAlarmThenLaunchesTheGadget() {
		// Flag 2 is the invite; the title checked below shows that the upper-cased uuid still
		// finds the Demo gadget.
		start(arsIntent(app, 2, DEMO.toUpperCase(), 302), 1);
		// The notice id is the handle mod 256 plus 16: 302 % 256 = 46, so the id is 62.
		Notification note = notes.getNotification(302 % 256 + 16);
		assertTrue("built by Notification.Builder", (note.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
		assertEquals("Demo", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("", note.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(app.getPackageName() + ".REGISTER_APP", tap.getAction());
		// The tap intent carries flag 4, the accept step, together with the same handle.
		assertEquals(4, tap.getIntExtra("ars_flag", 0));
		assertEquals(302, tap.getIntExtra("ars_conn_handle", 0));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// With the default timeout the alarm is due 60 s (60000 ms) from now on the
		// elapsed-realtime clock.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
		// The alarm's intent carries flag 10; the last test fires it to reach the timeout path.
		assertEquals(10, shadowOf(alarm.operation).getSavedIntent().getIntExtra("ars_flag", 0));

		// Starting the saved tap intent delivers what a tap on the notice would deliver.
		Gadgets service = start(tap, 2);
		assertEquals(0, notes.size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals("example.DEMO", game.getAction());
		assertEquals(1, game.getIntExtra("mode", 0));
		assertEquals(302, game.getIntExtra("connectionHandle", 0));
		assertEquals(AppServicesExample.INVITER, game.getStringExtra("inviterID"));
		assertEquals(DEMO, game.getStringExtra("ars_gadget_uuid"));
		assertEquals(0, game.getShortExtra("invitationType", (short) -1));
		assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void onlyTheFirstSetFlagInTheOrder2_4_1IsHandled() {
		// Built without a start intent, so onStartCommand can be called directly with several
		// intents and start ids.
		Gadgets service = Robolectric.buildService(Gadgets.class).create().get();
		// 2|4: the invite is posted, nothing is accepted
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(arsIntent(app, 6, DEMO, 303), 0, 1));
		assertNotNull(notes.getNotification(303 % 256 + 16));
		assertNull(shadowOf(app).getNextStartedActivity());
		// 4|1: accepted, no registration (that one returns START_REDELIVER_INTENT)
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(arsIntent(app, 5, DEMO, 303), 0, 2));
		assertEquals(0, notes.size());
		assertEquals("example.DEMO", shadowOf(app).getNextStartedActivity().getAction());
		// 8 alone, no extras, no intent: nothing
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(arsIntent(app, 8, DEMO, 303), 0, 3));
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("x"), 0, 4));
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 5));
		assertEquals(0, notes.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void invitationType1LaunchesAtOnceAndAnUnknownGadgetIsIgnored() {
		// invitationType 1 skips the notice: the gadget activity starts at once, and the launch
		// intent carries the type as a short.
		Intent nfc = arsIntent(app, 2, GO, 304);
		nfc.putExtra("invitationType", 1);
		Gadgets service = start(nfc, 1);
		assertEquals(0, notes.size());
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals("example.PLAY_GO", game.getAction());
		assertEquals(1, game.getShortExtra("invitationType", (short) -1));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// For a uuid that matches no listed gadget, nothing is launched and the service does not
		// stop itself; an ordinary flag-2 invite for that uuid posts no notice either.
		nfc.putExtra("ars_gadget_uuid", "0b1e2c3d-0000-4000-8000-0000000000ff");
		service = start(nfc, 2);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(shadowOf(service).isStoppedBySelf());
		start(arsIntent(app, 2, "0b1e2c3d-0000-4000-8000-0000000000ff", 305), 3);
		assertEquals(0, notes.size());
	}

	@Test
	public void noticeIdIsHandleMod256Plus16AndTheTimeoutComesFromTheService() {
		Intent invite = arsIntent(app, 2, DEMO, 44);
		// getTimeoutSeconds returns this field, so 5 puts the alarm 5000 ms ahead.
		Timed.seconds = 5;
		Robolectric.buildService(Timed.class, invite).create().startCommand(0, 1);
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.getNextScheduledAlarm().getTriggerAtMs());
		// handle 300 shares notice 60 with handle 44 and replaces it; a negative time means 60 s
		Timed.seconds = -1;
		Robolectric.buildService(Timed.class, arsIntent(app, 2, GO, 300)).create().startCommand(0, 2);
		assertEquals(1, notes.size());
		// Id 60 is 300 % 256 + 16 and also 44 + 16; the notice kept there is the newer one, with
		// handle 300 and GO.
		Intent tap = shadowOf(notes.getNotification(60).contentIntent).getSavedIntent();
		assertEquals(300, tap.getIntExtra("ars_conn_handle", 0));
		assertEquals(GO, tap.getStringExtra("ars_gadget_uuid"));
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
		// Short.MAX_VALUE: no alarm at all
		Timed.seconds = Short.MAX_VALUE;
		Robolectric.buildService(Timed.class, arsIntent(app, 2, DEMO, 306)).create().startCommand(0, 3);
		// 306 % 256 + 16 = 66; the notice is still posted even though no alarm is armed.
		assertNotNull(notes.getNotification(306 % 256 + 16));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void registerInstallsEachGadgetAtThePlatformAndStopsWithItsStartId() throws Exception {
		devices = new PlatformEngine[] { Host.device("Ann", "here", null) };
		AppServicesExample.onDevice(app, devices[0]);
		Gadgets service = Robolectric.buildService(Gadgets.class).create().get();
		// Flag 1 alone is registration, the one case here that returns START_REDELIVER_INTENT;
		// start id 7 is checked below.
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(arsIntent(app, 1, DEMO, 0), 0, 7));
		String invite = " " + app.getPackageName() + ".REGISTER_APP";
		// There is one install intent per gadget, in list order, and each names the uuid, the
		// title and the REGISTER_APP action.
		assertEquals(Arrays.asList("install " + DEMO + " Demo" + invite, "install " + GO + " Go" + invite),
				AppServicesExample.serviceIntents(devices[0], 2));
		// The service stops itself only after onStartCommand has returned, so the test polls up to
		// 100 times at 100 ms each, 10 s in all.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(100);
		// It stops with its own start id, 7, and stopSelf with an id stops the service only if no
		// later start has arrived.
		assertEquals(7, shadowOf(service).getStopSelfId());
	}

	@Test
	public void timeoutRejectsAtThePlatformAndPostsTheTimedOutNoticeUnlessAccepted() throws Exception {
		PlatformEngine ann = Host.device("Ann", "here", null), bob = Host.device("Bob", "there", null);
		devices = new PlatformEngine[] { ann, bob };
		ann.link(bob);
		AppServicesExample.onDevice(app, ann);
		Peer annApp = new Peer(ann), bobApp = new Peer(bob);
		int handle = AppServicesExample.invited(app, ann, annApp, bobApp, 1);
		// The alarm fires without an accept: Ann's platform gets one reject for the handle, Bob's
		// app sees a response with status -1, and a new notice at the same id opens the gadget in
		// mode 2.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals(Arrays.asList("reject " + handle), ann.serviceIntents);
		assertEquals(-1, ((InviteResponseEvent) Host.next(bobApp.connections)).getStatus());
		Intent open = shadowOf(notes.getNotification(handle % 256 + 16).contentIntent).getSavedIntent();
		assertEquals("example.DEMO", open.getAction());
		assertEquals(2, open.getIntExtra("mode", 0));
		assertEquals(bob.localUser().session.toString(), open.getStringExtra("inviterID"));

		// accepted first: the late timeout only clears the notice
		start(arsIntent(app, 2, DEMO, 400), 2);
		start(arsIntent(app, 4, DEMO, 400), 3);
		start(arsIntent(app, 10, DEMO, 400), 4);
		assertEquals(1, ann.serviceIntents.size());
		assertNull(notes.getNotification(400 % 256 + 16));
	}
}
