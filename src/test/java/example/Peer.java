package example;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.ipc.StcLibImpl;
import com.intel.stc.lib.StcLib;

import java.util.EventObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.PlatformEngine;

/**
 * The demo app on a second device. One process holds the library's static state for one platform
 * path only, so this app builds its library as Registration does, straight on its device's path.
 */
public class Peer implements StcConnectionListener, StcCloudAuthorizationListener {
	public final BlockingQueue<EventObject> connections = new LinkedBlockingQueue<EventObject>();
	public final BlockingQueue<StcCloudAuthorizationEvent> cloudEvents = new LinkedBlockingQueue<StcCloudAuthorizationEvent>();
	public final StcLib lib;

	/** The demo app, installed and registered with the cloud on that device, whose user is signed in. */
	public Peer(PlatformEngine device) throws Exception {
		// The device is readied first, so the app is installed, registered and signed in before
		// the library is built.
		Host.ready(device);
		// Built straight on the device's directory, with this object as both its connection and
		// its cloud listener.
		lib = new StcLibImpl(Host.APP_ID, device.dir.getPath(), this, this);
	}

	/**
	 * Both invitation events share one queue; readers cast to the type they expect.
	 */
	public void connectionRequest(InviteRequestEvent event) {
		connections.add(event);
	}

	public void connectionCompleted(InviteResponseEvent event) {
		connections.add(event);
	}

	public boolean onCloudAuthorizationRequired(StcLib lib, StcCloudAuthorizationEvent evt) {
		cloudEvents.add(evt);
		return true;
	}
}
