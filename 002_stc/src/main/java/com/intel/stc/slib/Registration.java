/*
 * Keeps a process-wide list of per-application registrations, each a TimerTask that creates the
 * application's StcLib once the platform path is known. StcLibFactory's bind callback calls
 * finishedBind, which stores the path and capability flag and runs every queued registration;
 * registrations created later run at once. If creation fails because the application is not
 * installed, an install service is started and the task re-runs after 500 ms, at most once.
 * disconnectFromPlatform removes a registration and disconnects its library.
 */
package com.intel.stc.slib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.ipc.StcLibImpl;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcConstants;
import com.intel.stclibcc.StcLibCC;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Registration extends TimerTask
{
	public final StcConnectionListener mConnListener;
	public final StcCloudAuthorizationListener mCloudListener;
	public final StcApplicationId mAppId;
	public final String uniCastInstall;
	private volatile boolean hasRetried = false;
	private volatile StcLib sLib;
	/**
	 * Compared ignoring case; this application gets StcLibCC when the platform reports that
	 * capability.
	 */
	private static final String cc3Uuid = "2D0DEB80-565D-4DA9-BB19-265896B50189";
	/**
	 * Null until finishedBind; while null, createRegistration only queues.
	 */
	private static String path = null;
	private static boolean libcc = false;
	/**
	 * Guarded by synchronizing on the list itself; holds at most one entry per application UUID.
	 */
	private static final List<Registration> curResgiseredApps = new ArrayList<Registration>(3);
	Context curCtx;

	public static void createRegistration(Context curCtx, StcApplicationId appId, StcConnectionListener connListener,
	    StcCloudAuthorizationListener curCallBack) {
		synchronized (curResgiseredApps) {
			Registration tempReg = null;
			for (Registration reg : curResgiseredApps) {
				if (reg.mAppId.appUuid.compareTo(appId.appUuid) == 0)
					return;
			}
			tempReg = new Registration(curCtx, appId, connListener, curCallBack);
			curResgiseredApps.add(tempReg);
			// Runs on the caller's thread while the list lock is held.
			if (path != null)
				tempReg.run();
		}
	}

	public static Registration getRegistration(UUID uuid) {
		synchronized (curResgiseredApps) {
			for (Registration reg : curResgiseredApps) {
				if (reg.mAppId.appUuid.compareTo(uuid) == 0)
					return reg;
			}
		}
		return null;
	}

	public static void finishedBind(String path, boolean libccCapable) {
		synchronized (curResgiseredApps) {
			// If the service supplied no path, null is stored and passed to the constructors
			// below.
			Registration.path = path;
			Registration.libcc = libccCapable;
			for (Registration reg : curResgiseredApps) {
				reg.run();
			}
		}
	}

	public static void disconnectFromPlatform(UUID uuid) {
		synchronized (curResgiseredApps) {
			Registration reg = null;
			// Scans from the end and removes only the first match found.
			for (int i = curResgiseredApps.size() - 1; i >= 0; --i) {
				if (curResgiseredApps.get(i).mAppId.appUuid.compareTo(uuid) == 0) {
					reg = curResgiseredApps.remove(i);
					break;
				}
			}
			if (reg != null && reg.getLib() != null) {
				try {
					// Runs after removal, so getRegistration no longer finds this application.
					reg.sLib.disconnectFromPlatform();
				} catch (StcException ex) {} // Do not care if this fails, nothing we can do.
			}
		}
	}

	private Registration(Context curCtx, StcApplicationId appId, StcConnectionListener connListener,
	        StcCloudAuthorizationListener curCallBack) {
		this.mConnListener = connListener;
		this.mAppId = appId;
		this.mCloudListener = curCallBack;
		// E.g. package "com.example.app" gives the action "com.example.app.REGISTER_APP".
		uniCastInstall = curCtx.getPackageName() + ".REGISTER_APP";
		this.curCtx = curCtx;
	}

	public void attemptInstall() {
		Intent i = new Intent(uniCastInstall);
		i.putExtra("ars_flag", StcConstants.ARS_FLAG_REG_EVT);
		curCtx.startService(i);
		try {
			// After 500 ms the shared timer thread calls run again to retry creation.
			timer.schedule(this, 500);
		} catch (IllegalStateException ex) {
			// Thrown if this task was already scheduled or the timer was cancelled.
			Log.e("STCSDK", "IllegalStateException in Registration", ex);
		}
	}

	/**
	 * Shared by every registration; its single thread runs each delayed retry.
	 */
	public static Timer timer = new Timer();

	public synchronized StcLib getLib() {
		return sLib;
	}

	/**
	 * The first call sets the flag and returns false; every later call returns true, allowing one
	 * install attempt.
	 */
	public synchronized boolean getAndSetRetried() {
		if (!hasRetried) {
			hasRetried = true;
			return false;
		}

		return hasRetried;
	}

	public void run() {
		// Does nothing once a library exists, so repeated runs from finishedBind and the timer are
		// harmless.
		if (getLib() == null) {
			try {
				if (libcc && mAppId.appUuid.toString().compareToIgnoreCase(cc3Uuid) == 0)
					sLib = new StcLibCC(Registration.path, mConnListener, mCloudListener);
				else
					sLib = new StcLibImpl(mAppId, Registration.path, mConnListener, mCloudListener);
			} catch (StcException ex) {
				// Any other error is dropped and the library stays null.
				if ((ex.errorCode == StcConstants.STC_STATUS_APPLICATION_NOT_INSTALLED) && (!getAndSetRetried()))
					attemptInstall();
			}
		}
	}
}
