package com.intel.stc.interfaces;

import com.intel.stc.events.StcUpdateEvent;

/**
 * Told when the platform's user list changes. Called on the library's event thread.
 */
public interface StcUserListListener {
	/**
	 * Ipc.getUserList queries the whole list from the platform again.
	 */
	public void userListUpdated(StcUpdateEvent event);
}
