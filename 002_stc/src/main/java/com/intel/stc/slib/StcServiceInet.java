package com.intel.stc.slib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcLogger;

/**
 * Service that maintains the STC Library.
 * 
 * @see StcLibFactory
 */

public abstract class StcServiceInet extends Service implements StcCloudAuthorizationListener {

	/**
	 * Binder that enables the STC Library <code>Service</code> to be used as
	 * part of a API app
	 */
	public class StcServInetBinder extends Binder {
		/**
		 * Gets the underlying STC Library <code>Service</code>.
		 * 
		 * @return STC Service
		 */
		public StcServiceInet getService() {
			return StcServiceInet.this;
		}
	}

	/**
	 * Convenience method for getting the STC Library from this service
	 * 
	 * @return the StcLib instance for the application's UUID, or null if the
	 *         library is not prepared yet
	 */
	public StcLib getSTCLib() {
		/*
		 * Don't actually try to get the STCLib unless we're complete.
		 */
		if (!complete)
			return null;
		// Only reached once complete is true, so callers never see a library that has not finished
		// cloud registration.
		return StcLibFactory.getLib(getAppId().appUuid);
	}

	/**
	 * Set once onCreate has scheduled library creation, so a second onCreate call does not
	 * schedule it again.
	 */
	private volatile boolean binding;
	/**
	 * Starts as error and only changes in onCreate; setLibPreparedCallback checks it for
	 * noPlatform.
	 */
	private StcLibFactory.ScheduleCode scheduledRet;
	/**
	 * Read without the lock by getSTCLib, hence volatile; set only inside complete().
	 */
	volatile boolean complete = false;
	private IStcServInetClient mCurActivity = null;
	private Handler mCurHandler = null;
	/**
	 * Set from every cloud authorization event, which may be null; fireCallBack sends
	 * platformError when it is null.
	 */
	private StcLib mLib = null;

	/**
	 * Restarts the library creation when started with the cloud completion
	 * flag.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle b = null;

		// The result is discarded; this call has no effect on what follows.
		getSTCLib();

		if (intent != null) {
			b = intent.getExtras();

			if (b != null) {
				if (b.containsKey(CLOUD_COMPLETE)) {
					// Removing the key here only changes this Bundle; the Intent keeps its own
					// extras.
					b.remove(CLOUD_COMPLETE);

					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// Runs off the main thread because disconnecting and rescheduling may
							// block; the old connection is dropped before a new library creation
							// is scheduled.
							StcLibFactory.disconnectFromPlatform(getAppId().appUuid);
							// Here the service itself is passed as the Context, where onCreate
							// passes the application context.
							StcLibFactory.scheduleLibraryCreation(getAppId(), getConnListener(),
									StcServiceInet.this, StcServiceInet.this);
							return null;
						}

					}.execute();
				}
			}
		}

		// The default start mode applies; this method never asks for a different restart behavior.
		return super.onStartCommand(intent, flags, startId);
	}

	static final String CLOUD_COMPLETE = "_cloud_complete";

	/**
	 * Client activities should override this to provide whatever preferred
	 * StcApplicationId they want to use in the application when talking to the
	 * platform.
	 * 
	 * @return the StcApplicationId with which the registration process should
	 *         take place
	 */
	public abstract StcApplicationId getAppId();

	/**
	 * Client activities should override this to provide a StcConnectionListener
	 * instance - this method is used internally to register as a listener with
	 * the API connection component.
	 * 
	 * @return [required]
	 */
	public abstract StcConnectionListener getConnListener();

	/**
	 * Will be called when STC Service launches and is passed the newly created
	 * StcLib instance for this Service for use with blocking calls. WARNING:
	 * blocking calls cannot be made on the Android Main thread. Override the
	 * callback to do blocking processing.
	 * 
	 * @param stcLib
	 *            the prepared StcLib instance for use by your Service
	 */
	protected abstract void stcLibPrepared(StcLib stcLib);

	/**
	 * Called ensure that attempts do not get made to restart the service
	 * endless in cases where Intel Collaboration is not installed or we are
	 * unable to connect exit
	 */
	protected abstract void stcPlatformMissing();

	/**
	 * Class for services to implement to retrieve the intent that they would
	 * use to start themselves
	 * 
	 * @return Service Intent string
	 */
	public abstract String getServiceIntent();

	private final StcServInetBinder mBinder = new StcServInetBinder();

