/*
 * Sends diagnostic messages to Logcat through static helpers that put the calling function name
 * first and, in some overloads, add a value or attach a throwable. One process-wide flag gates
 * every helper except WriteAgentLog, so nothing reaches Logcat until setLoggingEnabled(true) is
 * called. WriteAgentLog instead passes a record to the StcLib agent, turning a session string into
 * a target UUID first.
 */
package com.intel.stc.utility;

import android.util.Log;

import com.intel.stc.lib.StcLib;

import java.util.UUID;

public class StcLog {
    /**
     * Enable or disable ALL StcLogger logging to Logcat.
     */
    private static boolean loggingEnabled = false;

    /**
     * Sets the single static switch that every Logcat helper below reads; it starts false, so
     * logging is silent until this is called with true.
     */
    public static void setLoggingEnabled(boolean loggingEnabled) {
        StcLog.loggingEnabled = loggingEnabled;
    }

    // Constants for use with the enter() and exit() loggers

    public static final String enter = "enter";
    public static final String exit = "exit";


    // Here are sample modules and their flags

    public static final String StcLibFactory_name = "StcLibFactory";
    public static final boolean StcLibFactory_debug = true;

    public static final String StcServiceInet_name = "StcServiceInet";
    public static final boolean StcServiceInet_debug = true;


    /**
     * Log to Logcat an FYI
     */

    public static void log(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            // The thread id lets interleaved lines from different threads be told apart; %04d pads
            // it to four digits, so thread 7 with message "ready" logs as "fn - 0007: ready", and
            // ids above 9999 simply print wider.
            long id = Thread.currentThread().getId();
            Log.v(callingClass, callingFunction + " - " + String.format("%04d: %s", id, callingMessage));
        }
    }

    /**
     * Log to Logcat verbose Entering a function
     */

    public static void enter(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            // The message follows the word Entering after one space, so
            // enter("C","connect","host") logs "connect - Entering host" under tag C.
            String result = callingFunction + " - " + "Entering " + callingMessage;

            Log.v(callingClass, result);
        }
    }

    /**
     * Log to Logcat verbose Exiting a function
     */

    public static void exit(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            String result = callingFunction + " - " + "Exiting " + callingMessage;

            Log.v(callingClass, result);
        }
    }


    /**
     * Log to Logcat verbose messages
     */

    public static void print(String callingClass, String callingFunction, String callingMessage, String value) {
        if (loggingEnabled) {
            // The value uses the same " - " separator, so print("C","f","size","3") logs "f - size
            // - 3" under tag C.
            String result = callingFunction + " - " + callingMessage + " - " + value;

            Log.v(callingClass, result);
        }
    }


    /**
     * Log to Logcat a Warning
     */
    public static void warn(String callingClass, String callingFunction, String callingMessage, Exception ex) {
        if (loggingEnabled) {
            // Passing the exception makes Logcat add its stack trace after the message.
            Log.w(callingClass, callingFunction + " - " + callingMessage, ex);
        }
    }

    public static void warn(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            Log.w(callingClass, callingFunction + " - " + callingMessage);
        }
    }


    public static void warn(String callingClass, String callingFunction, String callingMessage, String value) {
        if (loggingEnabled) {
            Log.w(callingClass, callingFunction + " - " + callingMessage + " - " + value);
        }
    }


    /**
     * Log to Logcat for an Information Message & Value
     */
    public static void info(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            Log.i(callingClass, callingFunction + " - " + callingMessage);
        }
    }

    /**
     * Log to Logcat for a Debug Message & Value
     */
    public static void debug(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            Log.d(callingClass, callingFunction + " - " + callingMessage);
        }
    }

    /**
     * Log to Logcat for an Error
     */
    public static void error(String callingClass, String callingFunction, String callingMessage) {
        if (loggingEnabled) {
            Log.e(callingClass, callingFunction + " - " + callingMessage);
        }
    }


    public static void error(String callingClass, String callingFunction, String callingMessage, String value) {
        if (loggingEnabled) {
            Log.e(callingClass, callingFunction + " - " + callingMessage + " - " + value);
        }
    }


    public static void error(String callingClass, String callingFunction, String callingMessage, Exception ex) {
        if (loggingEnabled) {
            Log.e(callingClass, callingFunction + " - " + callingMessage, ex);
        }
    }

    /**
     * Accepts any Throwable, including Errors such as OutOfMemoryError that the Exception overload
     * cannot take; an Exception argument still binds to the more specific overload above.
     */
    public static void error(String callingClass, String callingFunction, String callingMessage, Throwable thr) {
        if (loggingEnabled) {
            Log.e(callingClass, callingFunction + " - " + callingMessage, thr);
        }
    }

    public static void error(String callingClass, String callingFunction, String callingMessage, String value, Throwable thr) {
        if (loggingEnabled) {
            Log.e(callingClass, callingFunction + " - " + callingMessage + " - " + value, thr);
        }
    }


    /**
     * Not gated by loggingEnabled: the record goes to the agent whenever lib and source are both
     * non-null, and the call does nothing if either is null. Any failure, such as a source that is
     * not a UUID string, is caught and reported through Log.e directly, which also ignores the
     * flag, so the caller never sees an exception.
     */
    public static void WriteAgentLog(StcLib lib, String source, int level, int acl, String appName, int pid, byte[] metadata){
        try{
            UUID target = null;
            if(lib != null && source != null) {
                // An empty source means no target session
                if (!source.isEmpty()) {
                    target = UUID.fromString(source);
                }
                // The target is null here when source was empty.
                lib.writeAgentLog(target, level, acl, appName, pid, metadata);
            }
        }catch(Exception e){
            Log.e("Application", "Could not write log to agent " + e);
        }
    }

}
