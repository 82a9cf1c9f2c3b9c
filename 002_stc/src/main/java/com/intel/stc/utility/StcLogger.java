package com.intel.stc.utility;

import android.util.Log;

public class StcLogger {
	public static final String tag = "STCSDK";
	public static final String enter = "enter";
	public static final String exit = "exit";

	//objects that can be disabled at compile time
	public static final String StcLibFactory_name = "StcLibFactory";
	/**
	 * These flags are constants, so any code guarded by them is fixed at build time.
	 */
	public static final boolean StcLibFactory_debug = true;

	public static final String StcServiceInet_name = "StcServiceInet";
	public static final boolean StcServiceInet_debug = true;

	//String.format() used for
	//
	//%04d - used with the Thread ID display the thread id as four digits
	//for example output lines will line up like:
	//  xxxx: ...
	//  2345: ...
	//  9987: ...
	//
	//without zero padding the thread id 9 and 9987 would not look
	//properly lined up.

	public static void enter(String className, String method) {
		// Thread ids above 9999 print wider than four digits and break the column alignment.
		Log.v(tag, String.format("%04d: %s::%s - %s", Thread.currentThread().getId(), className, method, enter));
	}
	
	public static void enter(String className, String method, String msg) {
		Log.v(tag, String.format("%04d: %s::%s - %s - %s", Thread.currentThread().getId(), className, method, enter, msg));
	}
	
	public static void exit(String className, String method) {
		Log.v(tag, String.format("%04d: %s::%s - %s", Thread.currentThread().getId(), className, method, exit));
	}
	
	public static void exit(String className, String method, String msg) {
		Log.v(tag, String.format("%04d: %s::%s - %s - %s", Thread.currentThread().getId(), className, method, exit, msg));
	}

	public static void log(String className, String msg) {
		// Unlike the other methods, this logs under className as the tag instead of "STCSDK".
		// Filtering on "STCSDK" will miss these lines.
		Log.v(className, String.format("%04d: %s", Thread.currentThread().getId(), msg));
	}
	
	public static void print(String className, String method, String msg) {
		Log.v(tag, className + " - " + method + " - " + msg);
	}
	
	public static void warn(String className, String method, String msg) {
		Log.w(tag, className + " - " + method + " - " + msg);
	}
	
	public static void error(String className, String method, String msg) {
		// Each error is written as a separate marker line followed by the details, so a single
		// error produces two or three log lines.
		Log.e(tag, "**ERROR**");
		Log.e(tag, className + " - " + method + " - " + msg);
	}
	
	public static void error(String className, String method, Exception e) {
		Log.e(tag, "**ERROR**");
		Log.e(tag, className + " - " + method);
		// Only toString() is logged, so the stack trace is not recorded.
		Log.e(tag, e.toString());
	}
	
	public static void error(String className, String method, String msg, Exception e) {
		Log.e(tag, "**ERROR**");
		Log.e(tag, className + " - " + method + " - " + msg);
		Log.e(tag, e.toString());
	}
}
