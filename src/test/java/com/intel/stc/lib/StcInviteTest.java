/*
 * Checks StcInvite, a shared instance that posts an invite notice, arms an alarm that later
 * cancels the invite, and tracks which connection handles are pending. HandleInvite reads the
 * inviter, the handle and the user name from the bundle. It fills the user name into the text
 * format and uses the handle as the notice id. StopTimeout cancels one handle's alarm but leaves
 * the handle pending; only CloseHandle ends it.
 */
package com.intel.stc.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class StcInviteTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * getInstance returns one shared object, so each test uses its own handles (21 to 24) to keep
	 * pending state apart.
	 */
	private final StcInvite invites = StcInvite.getInstance();

	/**
	 * A minimal invite bundle; the handle also serves as the notice id.
	 */
	private static Bundle invite(int handle) {
		Bundle b = new Bundle();
		b.putString("inviterID", "6c0ffee0-0000-4000-8000-000000000001");
		b.putInt("connectionHandle", handle);
		b.putString("username", "Ann");
		return b;
	}

	@Test
	public void handleInvitePostsTheNoticeArmsTheTimeoutAndKeepsItPending() {
		invites.HandleInvite(app, Activity.class, invite(21), "example.PLAY", "%s invites you", "Chess", android.R.drawable.sym_def_app_icon);
		Notification note = notes.getNotification(21);
		assertEquals("Chess", shadowOf(note).getContentTitle());
		// The %s is filled with the bundle's user name.
		assertEquals("Ann invites you", shadowOf(note).getContentText());
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals("example.PLAY", tap.getAction());
		assertEquals(1, tap.getIntExtra("mode", 0));
		assertEquals(21, tap.getIntExtra("connectionHandle", 0));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm uses the elapsed-realtime clock without wakeup and is due 30 s ahead.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());
		// The cancel intent is addressed to the class passed in and carries the invite bundle's
		// extras, such as the user name.
		Intent cancel = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.intel.c3.action.CANCELINVITE", cancel.getAction());
		assertEquals(Activity.class.getName(), cancel.getComponent().getClassName());
		assertEquals("Ann", cancel.getStringExtra("username"));
		assertTrue(invites.IsPending(21));

		invites.StopTimeout(app, 21);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(invites.IsPending(21));
		invites.CloseHandle(21);
		assertFalse(invites.IsPending(21));
	}

	@Test
	public void eachInviteHasItsOwnTimeout() {
		invites.HandleInvite(app, Activity.class, invite(23), "example.PLAY", "%s invites you", "Chess", android.R.drawable.sym_def_app_icon);
		invites.HandleInvite(app, Activity.class, invite(24), "example.PLAY", "%s invites you", "Chess", android.R.drawable.sym_def_app_icon);
		assertEquals(2, alarms.getScheduledAlarms().size());
		invites.StopTimeout(app, 23);
		// Stopping 23's alarm leaves 24's in place, so alarms are matched per handle.
		assertEquals(24, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("connectionHandle", 0));
	}

	@Test
	public void aNoticeThatCannotBeShownArmsNoTimeout() {
		// The %d cannot take the String user name, so no notice is shown; then no alarm is armed
		// and the handle is not recorded as pending.
		invites.HandleInvite(app, Activity.class, invite(22), "example.PLAY", "%d invites you", "Chess", android.R.drawable.sym_def_app_icon);
		assertEquals(0, notes.size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(invites.IsPending(22));
	}
}
