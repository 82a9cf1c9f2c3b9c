package com.intel.stc.utility;

/**
 * Commonly used constants
 * 
 */
public class StcConstants {

	/**
	 * These values cannot be combined as flags with each other because they share no bits.
	 */
	public static final int STC_RESULT_OK = 8;
	public static final int STC_RESULT_CANCELED = 16;
	/** SOCK_NON_BLOCKING */
	public static final int SOCK_NON_BLOCKING = 44;

	/**
	 * A name is limited to 32 Java characters, but 129 bytes natively: 32 characters of up to 4
	 * bytes each, plus a terminator.
	 */
	public final static int MAX_USER_NAME_JAVA_STRING_LENGTH = 32;
	/**
	 * 120 characters of up to 2 bytes each give 240 bytes; 241 allows a terminator.
	 */
	public final static int MAX_USER_STATUS_JAVA_STRING_LENGTH = 120;
	public final static int STC_MAX_USER_NAME_BYTE_LENGTH = 129;
	public final static int STC_MAX_USER_STATUS_BYTE_LENGTH = 241;
	public final static int STC_MAX_SECURITY_CODE_LENGTH = 9;

	// Status/Error Codes
	/** Service operation succeeded */
	public static final int STC_STATUS_SUCCESS = 0;
	/** Application is already registered */
	public static final int STC_STATUS_APPLICATION_ALREADY_REGISTERED = -1;
	/** Version Is Not Supported */
	public static final int STC_STATUS_VERSION_NOT_SUPPORTED = -2;
	/** Data pipe was started but response failed */
	public static final int STC_STATUS_DATA_PIPE_START_RESPONSE_ERROR = -3;
	/** The user is invalid */
	public static final int STC_STATUS_INVALID_USER = -4;
	/** Internal error */
	public static final int STC_STATUS_ERROR_INTERNAL = -5;
	/**
	 * The handle passed to the function is invalid
	 */
	public static final int STC_STATUS_INVALID_HANDLE = -6;
	/** The avatar ID was invalid */
	public static final int STC_STATUS_INVALID_AVATAR_ID = -7;
	/**
	 * The device is invalid
	 */
	public static final int STC_STATUS_INVALID_DEVICE = -8;
	/**
	 * Application is not registered.
	 */
	public static final int STC_STATUS_APPLICATION_NOT_REGISTERED = -9;
	/** Internal error. */
	public static final int STC_STATUS_INTERNAL_ERROR = -10;
	/**
	 * The specified application is not installed.
	 */
	public static final int STC_STATUS_APPLICATION_NOT_INSTALLED = -11;

	public static final String MODE = "mode";
	public static final int NORMAL = 0;
	public static final int CLIENT = 1;
	public static final int SERVER = 2;

	public static final String INTEL_MW_SERVICE_INTENT = "com.intel.mw.StcServ";
	public static final String SERVICE_STARTED_FOR_FLAG = "startFlag";
	/**
	 * The start flags are single bits, 1, 2 and 4, so they can be combined into one int.
	 */
	public static final int APP_INSTALL_FLAG = 1; // The service was started by
													// app to register.
	public static final int APP_REMOVE_FLAG = 2; // The service was started by
													// app to de-register.
	public static final int REJ_INVITE_FLAG = 4; // The REJ_HANDLE and REJ_APP_ID
													// are valid
	public static final String APP_INSTALL_NAME = "application_name";
	public static final String APP_INSTALL_UUID = "application_uuid";
	public static final String INSTALL_INTENT = "com.intel.mw.app_manager.InstallListener";
	public static final String INSTALL_ACTION = "REGISTERING_APPLICATION";

	public static final String REJ_HANDLE = "rejHandle";
	public static final String REJ_APP_ID = "rejAppId";

	/** STC notification INVITE action. */
	public static final String STC_NOTE_INVITE_ACTION = "com.intel.c3.action.INVITE";
	/** STC notification CANCELINVITE action. */
	public static final String STC_NOTE_CANCELINVITE_ACTION = "com.intel.c3.action.CANCELINVITE";
	/** STC notification INVITE activity to run. */
	public static final String STC_NOTE_INVITE_ACTIVITY = "invite_activity";
	/** STC notification gadgetId entry. */
	public static final String STC_NOTE_GADGET_UUID = "gadgetId";
	/** STC notification inviterID entry. */
	public static final String STC_NOTE_USER_UUID = "inviterID";
	/** STC notification connectionHandle entry. */
	public static final String STC_NOTE_HANDLE = "connectionHandle";
	/** STC notification username entry. */
	public static final String STC_NOTE_USERNAME = "username";
	/** STC notification timeout entry. */
	public static final String STC_NOTE_TIMEOUT = "timeout";

