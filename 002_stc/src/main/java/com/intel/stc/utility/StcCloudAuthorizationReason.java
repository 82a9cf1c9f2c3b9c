package com.intel.stc.utility;

/**
 * The orders in this are important, you cannot change the
 * order up here in this list without changing the order in the
 * c code in the library.
 */

public enum StcCloudAuthorizationReason {

	/**
	 * The ordinal of each constant is the integer used by the native library, so STC_STATUS must
	 * stay 0.
	 */
	STC_STATUS,

		STC_USER_AUTHENTICATION_REQUIRED,
		STC_USER_REAUTHENTICATION_REQUIRED,
		STC_APPLICATION_REGISTRATION_REQUIRED, STC_USER_REGISTRATION_REQUIRED, STC_DEVICE_REGISTRATION_REQUIRED, STC_SESSION_CERTIFICATE_REQUIRED, STC_CLOUD_SERVICE_CONNECTION_REQUIRED,
		STC_EXISTING_CLOUD_AUTHORIZATION_EXIT_REQUIRED,

		/**
		 * The converter returns this constant for any integer that matches no ordinal.
		 */
		STC_LAST_UNKNOWN_VALUE_RESERVED
}
