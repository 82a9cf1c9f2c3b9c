package com.intel.stc.interfaces;

import java.util.UUID;

/**
 * Start callbacks for an out-of-band (tap) invitation's client or server side.
 */
public interface IStcActivityOOB extends GenericIStcActivity {
	/**
	 * Same arguments as IStcActivity.onStartClient, but for a tap invitation.
	 */
	public void onStartClientOOB(UUID inviterUuid, int connectionHandle);
	public void onStartServerOOB(UUID userUuid);
}
