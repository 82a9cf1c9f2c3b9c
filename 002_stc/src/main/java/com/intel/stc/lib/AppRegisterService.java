/*
 * Acts on start intents according to the bits of their "ars_flag" extra. Depending on those bits,
 * it posts or times out invitation notifications through the shared InviteHelper, launches the
 * matching gadget activity on acceptance or on an NFC invitation, or re-registers every gadget on
 * a worker thread. Subclasses supply the gadgets through getGadgetList, which is scanned anew on
 * each lookup. InviteHelper addresses its accept and alarm intents to this package's
 * ".REGISTER_APP" action, the action that registration passes to the platform, with the same
 * extras read here.
 */
package com.intel.stc.lib;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcLogger;

import java.util.List;

public abstract class AppRegisterService extends Service
{
    public AppRegisterService()
    {
    }

    /**
     * Runs on the main thread and is synchronized, so starts are handled one at a time. Only one
     * branch runs, tested in the order invite, accept, register: an alarm intent with ars_flag 10
     * (2 | 8) enters the invite branch with timedOut true.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
        {
            return START_NOT_STICKY;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null)
        {
            return START_NOT_STICKY;
        }
        int requestFlags = bundle.getInt("ars_flag", 0);
        String userName = bundle.getString("ars_username");
        String userId = bundle.getString("ars_user_uuid");
        String gadgetId = bundle.getString("ars_gadget_uuid");
        int connHandle = bundle.getInt("ars_conn_handle");
        // getInt gives 0 for an absent key, and InviteHelper's accept and alarm intents carry no
        // "invitationType".
        int invitationType = bundle.getInt ("invitationType");

        // 8: invitation timed out, 2: invitation / launch, 4: accepted, 1: register gadgets
        boolean timedOut = (requestFlags & StcConstants.ARS_FLAG_TIMEUP) != 0;
        Log.v(TAG,"InviationType in appregisterservice is "+invitationType);
        if((requestFlags & StcConstants.ARS_FLAG_INVITE_EVT) != 0)
        {
        	if(invitationType == StcConstants.INVITATION_DEFAULT){
        		respondToInvite(userName, userId, gadgetId, connHandle, timedOut, bundle);
        	}
        	else if(invitationType == StcConstants.INVITATION_NFC)  
        	{
                // An NFC invitation skips the notification and launches at once; with no matching
                // gadget nothing happens.
                GadgetRegistration reg = getRegistration(gadgetId);
                if (reg != null)
                {
                	launchApplication(this, reg.gadgetLauncherActivity, connHandle, userId, reg.gadgetUuid,StcConstants.INVITATION_NFC);
                    
                    stopSelf(startId);
                }
        	} 
        }
        else if((requestFlags & StcConstants.ARS_FLAG_ACCEPT_EVT) != 0)
        {
            // The notification and its timeout alarm are cleared first, so a later noteTimedOut
            // for this handle finds no pending alarm.
            InviteHelper.getInviteHelper().acceptNotification(this, connHandle);
            
            GadgetRegistration reg = getRegistration(gadgetId);
            if (reg != null)
            {
                launchApplication(this, reg.gadgetLauncherActivity, connHandle, userId, reg.gadgetUuid,StcConstants.INVITATION_DEFAULT);
            }

            // stopSelf(startId) stops the service only if no newer start has arrived, so
            // overlapping requests are not cut short.
            stopSelf(startId);
        }
        else if((requestFlags & StcConstants.ARS_FLAG_REG_EVT) != 0)
        {
            // START_REDELIVER_INTENT has the system deliver this intent again if the process dies
            // before the worker calls stopSelf.
            new Thread(new RegisterRunnable(this, startId)).start();
            return START_REDELIVER_INTENT;
        }

        return START_NOT_STICKY;
    }
    /**
     * Posts an invite notification with an accept action and a timeout alarm, or turns the
     * notification into the timed-out notice when timedOut is set. An unknown gadget is ignored.
     */
    protected void respondToInvite(String inviterUserName, String inviterId, String targetGadgetId, int connectionHandle, boolean timedOut, Bundle bundle)
    {
        GadgetRegistration curReg = getRegistration(targetGadgetId);
        if (curReg == null)
        {
            return;
        }

        if (!timedOut)
        {
            InviteHelper.getInviteHelper().createInviteNotification(this, connectionHandle, inviterUserName, inviterId, curReg, getTimeoutSeconds());
        }
        else
        {
            InviteHelper.getInviteHelper().noteTimedOut(this, connectionHandle, inviterUserName, inviterId, curReg);
        }
	}

