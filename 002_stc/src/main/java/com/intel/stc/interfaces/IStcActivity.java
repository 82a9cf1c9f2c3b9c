package com.intel.stc.interfaces;

import java.util.UUID;

/**
 * Start callbacks for a normal launch and for an invitation's client or server side.
 */
public interface IStcActivity extends GenericIStcActivity {
	public void onStartNormal();
	/**
	 * connectionHandle is the invitation's handle, the one Ipc's accept and reject take.
	 */
	public void onStartClient(UUID inviterUuid, int connectionHandle);
	public void onStartServer(UUID userUuid);
}