	public static final int LS_TIMEOUT = 5000;
	
	public static final String APP_REGISTER_POSTFIX = ".REGISTER_APP";

	/**
	 * Has the same value as APP_REGISTER_POSTFIX.
	 */
	public static final String ARS_POSTFIX = ".REGISTER_APP";



	/* The mask indicates which single/multiple event(s) triggers the Activity */
	public static final String ARS_FLAG = "ars_flag";
	/**
	 * The ARS flags are single bits, 1, 2, 4 and 8, and can be ORed into one mask.
	 */
	public static final int ARS_FLAG_REG_EVT = 1;
	public static final int ARS_FLAG_INVITE_EVT = 1 << 1;
	public static final int ARS_FLAG_ACCEPT_EVT = 1 << 2;
	public static final int ARS_FLAG_TIMEUP = 1 << 3;

	public static final String ARS_USERNAME = "ars_username";
	public static final String ARS_SESS_UUID = "ars_user_uuid";
	public static final String ARS_GADGET_UUID = "ars_gadget_uuid";
	public static final String ARS_CONN_HANDLE = "ars_conn_handle";

	// STC Type Length Value (TLV)
	/* maximum Nonce length is 8 (9 with null set) */
	public static final int MAX_NONCE_LENGTH = 9;
	public static final String DEFAULT_NONCE = "wxyz";

	public static final short INVITATION_DEFAULT = 0;
	public static final short INVITATION_NFC = 1;

	public static final int PAYLOAD_LENGTH = 96;

	public static final int NFC_MSG_VER = 1;

	public static final int TYPE_VERSION = 0x104A;
	public static final int TYPE_SESSION_UUID = 0x2000;
	public static final int TYPE_GADGET_UUID = 0x2001;
	public static final int TYPE_NONCE = 0x2002;

	public static final int NONCE_SIZE = 2;

	public static final String INVITE_TYPE = "invitationType";
	public static final String NONCE = "nonce";
	
	public static final int STC_APP_TYPE_LENGTH = 64;
	/**
	 * 64 plus 1, which leaves room for a terminator.
	 */
	public static final int STC_API_KEY_LENGTH = STC_APP_TYPE_LENGTH + 1;
	public static final int STC_USER_ID_LENGTH = 36;
	public static final int STC_URL_LENGTH = 256;
	public static final int STC_SERVICE_NAME_LENGTH = 256;
	public static final int STC_NAME_LENGTH = 24;
	public static final int STC_FORMATTED_NAME_LENGTH = 72;
	public static final int STC_ROVIDER_NAME_LENGTH = 64;
	public static final int STC_DENTIFIER_LENGTH = 36;
	public static final int STC_EMAIL_LENGTH = 64;
	
	public static final int STC_AUTHORIZATION_TIMEOUT_PERIOD		=	5;
	
	/**
	 * Sizes in bytes: 32 divided by 8 is 4, 16 divided by 8 is 2, and 8 divided by 8 is 1.
	 */
	public static final int STC_DWORD_LENGTH = Integer.SIZE / Byte.SIZE;
	public static final int STC_WORD_LENGTH = Short.SIZE / Byte.SIZE;
	public static final int STC_BYTE_LENGTH = Byte.SIZE / Byte.SIZE;
	public static final int STC_REASON_LENGTH = STC_DWORD_LENGTH;
	public static final int STC_STATUS_CODE_LENGTH = STC_DWORD_LENGTH;
	public static final int STC_APP_ROLE_LENGTH	= STC_DWORD_LENGTH;

	public static final String CLOUD_SECRET_KEY_TOKEN = "_secretKey";
	/**
	 * Same string as CLOUD_SECRET_KEY_TOKEN, so both names refer to the same Bundle entry.
	 */
	public static final String CLOUD_TOKEN_ARRAY = "_secretKey";
	public static final String CLOUD_GOOD_URL = "_goodUrl";
	public static final String CLOUD_BAD_URL = "_badUrl";
	public static final String CLOUD_LOGIN_URL = "_loginUrl";
	public static final String CLOUD_REAUTHENTICATE = "_reauthenticate";

	public static final String SERVICE_NAME = "_serviceName";
	
	public static final String CLOUD_STARTED_BY_ACTIVITY = "_startedFromActivity";
	public static final String CLOUD_STARTED_BY_SERVICE = "_startFromService";
	
	public static final String CLOUD_CANCELLED = "_cancelled";
	public static final String CLOUD_NO_CONNECTION = "_noConnection";

	public static final String CAA_SHOW_CLOUD_NOTE = "_showCloudNote";
	
	public static final int CAA_REG_COMPLETED = 0x6577EA; 
	public static final int CAA_REG_CANCELLED = 0x6577EB;
	public static final String CAA_SUCCESS = "_success";

}
