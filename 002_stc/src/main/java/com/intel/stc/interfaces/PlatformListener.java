package com.intel.stc.interfaces;

/**
 * Told when the platform's state changed.
 */
public interface PlatformListener {
	/**
	 * Carries no state, so ask again, as with Ipc.queryPlatformState.
	 */
	public void platformChanged();
}
