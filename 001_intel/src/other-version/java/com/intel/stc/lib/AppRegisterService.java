/*
 * Background service that reads an int bit field from its start intent and acts on it. It
 * registers the app's gadgets with the platform, shows or times out an invitation notification, or
 * launches a gadget after its invitation is accepted. Subclasses supply the gadgets through
 * getGadgetList, which each path queries again rather than caching. Registration runs on a worker
 * thread that falls back to an in-process install when the platform service cannot be started.
 * Notification work goes to the shared InviteHelper, whose tap and alarm intents come back into
 * onStartCommand carrying new flag values.
 */
package com.intel.stc.lib;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.intel.mw.PlatformHelper;
import com.intel.stc.utility.StcLog;

import java.util.List;

public abstract class AppRegisterService extends Service 
{
	static public final String PACKAGE_NAME = "gadgets_package";
	
	public final String TAG = "AppRegisterService";

	static public final String GADGET = "gadget_";	

	/**
	 * The returned UUIDs are what incoming ars_gadget_uuid values are matched against; it is
	 * called from both the main thread and the registration worker.
	 */
	abstract protected List<GadgetRegistration> getGadgetList(Context context);
	
	private class RegisterRunnable implements Runnable
	{
		final AppRegisterService parentService;
		public final int startId;
		
		public RegisterRunnable(AppRegisterService registerService, int serviceStartId)
		{
			parentService = registerService;
			startId = serviceStartId;
		}
		
		public void run() {
			// A null ComponentName means no service answered the action, which selects the
			// in-process install; otherwise this same call has already started the service, and
			// each gadget is then sent to it.
			ComponentName serviceName = parentService.startService((new Intent("com.intel.mw.StcServ")));
			if (serviceName == null)
            {
            	registerInProc();
            }
            else
            {
            	registerOutOfProc();
            }
		}
		
		@SuppressLint("InlinedApi")
		private void registerOutOfProc()
		{
			StcLog.log("STCSDK", TAG, "registerOutOfProc");			

            String packageName = parentService.getPackageName();
            for(GadgetRegistration gadget : parentService.getGadgetList(parentService))
            {
            	Bundle extras  = new Bundle();
            	extras.putInt("startFlag", 1);
            	extras.putParcelable(GADGET, gadget);
            	// The invite_activity extra carries the same package-prefixed REGISTER_APP action
            	// that InviteHelper uses for intents routed back to this service.
            	extras.putString("invite_activity", (packageName + ".REGISTER_APP"));
                Intent installIntent = new Intent("com.intel.mw.StcServ");
                installIntent.putExtras(extras);
                try 
                {
                    parentService.startService(installIntent);
                }
                catch (Exception e) 
                {
                    StcLog.error("RegisterApp", "onReceive", "Error sending broadcast to install application with platform.", e);
                }
            }
            // Runs after every gadget has been sent, even when some sends threw and were only
            // logged.
            parentService.stopSelf(startId);
		}
		
		private void registerInProc()
		{
			StcLog.log("STCSDK", TAG, "registerInProc");	
			
			List<GadgetRegistration> gadgetsRegister = AppRegisterService.this.getGadgetList(parentService);
			String packageName = parentService.getPackageName();
			String registerIntentName = packageName + ".REGISTER_APP";
			
            for (GadgetRegistration gadget : gadgetsRegister) 
            {
            	try {
            		// The UUID is upper-cased for the install, while lookups in this class compare
            		// ignoring case, so either form still matches.
            		PlatformHelper.InstallApp(gadget.gadgetName, gadget.gadgetDescription, gadget.gadgetUuid.toUpperCase(),
            								  registerIntentName, gadget.gadgetLauncherActivity, gadget.numPlayers, 0,
            								  gadget.gadgetIconBytes, gadget.usesCloudTransport());
            	} catch (Exception e) {
            		StcLog.error("STCSDK", TAG, "registerInProc: failed to install " + gadget.gadgetName, e);
            	}
            }
		}
	}

	/**
	 * Seconds before an unanswered invitation times out, 60 by default; returning Short.MAX_VALUE
	 * makes InviteHelper arm no alarm, and a negative value makes it use 60.
	 */
	public short getTimeoutSeconds()
	{
		return InviteHelper.DEFAULT_TIMEOUT;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Synchronized so commands are handled one at a time; a null intent or one without extras does
	 * nothing.
	 */
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}

