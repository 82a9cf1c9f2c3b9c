/*
 * Reports the HTTPS proxy from JVM system properties, as an empty host or port 0 when unset;
 * loading the class also loads the AFE and STC native libraries.
 */
package com.intel.mw.cloud;

public class CloudPlatformHelper {

	// Logging Tag
	private static String tag = "CloudJNI";

	static {
		System.loadLibrary("AFE");
		System.loadLibrary("STC");
	}

	public static String getProxyAddress() {
		String address = null;

		address = System.getProperty("https.proxyHost");

		if (address == null) {
			address = "";
		}

		return address;
	}

	public static int getProxyPort() {
		int port = 0;

		String portStr = System.getProperty("https.proxyPort");

		if (portStr != null) {
			port = Integer.parseInt(portStr);
		}

		return port;
	}

}
