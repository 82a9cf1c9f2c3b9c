package com.intel.stc.interfaces;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.lib.StcLib;

/**
 * Receives the cloud authorization's progress and what it needs from the application.
 */
public interface StcCloudAuthorizationListener {
	/**
	 * Registered with an application id through Ipc.addCloudAuthorizationEventsListener.
	 */
	public boolean onCloudAuthorizationRequired(StcLib lib, StcCloudAuthorizationEvent evt);
}
