/*
 * Listens for connectivity broadcasts and logs their action, extras and active network type. When
 * the InProcService of the same package is running, it hands the context to a background looper
 * thread, which then calls PlatformHelper.UpdateInterfaces off the broadcast thread. startUp must
 * run first to create that thread; without it, broadcasts are only logged. cleanUp quits the
 * thread's looper and drops the reference, so a later startUp builds a new thread.
 */
package com.intel.mw.interfacelistener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.intel.mw.PlatformHelper;

public class InterfaceChangeListener extends BroadcastReceiver {

	// Logging Tag
	private String tag = "STCSDK";

	private BroadcastHandlerThread mBroadcastThread = null;

	// Handler thread class
	private class BroadcastHandlerThread extends Thread {
		/**
		 * Created inside run on the worker thread, so it stays null until that thread starts;
		 * postMessage drops messages until then.
		 */
		private Handler mBroadcastHandler;
		private Looper mLooper;

		public void postMessage(Context ctx) {
			if (mBroadcastHandler != null) {
				Message msg = Message.obtain(mBroadcastHandler);
				msg.obj = ctx;
				mBroadcastHandler.sendMessage(msg);
			}
		}

		public void shutdown() {
			Log.v(tag, "Interface thread interrupt");
			// Quitting the looper makes Looper.loop return, so run can log its end and finish.
			mLooper.quit();
			interrupt();
		}

		public void run() {
			Log.v(tag, "Interface thread begin");
			Looper.prepare();
			mLooper = Looper.myLooper();
			if (mBroadcastHandler == null) {
				// The no-argument Handler binds to the looper that Looper.prepare just made for
				// this thread, so handleMessage runs here, not on the caller's thread.
				mBroadcastHandler = new Handler() {
					public void handleMessage(Message msg) {
						PlatformHelper.UpdateInterfaces((Context) msg.obj);
					}
				};
			}
			Looper.loop();
			Log.v(tag, "Interface thread end");
		}
	}

	public InterfaceChangeListener() {

	}

	public void startUp() {
		if (mBroadcastThread == null) {
			mBroadcastThread = new BroadcastHandlerThread();
			mBroadcastThread.start();
		}
	}

	public void cleanUp() {
		if (mBroadcastThread != null) {
			mBroadcastThread.shutdown();
			mBroadcastThread = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectMgr.getActiveNetworkInfo();

		boolean isFailOver = intent.getBooleanExtra("isFailover", false);
		boolean isNoConnect = intent.getBooleanExtra("noConnectivity", false);
		String extraInfo = intent.getStringExtra("extraInfo");
		String action = intent.getAction();

		Log.i(tag, String.format(
				"Interface Change: action(%s)-%s\nFailover : %s\nNo Connectivity : %s\n",
				action, extraInfo, (isFailOver ? "Y" : "N"),
				(isNoConnect ? "Y" : "N")));

		if (ni != null) {
			// print the current active data interface type
			Log.i(tag, String.format("Active Network Type : %s\n",
					ni.getTypeName()));
		}

		// We do nothing if the service is not running and keep silent
		if (!isRunning(context)) {
			return;
		}

		if (mBroadcastThread != null) {
			mBroadcastThread.postMessage(context);
		}
	}

	/**
	 * Scans up to Integer.MAX_VALUE running services for one whose package matches ctx and whose
	 * class name is exactly com.intel.inproclib.InProcService.
	 */
	public static boolean isRunning(Context ctx) {
		ActivityManager manager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ctx.getPackageName().equals(
					service.service.getPackageName())) {
				if (service.service
						.getClassName()
						.equals("com.intel.inproclib.InProcService")) {
					return true;
				}
			}
		}
		return false;
	}
}
