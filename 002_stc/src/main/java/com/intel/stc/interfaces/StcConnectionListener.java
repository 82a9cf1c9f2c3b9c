package com.intel.stc.interfaces;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;

/**
 * Receives invitations from other sessions and the answers to this application's own. Called on
 * the library's event thread.
 */
public interface StcConnectionListener {
	/**
	 * An incoming request is answered by passing its handle to Ipc.acceptConnection or
	 * Ipc.rejectConnection.
	 */
	public void connectionRequest(InviteRequestEvent event);
	public void connectionCompleted(InviteResponseEvent event);
}
