package com.intel.stc.utility;

/**
 * Class containing certificate expiration times and cloud connectivity
 * 
 */

public class StcExpirationTimes {
	/**
	 * userCertificate not valid after time given by unixtime. When the user
	 * certificate is expired, the user must be re-authenticated.
	 */
	public final long userCertExp;
	/**
	 * sessionCertificate not valid after time given by unixtime. When the
	 * session certificate is expired, the user must be re-authorized from
	 * connection point of view.
	 */
	public final long sessionCertExp;
	/**
	 * valid indicates if there is connectivity to the cloud, false value does
	 * not mean certificates are expired but rather authentication cannot be
	 * made due to lack of connectivity
	 */
	public final boolean cloudConnectivity;

	/**
	 * Constructor taking unixtime values of expiration times
	 * 
	 * @param userCertificate
	 *            user certificate expiration time
	 * @param sessionCertificate
	 *            session certificate expiration time
	 * @param connectivity
	 *            connectivity pass in the boolean value that indicates that the
	 *            native C API had access to the cloud
	 */
	public StcExpirationTimes(long userCertificate, long sessionCertificate, boolean connectivity) {
		// The values are stored as given; nothing compares them with the current time.
		userCertExp = userCertificate;
		sessionCertExp = sessionCertificate;
		cloudConnectivity = connectivity;
	}

}
