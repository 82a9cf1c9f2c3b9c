/*
 * Entry point applications use to get a StcLib. The first scheduleLibraryCreation call starts and
 * binds the platform service with the given context, and later calls reuse the stored result code.
 * When the service connects, its path is read, the binding released, and Registration.finishedBind
 * runs every queued registration; getLib returns null until that application's library has been
 * created. stcCC records whether StcLibCC is on the classpath.
 */
package com.intel.stc.slib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.intel.mw.IMiddleWareBinder;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcLogger;

import java.util.UUID;

public class StcLibFactory {
	private static final boolean stcCC;
	static {
		// Class.forName loads the class by name; any exception means it is absent and leaves the
		// flag false.
		boolean temp = false;

		try {
			Class.forName("com.intel.stclibcc.StcLibCC");
			temp = true;
		} catch (Exception ex) {
			temp = false;
		} finally {
			stcCC = temp;
		}
	}

	/**
	 * started: bind requested; noPlatform: startService found no service; error: the bind was
	 * refused.
	 */
	public enum ScheduleCode {
		started, noPlatform, error
	};

	private static final Object ctxLock = new Object();
	private static Context staticCtx = null;
	/**
	 * Set once the service has connected; afterwards no call binds again.
	 */
	private static volatile boolean doneWithCtx = false;
	/**
	 * Keeps the code from the one bind attempt; stays error before any attempt.
	 */
	private static ScheduleCode retCode = ScheduleCode.error;

	/**
	 * Schedules creation of the <code>StcLib</code> for the specified application. Caller application must provide the <code>StcConnectionListener</code> and the <code>StcCloudAuthorizationListener</code>.
	 * If a registration for the application already exists, no new one is created.
	 * 
	 * @param appId - the application id
	 * @param connListener - connection listener
	 * @param cloudListener - cloud authorization listener
	 * @param ctx - an application context
	 * @return the result of scheduling the library creation.
	 */
	public static ScheduleCode scheduleLibraryCreation(StcApplicationId appId, StcConnectionListener connListener, StcCloudAuthorizationListener cloudListener,
	    Context ctx) {
		StcLogger.enter("StcLibFactory", "scheduleLibraryCreation");
		if (ctx == null)
			throw new RuntimeException("Invalid parameters, Context is null!");
		else if (cloudListener == null)
			throw new RuntimeException("Invalid parameters, StcCloudAuthorizationListener is null!");
		else if (connListener == null)
			throw new RuntimeException("Invalid parameters, StcConnectionListener is null!");
		else if (appId == null)
			throw new RuntimeException("Invalid parameters, StcApplicationId is null!");

		synchronized (ctxLock) {
			// Only a call with no stored context binds; later calls fall through to the check
			// below with the earlier code.
			if (!doneWithCtx && staticCtx == null) {
				staticCtx = ctx;
				retCode = bindMyService();
			}
		}
		// noPlatform still records the registration; only error skips it.
		if (retCode != ScheduleCode.error) {
			Registration.createRegistration(ctx, appId, connListener, cloudListener);
		}
		StcLogger.exit("StcLibFactory", "scheduleLibraryCreation");
		return retCode;
	}

	/**
	 * Null when the application has no registration or its library is not yet created.
	 */
	public static StcLib getLib(UUID appUuid) {
		StcLogger.enter("StcLibFactory", "getLib");
		Registration reg = Registration.getRegistration(appUuid);
		if (reg != null) {
			StcLogger.exit("StcLibFactory", "getLib");
			return reg.getLib();
		}
		StcLogger.exit("StcLibFactory", "getLib - registration null");
		return null;

	}

	public static void disconnectFromPlatform(UUID appUuid) {
		StcLogger.enter("StcLibFactory", "disconnectFromPlatform");
		Registration.disconnectFromPlatform(appUuid);
		StcLogger.exit("StcLibFactory", "disconnectFromPlatform");
	}

	private static IMiddleWareBinder stcServ;
	private static String path;

	private static ScheduleCode bindMyService() {
		ScheduleCode ret = ScheduleCode.error;
		StcLogger.enter("StcLibFactory", "bindMyService");

		Intent i = new Intent("com.intel.mw.StcServ");
		ComponentName name = staticCtx.startService(i);
		// startService returns null when no matching service exists.
		if (name == null) {
			StcLogger.error("StcLibFactory", "bindMyService", "did not succesfully start to service.");
			StcLogger.exit("StcLibFactory", "bindMyService");
			ret = ScheduleCode.noPlatform;
		} else {
			// Flag 0 does not auto-create the service; it was started just above.
			boolean bound = staticCtx.bindService(i, stcServConn, 0);
			if (!bound) {
				StcLogger.error("StcLibFactory", "bindMyService", "did not succesfully bind to service.");
				StcLogger.exit("StcLibFactory", "bindMyService");
			} else
				ret = ScheduleCode.started;
		}
		StcLogger.exit("StcLibFactory", "bindMyService");
		return ret;
	}

	private static ServiceConnection stcServConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StcLogger.enter("StcLibFactory", "onServiceConnected");

			// Wraps the binder in the generated interface for remote calls.
			stcServ = IMiddleWareBinder.Stub.asInterface(service);
			if (stcServ != null) {

				try {
					path = stcServ.getPath();
				} catch (RemoteException e) {
					StcLogger.error("StcLibFactory", "onServiceConnected", e);
					e.printStackTrace();
				}
				synchronized (ctxLock) {

					// The binding is released as soon as the path is read; doneWithCtx stops any
					// later bind.
					staticCtx.unbindService(this);
					staticCtx = null;
					doneWithCtx = true;
				}
			}
			// Called even if the interface is null, with whatever path is stored.
			Registration.finishedBind(path, stcCC);
			StcLogger.exit("StcLibFactory", "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			StcLogger.enter("StcLibFactory", "onServiceDisconnected");
			// Only drops the binder reference; registrations keep their libraries.
			stcServ = null;
			StcLogger.exit("StcLibFactory", "onServiceDisconnected");

		}
	};

}
