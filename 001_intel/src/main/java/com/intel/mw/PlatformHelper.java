package com.intel.mw;

import android.content.Context;

/**
 * The Java face of the native platform for changes that concern the whole platform rather than
 * one transport: the helpers tell the native engine that the platform changed (an SDP record was
 * added, the adapter changed) and that the network interfaces changed.
 */
public class PlatformHelper {

	static {
		// Both native libraries load once, when the class initialises, so they are in place before
		// either native method below can run.
		System.loadLibrary("AFE");
		System.loadLibrary("STC");
	}

	public static native void PlatformChanged(Context context);

	public static native void UpdateInterfaces(Context context);
}
