/*
 * Shows that InterfaceChangeListener turns a connectivity broadcast into a native UpdateInterfaces
 * call only while the in-process service is listed as running. The listener is started, its
 * background handler awaited, and it is registered for CONNECTIVITY_ACTION before any broadcast.
 * The test then sends one broadcast without the running service and one with it.
 */
package com.intel.mw.interfacelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeRecord;

@RunWith(RobolectricTestRunner.class)
public class InterfaceChangeListenerTest {

    @Test
    public void connectivityChangeUpdatesInterfacesOnlyWhileTheServiceRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InterfaceChangeListener listener = new InterfaceChangeListener();
        // startUp starts the broadcast thread, and awaitHandler waits for that thread's handler
        // before any broadcast is sent.
        listener.startUp();
        awaitHandler(listener);
        app.registerReceiver(listener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NativeRecord.take();

        assertFalse(InterfaceChangeListener.isRunning(app));
        // With no service running, this broadcast makes no native call, which is why the await
        // below sees a single line.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // isRunning reports true once the activity manager lists a service with this component
        // name.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, "com.intel.inproclib.InProcService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        assertTrue(InterfaceChangeListener.isRunning(app));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("UpdateInterfaces\n", NativeRecord.await("UpdateInterfaces", 5000));
        listener.cleanUp();
    }

    /** The listener drops broadcasts until its thread has made its handler. */
    static void awaitHandler(InterfaceChangeListener listener) throws InterruptedException {
        Object thread = ReflectionHelpers.getField(listener, "mBroadcastThread");
        // Polls the private thread's handler by reflection for up to 250 × 20 ms = 5 s, and
        // returns even if the handler never appears.
        for (int i = 0; i < 250 && ReflectionHelpers.getField(thread, "mBroadcastHandler") == null; i++) {
            Thread.sleep(20);
        }
    }
}
