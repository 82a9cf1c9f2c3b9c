/*
 * Shows a notification for an incoming invite and arms a 30-second alarm that later sends a
 * CANCELINVITE intent to the caller's activity. A lazily created singleton keeps a Hashtable from
 * connection handle to that alarm's PendingIntent. StopTimeout cancels the alarm and CloseHandle
 * forgets the entry. IsPending reports whether CloseHandle has yet run for a handle.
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

import com.intel.stc.utility.StcLog;

import java.util.Hashtable;

public class StcInvite
{
	private final long TIMEOUT_PERIOD = 30000;//in milli-seconds

	private static StcInvite s_instance = null;

	protected StcInvite() {
	}

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized StcInvite getInstance() {
		if (s_instance == null) {
			s_instance = new StcInvite();
		}
		return s_instance;
	}

	private static final String TAG = "STCSDK";


	public void HandleInvite(Context context, Class<?> mainActivityType, Bundle data, String packageName,
			CharSequence inviteMessage, CharSequence appName, int iconId){

 		try
		{
			String inviterID = data.getString("inviterID");
			int connectionHandle = data.getInt("connectionHandle");
			// The 7 passed as defaults equals DEFAULT_SOUND | DEFAULT_VIBRATE | DEFAULT_LIGHTS.
			ShowNotification(context, inviterID, packageName, data.getString("username"), inviteMessage, appName, connectionHandle, iconId, 7);
			// The alarm is armed only once the notification was shown; an exception from either
			// step is logged and not rethrown.
			StartTimeout(context, mainActivityType, data, TIMEOUT_PERIOD);
		}
 		catch (Exception e)
		{
			StcLog.error(TAG, TAG, "HandleInvite", e);
		}
	}

	protected void StartTimeout(Context context, Class<?> mainActivityType, Bundle data, long timeout)
	{
		// set the alarm
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An explicit intent aimed at mainActivityType, so the alarm reaches the caller's activity
		// directly.
		Intent intentAlarm = new Intent("com.intel.c3.action.CANCELINVITE", null, context, mainActivityType);

		// each invite's alarm has its own PendingIntent, with its own extras
		int requestCode = data.getInt("connectionHandle");
		int connectionHandle = data.getInt("connectionHandle");
		intentAlarm.putExtra("mode", 1);
		intentAlarm.putExtra("connectionHandle", connectionHandle);
		intentAlarm.putExtra("inviterID", data.getString("inviterID"));
		intentAlarm.putExtra("username", data.getString("username"));

		PendingIntent pi = PendingIntent.getActivity(context, requestCode, intentAlarm, PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +  timeout, pi);

		StcLog.log(TAG, TAG, String.format("Setting Alarm for handle=%d", connectionHandle));

		// Stored after the alarm is set; a second invite on the same handle replaces the entry.
		pendingInvites.put(connectionHandle, pi);
	}
	private Hashtable <Integer, PendingIntent> pendingInvites = new Hashtable<Integer, PendingIntent>();

	public void CloseHandle(int connectionHandle)
	{
		PendingIntent pi = pendingInvites.get(connectionHandle);
		if(pi != null)
		{
			// Only forgets the entry and does not cancel the alarm, so StopTimeout must be called
			// separately to stop it.
			pendingInvites.remove(connectionHandle);
		}
	}

	// cancels the timer for the particular connectionHandle
	public void StopTimeout(Context context, int connectionHandle)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = pendingInvites.get(connectionHandle);
		if(pi != null)
		{
			// The entry stays in the map, so IsPending remains true until CloseHandle runs.
			am.cancel(pi);
		}
	}

	// checks if this handle has not yet been closed
	public boolean IsPending(int connectionHandle)
	{
		return pendingInvites.containsKey(connectionHandle);
	}
	private void ShowNotification(Context context, String inviterID, String packageName, String inviter, 
			CharSequence notificationMessage, CharSequence title, int connectionHandle,
			int resourceId, int defaults)
	{
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		int flags = Notification.FLAG_AUTO_CANCEL;

		// set up the notification
		Notification n = new Notification(resourceId, title, System.currentTimeMillis()); 
		n.flags = flags;
		n.defaults = defaults;

		// setup the action
		Intent intent = new Intent(packageName);
		intent.putExtra("mode", 1);
		intent.putExtra("connectionHandle", connectionHandle);
		intent.putExtra("inviterID", inviterID);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		int requestCode = connectionHandle;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

		// display the notification
		CharSequence contentText = String.format(notificationMessage.toString(), inviter);
		n.setLatestEventInfo(context.getApplicationContext(), title, contentText, pendingIntent);

		// The handle itself is the notification id, so a later invite on the same handle replaces
		// this notification.
		manager.notify(connectionHandle, n); 

		StcLog.log(TAG, TAG, String.format("Showing notification for handle=%d", connectionHandle));
	}
}
