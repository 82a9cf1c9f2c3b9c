/*
 * Shows a notification for an incoming invitation and arms a one-shot alarm that, after
 * TIMEOUT_PERIOD, launches the given activity with a cancel-invite action. The alarm
 * PendingIntents live in a process-wide singleton keyed by connection handle. HandleInvite reads
 * the inviter, handle and user name from the bundle, shows the notification first and then starts
 * the timeout. IsPending reports whether a handle still has an entry, CloseHandle drops it, and
 * StopTimeout cancels the alarm.
 */
package com.intel.stc.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.intel.stc.utility.StcConstants;

import java.util.Hashtable;

public class StcInvite  {
	/**
	 * Milliseconds, so the cancel alarm fires 30 seconds after the invite is handled.
	 */
	private final long TIMEOUT_PERIOD = 30000;
	private static final String TAG = "STCSDK";

	/**
	 * Created lazily by getInstance, which is synchronized so two first callers cannot each build
	 * an instance with its own map.
	 */
	private static StcInvite s_instance = null;
	/**
	 * Hashtable synchronizes each call; a second invite with the same handle replaces the earlier
	 * entry.
	 */
	private Hashtable<Integer, PendingIntent> pendingInvites;
	
	protected StcInvite() {
		pendingInvites = new Hashtable<Integer, PendingIntent>();
	}
	public static synchronized StcInvite getInstance() {
		if (s_instance == null)
			s_instance = new StcInvite();
		return s_instance;
	}
		
	/**
	 * Any exception from the bundle, notification or alarm is printed and swallowed, so a failure
	 * while showing the notification means no timeout is set. A missing handle key reads as 0 and
	 * missing strings as null.
	 */
	public void HandleInvite(Context ctx, Class<?> intentActivityClass, Bundle data, String appLaunchString, CharSequence noticeText, CharSequence noticeTitle, int icon) {
		try {
			String inviterId = data.getString("inviterID");
			int connectionHandle = data.getInt("connectionHandle");
			String userName = data.getString("username");
			int defaults=(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
			ShowNotification(ctx, inviterId, appLaunchString, userName, noticeText, noticeTitle, connectionHandle, icon, defaults);			
			StartTimeout(ctx, intentActivityClass, data, TIMEOUT_PERIOD);			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	protected void StartTimeout(Context ctx, Class<?> intentActivityClass, Bundle data, long timeout) {
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent("com.intel.c3.action.CANCELINVITE", null, ctx, intentActivityClass);
		int connectionHandle = data.getInt("connectionHandle");
		i.putExtra("mode", StcConstants.CLIENT);
		i.putExtra("connectionHandle", connectionHandle);
		i.putExtra("inviterID", data.getString("inviterID"));
		i.putExtra("username", data.getString("username"));
		// The connection handle is the request code, so each invite's alarm has its own
		// PendingIntent with its own extras.
		PendingIntent pi = PendingIntent.getActivity(ctx, connectionHandle, i , PendingIntent.FLAG_ONE_SHOT);
		// ELAPSED_REALTIME counts from boot and ignores wall-clock changes; e.g. 1,000,000 ms
		// since boot plus 30,000 gives delivery at 1,030,000.
		long timeSinceBoot = SystemClock.elapsedRealtime();
		long firstTimeDelivery = timeSinceBoot + timeout;
		am.set(AlarmManager.ELAPSED_REALTIME, firstTimeDelivery, pi);
		Log.v(TAG, String.format("Setting Alarm for handle=%d", connectionHandle));
		// Kept so StopTimeout can cancel the alarm with the same PendingIntent object.
		pendingInvites.put(connectionHandle, pi);		
	}
	/**
	 * Removes only the map entry; an alarm set for the handle stays scheduled unless StopTimeout
	 * cancels it.
	 */
	public void CloseHandle(int connectionHandle) {
		PendingIntent pi = pendingInvites.get(connectionHandle);		
		if (pi != null) {
			pendingInvites.remove(connectionHandle);
		}
	}
	
	/**
	 * Cancels the alarm but keeps the entry, so IsPending stays true until CloseHandle.
	 */
	public void StopTimeout(Context ctx, int connectionHandle) {
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = pendingInvites.get(connectionHandle);		
		if (pi != null) {
			am.cancel(pi);
		}
	}
	public boolean IsPending(int connectionHandle) {
		return pendingInvites.containsKey(connectionHandle);
	}
	
	private void ShowNotification(Context ctx,String inviterId, String appLaunchString, String userName, CharSequence noticeText, CharSequence noticeTitle, int connectionHandle, int icon, int defaults) {
		NotificationManager noteMan=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note=new Notification(icon, noticeTitle,System.currentTimeMillis());
		// Tapping the notification dismisses it.
		note.flags = Notification.FLAG_AUTO_CANCEL;
		note.defaults=defaults;

		Intent noteIntent = new Intent(appLaunchString);
		noteIntent.putExtra("mode", StcConstants.CLIENT);
		noteIntent.putExtra("connectionHandle", connectionHandle);
		noteIntent.putExtra("inviterID", inviterId);
		// Starts the activity in a new task, as needed when the launch does not come from an
		// activity.
		noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, connectionHandle, noteIntent, PendingIntent.FLAG_ONE_SHOT);
		
		// noticeText is a format string whose placeholder takes the user name, e.g. "%s invites
		// you" with "user1" gives "user1 invites you".
		String inviteString = String.format(noticeText.toString(), userName);
		note.setLatestEventInfo(ctx.getApplicationContext(), noticeTitle, inviteString,		
				contentIntent);
		// The handle doubles as notification id, so a later invite with the same handle replaces
		// this notification.
		noteMan.notify(connectionHandle,note);
		Log.v(TAG, String.format("Showing notification for handle=%d", connectionHandle));
	}
	
}