	/**
	 * A subclass may override this: a negative value falls back to the 60-second default, and
	 * Short.MAX_VALUE sets no alarm.
	 */
	public short getTimeoutSeconds()
	{
		return InviteHelper.DEFAULT_TIMEOUT;
	}

	/**
	 * Sends one install request per gadget to the platform service, carrying the gadget as a
	 * Parcelable under GADGET. It then stops the service for the start that scheduled it.
	 */
	private class RegisterRunnable implements Runnable
    {
        public final int startId;
        final AppRegisterService parentService; 

        public RegisterRunnable(AppRegisterService parentService, int startId)
        {
            this.parentService = parentService;
            this.startId = startId;
        }

		@Override
		public void run()
		{
	        String pckgName = parentService.getPackageName();
	        List<GadgetRegistration> gadgetList = parentService.getGadgetList(parentService);
	        for (GadgetRegistration gadget : gadgetList)
	        {
	            Bundle bundle = new Bundle();
	            bundle.putInt("startFlag", StcConstants.APP_INSTALL_FLAG);
	            bundle.putParcelable(GADGET, gadget);
	            bundle.putString("invite_activity", pckgName + ".REGISTER_APP");
	
	            Intent installIntent = new Intent("com.intel.mw.StcServ");
	            installIntent.putExtras(bundle);
	            // A failure for one gadget is logged, and the loop moves on to the next gadget.
	            try
	            {
	                parentService.startService(installIntent);
	            }
	            catch (Exception e)
	            {
	                StcLogger.error("RegisterApp", "onReceive", "Error sending broadcast to install application with platform.", e);
	            }
	        }
	
	        parentService.stopSelf(startId);
		}
    }
    
    /**
     * Returns the first gadget whose UUID equals gadgetUuid ignoring case, as
     * GadgetRegistration.compareTo does, or null.
     */
    private GadgetRegistration getRegistration(String gadgetUuid)
    {
        List<GadgetRegistration> gadgetList = getGadgetList(this);
        for (GadgetRegistration reg : gadgetList)
        {
            if (reg.gadgetUuid.compareToIgnoreCase(gadgetUuid) == 0)
            {
                return reg;
            }
        }
        return null;
    }
    public static final String PACKAGE_NAME = "gadgets_package";
    public static final String GADGET = "gadget_";

    protected abstract List<GadgetRegistration> getGadgetList(Context context);


    public IBinder onBind(Intent intent)
    {
        return null;
    }
    public final String TAG = "AppRegisterService";
    
    /**
     * The stored launcher string is used as the intent action, with CLIENT mode.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. If no activity
     * handles the action, the exception is swallowed and nothing starts.
     */
    private void launchApplication(Context context, String launchActivityIntent, int connectionHandle, String userUuid, String gadgetUuid, short invitationType)
    {
        Intent actIntent = new Intent(launchActivityIntent);
        actIntent.putExtra("mode", StcConstants.CLIENT);
        actIntent.putExtra("connectionHandle", connectionHandle);
        actIntent.putExtra("inviterID", userUuid);
        actIntent.putExtra("ars_gadget_uuid", gadgetUuid);
        actIntent.putExtra("invitationType", invitationType);
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try
        {
            context.startActivity(actIntent);
        }
        catch (ActivityNotFoundException anfe)
        {
        }
    }
}
