package com.intel.stc.utility;

/**
 * Enumerates the Cloud Application role.
 */
public enum StcCloudAppRole {
	/**
	 * Tells whether the application acts as a client, a server, or both toward the cloud.
	 */
	CLIENT, SERVER, BOTH
}
