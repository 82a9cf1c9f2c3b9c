/*
 * Runs invitation notifications through one shared instance. createInviteNotification posts a
 * notification whose tap sends an accept intent to this package's ".REGISTER_APP" action. Unless
 * disabled, it also sets an alarm that later sends a timed-out intent there. The alarm's
 * PendingIntent is kept in a map keyed by connection handle. Both acceptNotification and
 * noteTimedOut remove it, and noteTimedOut sends a rejection only if it still finds the entry.
 * Notifications use Notification.Builder when that class loads, and the older constructor
 * otherwise.
 */
package com.intel.stc.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import com.intel.stc.utility.StcConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class InviteHelper
{
    public final static boolean builderEnabled;
    public final static String tag = "ihelper";
    /**
     * Both paths use these defaults. The older path applies flags, and the builder path matches it
     * with setAutoCancel.
     */
    static final int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS; 
    static final int flags = Notification.FLAG_AUTO_CANCEL; 
    
    static
    {
        boolean temp = false;
        try
        {
            // A nested class is found by its binary name, with '$'; this lookup decides which
            // notification path runs.
            Class.forName("android.app.Notification$Builder");
            temp = true;
        }
        catch (Exception ex)
        {
            temp = false;
        }
        finally
        {
            builderEnabled = temp;
        }
    }
    
    /**
     * Built once in a static block, so every caller shares this object's timeout and alarm map.
     */
    private static final InviteHelper instance;
    static {
        instance = new InviteHelper();
    }

    protected InviteHelper()
    {
    }

    public static InviteHelper getInviteHelper()
    {
        return instance;
    }

    static final short DEFAULT_TIMEOUT = 1*60;
    /**
     * createInviteNotification sets this just before startTimer reads it, so the two must run in
     * that order.
     */
    private short timeout;
    /**
     * Filled by startTimer and emptied by acceptNotification or noteTimedOut.
     */
    private volatile Map<Integer, PendingIntent> pendingIntentMap = Collections.synchronizedMap(new HashMap<Integer, PendingIntent>());
    
    public void createInviteNotification(Context context, int connHandle, String userName, String userId, GadgetRegistration reg, short timeoutSeconds)
    {
        Log.v(tag, "createInviteNotification");
        // Notification id and PendingIntent request code both come from the handle, so a later
        // invite on a handle with the same id replaces this one, extras included.
        int hashId = getHashId(connHandle);
        
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String inviteString = "";
        try
        {
            inviteString = context.getString(reg.gadgetInviteStringId, userName);
        }
        catch (Resources.NotFoundException nfe)
        {
        }
        
        Intent noteIntent = new Intent(context.getPackageName() + ".REGISTER_APP");
        noteIntent.putExtra("ars_flag", StcConstants.ARS_FLAG_ACCEPT_EVT);
        noteIntent.putExtra("ars_username", userName);
        noteIntent.putExtra("ars_user_uuid", userId);
        noteIntent.putExtra("ars_gadget_uuid", reg.gadgetUuid);
        noteIntent.putExtra("ars_conn_handle", connHandle);
        
        // FLAG_UPDATE_CURRENT writes this invite's extras into a matching existing PendingIntent,
        // and FLAG_ONE_SHOT lets the accept be sent only once.
        PendingIntent pi = PendingIntent.getService(context, hashId, noteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = getNotification(context, reg, inviteString, pi);
        
        nm.notify(hashId, note);
        // The notification is posted either way. Short.MAX_VALUE skips the alarm, and a negative
        // value becomes DEFAULT_TIMEOUT.
        if (timeoutSeconds != Short.MAX_VALUE)
        {
	        if (timeoutSeconds < 0)
	        {
	        	timeout = DEFAULT_TIMEOUT;
	        }
	        else
	        {
	        	timeout = timeoutSeconds;
	        }
	        startTimer(context, connHandle, userName, userId, reg.gadgetUuid, reg.gadgetLauncherActivity);
        }
    }

    /**
     * Cancels both the scheduled alarm and its PendingIntent, then removes the notification by its
     * handle-derived id. For a handle with no alarm, it still clears the notification.
     */
    public void acceptNotification(Context context, int connHandle)
    {
        Log.v(tag, "acceptNotification");
        PendingIntent pi = null;
        synchronized (pendingIntentMap)
        {
            pi = pendingIntentMap.remove(connHandle);
        }
        
        if (pi != null)
        {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(getHashId(connHandle));
    }
    
    /**
     * The request code is the current time truncated to int, so successive timers get separate
     * PendingIntents.
     */
    private void startTimer(Context context, int connHandle, String userName, String userId, String gadgetId, String gadgetLaunchActivity)
    {
        Log.v(tag, "startTimer");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent timeOutIntent = new Intent(context.getPackageName() + ".REGISTER_APP");
        
        // invitation flag (2) combined with timed-out flag (8)
        timeOutIntent.putExtra("ars_flag", 10);
        timeOutIntent.putExtra("ars_username", userName);
        timeOutIntent.putExtra("ars_user_uuid", userId);
        timeOutIntent.putExtra("ars_gadget_uuid", gadgetId);
        timeOutIntent.putExtra("ars_conn_handle", connHandle);
        
        PendingIntent pi = PendingIntent.getService(context, (int)System.currentTimeMillis(), timeOutIntent, 0);
        pendingIntentMap.put(connHandle, pi);
        
        // ELAPSED_REALTIME counts from boot and does not wake the device; with the default, the
        // alarm falls due 60 × 1000 = 60000 ms from now.
        long when = SystemClock.elapsedRealtime() + (timeout*1000);
        am.set(AlarmManager.ELAPSED_REALTIME, when, pi);
    }

    /**
     * With no pending entry, only the notification is removed. Otherwise it asks the platform
     * service to reject the handle and replaces the invite, under the same id, with a notice that
     * opens the gadget in SERVER mode.
     */
    public void noteTimedOut(Context context, int connHandle, String userName, String userId, GadgetRegistration reg)
    {
        Log.v(tag, "noteTimedOut");
        int hashId = getHashId(connHandle);
        
        PendingIntent pi = null;
        synchronized (pendingIntentMap)
        {
            pi = pendingIntentMap.remove(connHandle);
        }

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (pi == null)
        {
            nm.cancel(hashId);
            return;
        }

        Intent rejIntent = new Intent("com.intel.mw.StcServ");
        rejIntent.putExtra("startFlag", StcConstants.REJ_INVITE_FLAG);
        rejIntent.putExtra("rejHandle", connHandle);
        context.startService(rejIntent);
        
        Intent actIntent = new Intent(reg.gadgetLauncherActivity);
        actIntent.putExtra("mode", StcConstants.SERVER);
        actIntent.putExtra("inviterID", userId);
        
        PendingIntent newPi = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), actIntent, PendingIntent.FLAG_ONE_SHOT);
        String contentText = "";
        try
        {
            contentText = context.getString(reg.gadgetInviteTimeoutStringId, userName);
        }
        catch (Resources.NotFoundException nfe)
        {
        }
        
        Notification note = getNotification(context, reg, contentText, newPi);
        nm.notify(hashId, note);
    }
    
    private Notification getNotification(Context context, GadgetRegistration reg, String contentText, PendingIntent newPi)
    {
        if (builderEnabled)
        {
            return v11Notification(context, reg, contentText, newPi);
        }

        return v4Notification(context, reg, contentText, newPi);
    }
    
    private Notification v4Notification(Context context, GadgetRegistration reg, String contentText, PendingIntent newPi)
    {
        // Icon, ticker text and time go to the constructor, and flags are then reset to
        // auto-cancel only.
        Notification note = new Notification(reg.gadgetIconIndex, contentText, System.currentTimeMillis());
        note.flags = 0;
        note.flags |= flags;
        note.defaults = defaults;
        note.setLatestEventInfo(context, reg.gadgetName, contentText, newPi);
        return note;
    }

    private Notification v11Notification(Context context, GadgetRegistration reg, String contentText, PendingIntent newPi)
    {
        Notification.Builder noteBuilder = new Notification.Builder(context);
        noteBuilder.setWhen(System.currentTimeMillis());
        // An update under the same id does not sound or vibrate again.
        noteBuilder.setOnlyAlertOnce(true);
        noteBuilder.setDefaults(defaults);
        noteBuilder.setAutoCancel(true);
        
        noteBuilder.setContentIntent(newPi);
        noteBuilder.setSmallIcon(reg.gadgetIconIndex);
        noteBuilder.setContentTitle(reg.gadgetName);
        noteBuilder.setContentText(contentText);
        
        return noteBuilder.getNotification();
    }
    
    /**
     * Handle 300 gives 300 % 256 + 16 = 60, and so does handle 44. Non-negative handles map to ids
     * 16 to 271.
     */
    private int getHashId(int connHandle)
    {
        return connHandle % 256 + 16;
    }
}