		Bundle extras = intent.getExtras();
		if (extras == null) {
			return START_NOT_STICKY;
		}

		int arsFlag = extras.getInt("ars_flag", 0);
		String inviterUname = extras.getString("ars_username");
		String inviterUuid = extras.getString("ars_user_uuid");
		String gadgetUuid = extras.getString("ars_gadget_uuid");
		int connHandle = extras.getInt("ars_conn_handle");
		boolean isCloudRegistered = extras.getBoolean("ars_is_cloud_registered");
		String securityCode = extras.getString("ars_security_code");

		@SuppressLint("InlinedApi")
		final int TIMED_OUT_FLAG = 8;

		// Bit 0x08 only changes the 0x02 branch; InviteHelper's alarm sends 0x0A, for example,
		// which reaches respondToInvite with timedOut true.
		boolean timedOut = ((arsFlag & TIMED_OUT_FLAG) != 0);

		// 0x02: show notification, 0x04: handle accepted notification, 0x01: register app
		if ((arsFlag & 0x02) != 0) {
			// Branches are tested in this order, so a value with several bits, such as 0x06, takes
			// only the 0x02 path.
			respondToInvite(inviterUname, inviterUuid, gadgetUuid, connHandle, isCloudRegistered, securityCode, timedOut, extras);
			stopSelf(startId);
		} else if ((arsFlag & 0x04) != 0) {
			// Clearing the timer and notification before the launch means a late timeout for this
			// handle finds no timer and only dismisses.
			InviteHelper.getInviteHelper().acceptNotification(this, connHandle);
			GadgetRegistration gadget = getRegistration(gadgetUuid);
			if(gadget != null){
				launchApplication(this, gadget.gadgetLauncherActivity, connHandle, inviterUuid, gadget.gadgetUuid);
			}
			stopSelf(startId);
			//
			//We should start application here since
			//it is being called whenever user clicks on the activity either in lock screen
			//or from status-bar
			//
			return START_NOT_STICKY;
		} else if ((arsFlag & 0x01) != 0) {
			//Invoke the registration from a non-UI thread
			Thread workerThread = new Thread(new RegisterRunnable(this, startId));
			workerThread.start();
			// Called while the worker may still be running; on the out-of-process path the worker
			// also stops with the same start id.
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	@SuppressLint("InlinedApi")
	protected void respondToInvite(String inviterUname, String inviterUuid, String gadgetUuid, int connHandle, boolean isCloudRegistered, String securityCode, boolean timedOut, Bundle extras) {
		GadgetRegistration gadget = getRegistration(gadgetUuid);
		// An unknown gadget UUID is dropped with no notification at all.
		if (gadget == null) {
			return;
		}

		//Show invitation with appropriate notification.
		if (!timedOut) {
			InviteHelper.getInviteHelper().createInviteNotification(this, connHandle, inviterUname, inviterUuid, gadget, 
				getTimeoutSeconds(), isCloudRegistered, securityCode);
		} else {
			InviteHelper.getInviteHelper().noteTimedOut(this, connHandle, inviterUname, inviterUuid, gadget);
		}
	}

	private GadgetRegistration getRegistration(String gadgetUuid) {
		for (GadgetRegistration gadget : getGadgetList(this)){
			// Returns the first gadget whose UUID matches ignoring case, or null when none does.
			if (gadget.gadgetUuid.compareToIgnoreCase(gadgetUuid) == 0)
				return gadget;
		}
		return null;
	}

	private void launchApplication(Context ctx, String launcherActivity, int connHandle, String inviterUuid, String gadgetUuid) {
		Intent i = new Intent(launcherActivity);
		// The launcher string serves as an intent action; mode 1 here contrasts with the mode 2
		// that InviteHelper puts on its timed-out intent.
		i.putExtra("mode", 1);
		i.putExtra("connectionHandle", connHandle);
		i.putExtra("inviterID", inviterUuid);
		i.putExtra("ars_gadget_uuid", gadgetUuid);

		// Required because the activity is started from a Service context rather than from an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			ctx.startActivity(i);
		}
		catch (ActivityNotFoundException e) {
			StcLog.error("STCSDK", TAG, "launchApplication: no activity for " + launcherActivity, e);
		}
	}
}
