/*
 * Records everything the library hands the demo app's service, so tests and examples can wait on
 * it. The library's prepared lib, cloud events and invitation events land in blocking queues, and
 * the missing-platform callback sets a flag. It names the app through Host.APP_ID and its own
 * class name, and passes cloud events on to StcServiceInet after recording them.
 */
package example;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.StcServiceInet;
import com.intel.stc.utility.StcApplicationId;

import java.util.EventObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The demo app's library service, as an app writes it: it records what the library hands it. */
public class DemoService extends StcServiceInet {
	public final BlockingQueue<StcLib> prepared = new LinkedBlockingQueue<StcLib>();
	public final BlockingQueue<StcCloudAuthorizationEvent> cloudEvents = new LinkedBlockingQueue<StcCloudAuthorizationEvent>();
	/**
	 * Filled by connListener with both invitation requests and completed responses, in arrival
	 * order.
	 */
	public final BlockingQueue<EventObject> connections = new LinkedBlockingQueue<EventObject>();
	/**
	 * Volatile so a test thread reading it sees the callback's write.
	 */
	public volatile boolean platformMissing;
	/** The library of the latest cloud event, which a sign-in page completes. */
	public volatile StcLib cloudLib;

	private final StcConnectionListener connListener = new StcConnectionListener() {
		public void connectionRequest(InviteRequestEvent event) {
			connections.add(event);
		}

		public void connectionCompleted(InviteResponseEvent event) {
			connections.add(event);
		}
	};

	@Override
	public StcApplicationId getAppId() {
		return Host.APP_ID;
	}

	@Override
	public StcConnectionListener getConnListener() {
		return connListener;
	}

	@Override
	protected void stcLibPrepared(StcLib stcLib) {
		prepared.add(stcLib);
	}

	@Override
	protected void stcPlatformMissing() {
		platformMissing = true;
	}

	@Override
	public String getServiceIntent() {
		// Returns this class's name, which callers pass to getCloudParingActivityIntent.
		return DemoService.class.getName();
	}

	@Override
	public boolean onCloudAuthorizationRequired(StcLib slib, StcCloudAuthorizationEvent evt) {
		// The lib is stored before the event is queued, so whoever takes the event finds the
		// matching lib.
		cloudLib = slib;
		cloudEvents.add(evt);
		// Passes super's return value through unchanged.
		return super.onCloudAuthorizationRequired(slib, evt);
	}
}