	/**
	 * Default constructor
	 */
	public StcServiceInet() {
		binding = false;
		// Stays error until onCreate records the real scheduling result.
		scheduledRet = StcLibFactory.ScheduleCode.error;
	}

	/**
	 * Returns the binder of this service.
	 * 
	 * @return IBinder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		StcLogger.enter("StcServiceInet", "onBind");

		StcLogger.exit("StcServiceInet", "onBind");
		return mBinder;
	}

	/**
	 * Schedules the library creation once.
	 */
	@Override
	public void onCreate() {
		StcLogger.enter("StcServiceInet", "onCreate");
		super.onCreate();
		// The lock makes the binding check and the scheduling one step, so library creation is
		// scheduled at most once.
		synchronized (this) {

			if (!binding) {
				scheduledRet = StcLibFactory.scheduleLibraryCreation(getAppId(),
						getConnListener(), this, getApplicationContext());
				if (scheduledRet == StcLibFactory.ScheduleCode.noPlatform) {
					// Called while holding the lock; the subclass can stop the service here
					// instead of retrying without end.
					stcPlatformMissing();
				}
				binding = true;
			}
		}

		StcLogger.exit("StcServiceInet", "onCreate");
	}

	/**
	 * Disconnects from the platform according to the library that we created
	 * upon connection.
	 */
	@Override
	public void onDestroy() {
		StcLogger.enter("StcServiceInet", "onDestroy");
		super.onDestroy();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Takes the service lock so the disconnect cannot overlap a complete() or callback
				// in progress.
				synchronized (StcServiceInet.this) {
					StcLibFactory.disconnectFromPlatform(getAppId().appUuid);
				}
				return null;
			}

		}.execute();

		StcLogger.exit("StcServiceInet", "onDestroy");
	}

	/**
	 * This assumes activity is passed that will implement
	 * libPrepared(final StcLib newLib). If a Handler is passed, this
	 * libPrepared will be fired from the message Loop associated with that
	 * Handler.
	 * 
	 */
	synchronized public void setLibPreparedCallback(IStcServInetClient callBackClient,
			Handler handler) {
		StcLogger.enter("StcServiceInet", "setLibPreparedCallback");

		mCurActivity = callBackClient;
		mCurHandler = handler;

		// With no platform, the client is told at once and the service stops; no library will ever
		// be prepared.
		if (StcLibFactory.ScheduleCode.noPlatform == scheduledRet) {
			firePlatformMissing();
			stopSelf();
			return;
		}

		// The client is stored and will be notified later by complete() through fireCallBack.
		if (!complete) {
			StcLogger.exit("StcServiceInet", "setLibPreparedCallback - adding callback to list.");
			return;
		}
		fireCallBack();
		StcLogger.exit("StcServiceInet", "setLibPreparedCallback - callback fired, lib prepared.");
	}

	/**
	 * Removes the IStcServInetClient and corresponding Handler
	 */
	public synchronized void removeCurrentClient() {
		mCurActivity = null;
		mCurHandler = null;
	}

	/**
	 * Removes the IStcServInetClient. Note that Handler is left intact.
	 */
	public synchronized void removeCurrentListener() {
		mCurActivity = null;
	}

	/**
	 * Fires a callback to the IStcServInetClient on the current thread or from
	 * the message Loop associated with the Handler
	 */
	synchronized private void fireCallBack() {
		StcLogger.enter("StcServiceInet", "fireCallBack");

		// With no Handler the callback runs on the caller's thread while this lock is held.
		if ((mCurActivity != null) && (mCurHandler == null)) { // fire on
																// Activity.
			StcLogger.print("StcServiceInet", "fireCallBack", "on current thread");
			if (mLib != null)
				mCurActivity.libPrepared(mLib);
			else
				mCurActivity.platformError();
		} else { // fire on Handler.
			if ((mCurActivity != null) && (mCurHandler != null)) {
				StcLogger.print("StcServiceInet", "fireCallBack", "handler.post(runnable)");
				// The client and library are copied so the posted Runnable uses the values from
				// posting time, even if removeCurrentClient runs before it.
				final IStcServInetClient tempCallback = mCurActivity;
				final StcLib tempLib = mLib;
				mCurHandler.post(new Runnable() {
					public void run() {
						if (tempLib != null)
							tempCallback.libPrepared(tempLib);
						else
							tempCallback.platformError();
					}
				});
			} else
				StcLogger.error("StcServiceInet", "fireCallBack", "No case is valid, can not fire callback");

		}
		StcLogger.exit("StcServiceInet", "fireCallBack");
	}

	/**
	 * Fires platformMissing on the IStcServInetClient on the current thread or
	 * from the message Loop associated with the Handler
	 */
	synchronized private void firePlatformMissing() {
		// Logged under the fireCallBack name.
		StcLogger.enter("StcServiceInet", "fireCallBack");

		if ((mCurActivity != null) && (mCurHandler == null)) { // fire on
																// Activity.
			StcLogger.print("StcServiceInet", "fireCallBack", "on current thread");

			mCurActivity.platformMissing();
		} else { // fire on Handler.
			if ((mCurActivity != null) && (mCurHandler != null)) {
				StcLogger.print("StcServiceInet", "fireCallBack", "handler.post(runnable)");
				final IStcServInetClient tempCallback = mCurActivity;
				mCurHandler.post(new Runnable() {
					public void run() {

						tempCallback.platformMissing();
					}
				});
			} else
				StcLogger.error("StcServiceInet", "fireCallBack", "No case is valid, can not fire callback");

		}
		StcLogger.exit("StcServiceInet", "fireCallBack");
	}

	/**
	 * Marks the library as prepared and notifies the service and the current
	 * client.
	 */
	private void complete(StcLib slib) {
		synchronized (this) {
			// Set before notifying, so a client registering during stcLibPrepared gets the
			// callback at once.
			complete = true;
			// Runs under the lock on whatever thread delivered the event; the subclass may receive
			// the lib here before the client does.
			stcLibPrepared(slib);
			fireCallBack();
		}
	}

	/**
	 * Set when user or cloud authentication is required; it is never read in this class.
	 */
	volatile boolean resetLib = false;

	@Override
	public boolean onCloudAuthorizationRequired(StcLib slib, StcCloudAuthorizationEvent evt) {
		// Stored before the reason is examined, so the last event's library, even null, is what
		// clients get.
		mLib = slib;

		Log.v("test", String.format("status: %s, reason: %s", evt.statusCode.toString(),
				evt.reasonCode.toString()));

		if (StcCloudAuthorizationReason.STC_STATUS == evt.reasonCode) {
			switch (evt.statusCode) {
			case STC_PROGRESS_APPLICATION_REGISTRATION_COMPLETED:
			case STC_APPLICATION_ALREADY_REGISTERED:
				// There is no break after this call, so execution falls through to the default
				// break; no other case follows.
				complete(slib);
			default:
				break;
			}
		} else {
			try {
				switch (evt.reasonCode) {
				case STC_CLOUD_SERVICE_CONNECTION_REQUIRED:
				case STC_USER_AUTHENTICATION_REQUIRED:
				case STC_USER_REAUTHENTICATION_REQUIRED:
					resetLib = true;
					// hand the cloud pairing intent to the current client, or
					// ask the platform service to show the cloud note

					if (null != slib) {
						synchronized (this) {
							if (mCurActivity != null) {
								// The client gets the pairing intent; its result should be sent
								// back with cloudRegistrationComplete.
								mCurActivity.startRegisterUserForResultIntent(null,
										slib.getCloudParingActivityIntent(evt));
							} else {

								// With no client to show the pairing screen, the platform service
								// is asked to show a cloud note.
								Intent i = new Intent(StcConstants.INTEL_MW_SERVICE_INTENT);

								Bundle b = new Bundle();
								b.putBoolean(StcConstants.CAA_SHOW_CLOUD_NOTE, true);
								i.putExtras(b);
								startService(i);
							}
						}
					}
					break;
				case STC_APPLICATION_REGISTRATION_REQUIRED:
					if (null != slib)
						slib.registerApplicationWithCloud();
					break;
				default:
					break;

				}
			} catch (StcException e) {
			}
		}

		// Always true, whatever the reason or status.
		return true;
	}

	/**
	 * Use this in onActivityResult in your parent Activity to complete startup
	 * 
	 * @param context
	 *            Usually your activity
	 * @param serviceClass
	 *            the service class to start
	 */

	public static void cloudRegistrationComplete(Context context, Class<?> serviceClass) {

		Intent i = new Intent(context, serviceClass);
		// onStartCommand looks for this key to disconnect and schedule library creation again.
		i.putExtra(CLOUD_COMPLETE, true);

		context.startService(i);
	}

}
