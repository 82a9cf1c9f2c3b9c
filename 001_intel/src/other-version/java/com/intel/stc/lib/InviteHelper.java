/*
 * Process-wide singleton that shows invitation notifications, arms an alarm that expires them, and
 * clears both when an invitation is accepted or times out. createInviteNotification posts a
 * notification whose tap intent returns to the app's REGISTER_APP service with flag 0x04. It then
 * starts a timer whose alarm returns with 0x02|0x08. acceptNotification and noteTimedOut are the
 * two exits: whichever removes the handle's pendingIntentMap entry first wins, and the other then
 * sees no timer. A handle's invite and timeout notifications share one getHashId id, so each
 * replaces the other in place.
 */
package com.intel.stc.lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;

import com.intel.stc.utility.StcLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InviteHelper
{
	static public final String tag = "ihelper";

	/**
	 * Fixed once at class load: true when Notification.Builder exists on the running platform,
	 * which selects the builder-based notification over the legacy constructor.
	 */
	public static final boolean builderEnabled;
	static {
		boolean builder = false;
		try {
			Class.forName("android.app.Notification$Builder");
			builder = true;
		} catch (Exception e) {
			builder = false;
		} finally {
			builderEnabled = builder;
		}
	}

	static final int defaults =
			Notification.DEFAULT_LIGHTS |
			Notification.DEFAULT_SOUND |
			Notification.DEFAULT_VIBRATE;
	static final int flags = Notification.FLAG_AUTO_CANCEL;
	/**
	 * The cast applies to 60 before the multiply, so the value is 60 seconds.
	 */
	static final short DEFAULT_TIMEOUT = (short)60*1;

	//Volatile since may be visible from multiple invocations of onStartCommand().
	private volatile Map<Integer, PendingIntent> pendingIntentMap = Collections.synchronizedMap(new HashMap<Integer, PendingIntent>());

	/**
	 * Shared by all invites: createInviteNotification writes it just before startTimer reads it,
	 * so those two steps must stay in that order.
	 */
	private short timeout;

	protected InviteHelper(){
	}

	private static final InviteHelper instance = new InviteHelper();

	public static InviteHelper getInviteHelper(){
		return instance;
	}

	public void createInviteNotification(
			Context ctx,
			int connHandle,
			String inviterUname,
			String inviterUuid,
			GadgetRegistration gadget,
			short timeoutSeconds,
			boolean isCloudRegistered,
			String securityCode) {

		StcLog.log("STCSDK", tag, "createInviteNotification");

		int id = getHashId(connHandle);
		// Get NotificationManager reference
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Create intent which is triggered on click
		String message = "";
		try {
			// The invite string is formatted with the inviter's name; a missing resource leaves
			// the message empty instead of throwing.
			message = ctx.getString(gadget.gadgetInviteStringId, inviterUname);
		} catch (Resources.NotFoundException e) {}

		Intent i = new Intent(ctx.getPackageName() + ".REGISTER_APP");
		// 0x04: handle accepted notification
		i.putExtra("ars_flag", 0x04);
		i.putExtra("ars_username", inviterUname);
		i.putExtra("ars_user_uuid", inviterUuid);
		i.putExtra("ars_gadget_uuid", gadget.gadgetUuid);
		i.putExtra("ars_conn_handle", connHandle);


		final int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        // The request code is the notification id, so with FLAG_UPDATE_CURRENT a later invite with
        // the same id overwrites the earlier tap intent's extras instead of making a second
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, id, i, flags);
        if(isCloudRegistered) {
        	// A code of 1234 with the message Hi, for example, gives [1234] Hi.
        	message = String.format("[%s] %s", securityCode, message);
        }
		manager.notify(id, getNotification(ctx, gadget, message, pendingIntent));

		//Smaller than the maximum value assume that a timeout must be set.
        if (timeoutSeconds == Short.MAX_VALUE) {
        	// Short.MAX_VALUE leaves the notification up with no alarm and no map entry.
        	return;
        }

        // A negative value falls back to DEFAULT_TIMEOUT (60); zero is kept and arms an alarm that
        // is due at once.
        if (timeoutSeconds < 0) {
        	timeout = DEFAULT_TIMEOUT;
        } else {
        	timeout = timeoutSeconds;
        }
        startTimer(ctx, connHandle, inviterUname, inviterUuid, gadget.gadgetUuid, gadget.gadgetLauncherActivity);
	}

	public void acceptNotification(Context ctx, int connHandle) {
		StcLog.log("STCSDK", tag, "acceptNotification");

		PendingIntent pi = null;
		synchronized(pendingIntentMap){
			// Removing the entry first means a later timeout for this handle takes the no-timer
			// branch in noteTimedOut.
			pi = pendingIntentMap.remove(connHandle);
		}
		if (pi != null) {
			AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			// Cancels both the scheduled alarm and the PendingIntent itself, so the alarm cannot
			// deliver afterwards.
			am.cancel(pi);
			pi.cancel();
		}

		//Dismiss notification.
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(getHashId(connHandle));
	}

	//Uses a generic PendingIntent so that this timeout can be cancelled.
	private void startTimer(Context ctx, int connHandle, String inviterUname, String inviterUuid, String gadgetUuid, String launcherActivity) {
		StcLog.log("STCSDK", tag, "startTimer");
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(ctx.getPackageName() + ".REGISTER_APP");
		// 0x02: show notification, 0x08: timed out
		intent.putExtra("ars_flag", 0x02 | 0x08);
		intent.putExtra("ars_username", inviterUname);
		intent.putExtra("ars_user_uuid", inviterUuid);
		intent.putExtra("ars_gadget_uuid", gadgetUuid);
		intent.putExtra("ars_conn_handle", connHandle);

        // A time-based request code keeps this PendingIntent separate from the notification's,
        // whose intent differs only in extras; flags 0 asks for neither update nor one-shot
        // behaviour.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, (int)System.currentTimeMillis(), intent, 0);

        pendingIntentMap.put(connHandle, pendingIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device; a timeout of 60, for
        // example, sets the alarm 60000 ms ahead.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeout * 1000, pendingIntent);
	}

	public void noteTimedOut(Context ctx, int connHandle, String inviterUname, String inviterUuid, GadgetRegistration gadget) {
		StcLog.log("STCSDK", tag, "noteTimedOut");
		int id = getHashId(connHandle);
		PendingIntent pi = null;
		synchronized(pendingIntentMap){
			pi = pendingIntentMap.remove(connHandle);
		}

		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// A missing entry means acceptNotification already ran or no timer was armed, so only the
		// notification is removed.
		if (pi == null) {
			//No pending timer left... just dismiss notification.
			manager.cancel(id);
			return;
		}

		//Reject the connection
		Intent rejectIntent = new Intent("com.intel.mw.StcServ");
		// Sent only while a timer is still pending, so an invite already accepted through
		// acceptNotification is not rejected here.
		rejectIntent.putExtra("startFlag", 0x04);
		rejectIntent.putExtra("rejHandle", connHandle);
		ctx.startService(rejectIntent);

		//Set message to say timed out.
		Intent timeoutIntent = new Intent(gadget.gadgetLauncherActivity);
		timeoutIntent.putExtra("mode", 2);
		timeoutIntent.putExtra("inviterID", inviterUuid);

		// Posted under the same id, replacing the invite; tapping it opens the launcher action
		// with mode 2.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int)System.currentTimeMillis(), timeoutIntent, PendingIntent.FLAG_ONE_SHOT);

		String message = "";
		try {
			message = ctx.getString(gadget.gadgetInviteTimeoutStringId, inviterUname);
		} catch (Resources.NotFoundException e){}

		manager.notify(id, getNotification(ctx, gadget, message, pendingIntent));
	}

	private Notification getNotification(Context ctx, GadgetRegistration gadget, String message, PendingIntent pendingIntent) {
		// Only the creation API differs: both set icon, title, text, tap intent, auto-cancel and
		// defaults, and the builder variant also alerts only once.
		if(builderEnabled) {
			return v11Notification(ctx, gadget, message, pendingIntent);
		} else {
			return v4Notification(ctx, gadget, message, pendingIntent);
		}
	}

	@SuppressWarnings("deprecation")
	private Notification v4Notification(Context ctx, GadgetRegistration gadget, String message, PendingIntent pendingIntent) {
		// Create notification with metadata
		Notification n = new Notification(gadget.gadgetIconIndex, message, System.currentTimeMillis());
		n.flags = flags;
		n.defaults = defaults;
		// Setup the pending intent to be fired on click
		n.setLatestEventInfo(ctx, gadget.gadgetName, message, pendingIntent);
		return n;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification v11Notification(Context ctx, GadgetRegistration gadget, String message, PendingIntent pendingIntent) {
		// Create notification with metadata
		Notification.Builder builder = new Notification.Builder(ctx);
		builder.setWhen(System.currentTimeMillis());
		builder.setOnlyAlertOnce(true);
		builder.setDefaults(defaults);
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(gadget.gadgetIconIndex);
		builder.setContentTitle(gadget.gadgetName);
		builder.setContentText(message);
		return builder.getNotification();
	}

	private int getHashId(int connectionHandle) {
		// Non-negative handles map to ids 16 to 271, so 5 gives 21 and 300 gives 60; handles 256
		// apart share an id.
		return connectionHandle % 256 + 0x10;
	}
}
