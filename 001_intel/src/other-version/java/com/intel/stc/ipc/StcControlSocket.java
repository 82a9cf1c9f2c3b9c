/*
 * Speaks a request/reply binary protocol with a local platform service over a GenericSocket:
 * public methods pack a command into a byte array, and most hand it to sendCommand, which writes
 * it and reads back one reply. Each message starts with an 8-byte header holding a command id and
 * the total length, header included; replies use the same header, and most carry a status DWORD at
 * offset 8, where a negative value becomes an StcException. Fixed-width string fields are cut to
 * their width and zero-padded, and reply records are decoded into StcSession, StcUser and
 * StcGadget objects. The constructor opens the socket and registers the application before
 * anything else, and one lock keeps each write paired with its own reply when threads share the
 * object. Many methods report a missing or malformed reply as null, -1 or an empty result rather
 * than by throwing.
 */
package com.intel.stc.ipc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.intel.stc.events.StcException;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcGadget;
import com.intel.stc.utility.StcSession;
import com.intel.stc.utility.StcUser;
import com.intel.stc.utility.StcLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StcControlSocket
{

	/**
	 * The socket given to the constructor; it is created there, supplies the two streams below,
	 * and is closed by disconnect().
	 */
	private GenericSocket m_localSocket = null;
	/**
	 * Reply stream; it is read only inside sendCommand, through read() and readResponse(), while
	 * the write lock is held.
	 */
	private InputStream in;
	/**
	 * Command stream; every write except the one in disconnect() happens while the write lock is
	 * held.
	 */
	private OutputStream out;
	private static final String TAG = "STCSDK";
	private StcLib lib;
	/**
	 * Only the write side of this lock is used in this file. Holding it across a write and the
	 * following reply read keeps two threads from interleaving their commands or taking each
	 * other's replies.
	 */
	private ReentrantReadWriteLock writeLock;

	// define max string lists.
	public static final int QWARQ_MAX_APP_GUID_LENGTH = 36 + 1; // GUID String format + null terminator
	/**
	 * Field widths below count bytes on the wire, most with one extra byte for a terminating zero,
	 * e.g. 240 + 1 = 241. A string that fills the whole width is sent without a terminator, since
	 * the copies only cut at the width.
	 */
	public static final int QWARQ_MAX_FILE_NAME_LENGTH = 240 + 1;
	public static final int QWARQ_MAX_TAG_LIST_LENGTH = 200 + 1;
	public static final int QWARQ_MAX_TAG_LENGTH = 32 + 1;
	public static final int QWARQ_MAX_LOG_MESSAGE_LENGTH = 240 + 1;
    /**
     * Unlike its neighbours, this width has no extra terminator byte, so qcCommandStartAgent can
     * fill all 20 bytes.
     */
    public static final int QWARQ_MAX_DEVICE_ID_LENGTH = 20;
    public static final int QWARQ_MAX_OS_LENGTH = 40 +1;
    public static final int QWARQ_SHA256_LENGTH = 64 + 1; // SHA-256 IS 64 chars
	public static final int QWARQ_MAX_APP_NAME_LENGTH = 40 + 1;
	public static final int QWARQ_MAX_INVITE_INTENT_LENGTH = 240 + 1;
	public static final int QWARQ_MAX_APP_DESCRIPTION_LENGTH = 240 + 1;
	public static final int QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH = 240 + 1;

	/**
	 * Command ids, written as the first DWORD of each request header. sendCommand decodes the id
	 * in the reply header but never compares it with the id that was sent.
	 */
	public static final int QWARQ_COMMAND_ID_REGISTER_APPLICATION = 1001;
	public static final int QWARQ_COMMAND_ID_INVITE = 1002;
	public static final int QWARQ_COMMAND_ID_INVITE_RESPONSE = 1003;
	public static final int QWARQ_COMMAND_ID_QUERY_SESSIONS = 1004;
	public static final int QWARQ_COMMAND_ID_QUERY_USER_AVATAR = 1005;
	public static final int QWARQ_COMMAND_ID_UNREGISTER_APPLICATION = 1006;
	public static final int QWARQ_COMMAND_ID_QUERY_LOCAL_SESSION = 1007;
	public static final int QWARQ_COMMAND_ID_QUERY_PLATFORM_STATE = 1008;
	public static final int QWARQ_COMMAND_ID_SET_OOB_INVITATION_CXT = 1009;
	public static final int QWARQ_COMMAND_ID_REMOVE_OOB_INVITATION_CXT = 1010;
	public static final int QWARQ_COMMAND_ID_QUERY_UNBOX_STATE = 1013;
	public static final int QWARQ_COMMAND_ID_QUERY_PLATFORM_VERSION = 1014;
	public static final int QWARQ_COMMAND_ID_QUERY_STACK_VERSION = 1015;
	public static final int QWARQ_COMMAND_ID_QUERY_USERS = 1016;
	public static final int QWARQ_COMMAND_ID_ADD_TO_ROSTER = 1017;
	public static final int QWARQ_COMMAND_ID_REMOVE_FROM_ROSTER = 1018;
	public static final int QWARQ_COMMAND_ID_CREATE_DISCOVERY_NODE = 1019;
	public static final int QWARQ_COMMAND_ID_CREATE_DISCOVERY_NODE_RESPONSE = 1020;
	public static final int QWARQ_COMMAND_ID_DELETE_DISCOVERY_NODE = 1021;
	public static final int QWARQ_COMMAND_ID_DELETE_DISCOVERY_NODE_RESPONSE = 1022;
	public static final int QWARQ_COMMAND_ID_JOIN_DISCOVERY_NODE = 1023;
	public static final int QWARQ_COMMAND_ID_JOIN_DISCOVERY_NODE_RESPONS = 1024;
	public static final int QWARQ_COMMAND_ID_LEAVE_DISCOVERY_NODE = 1025;
	public static final int QWARQ_COMMAND_ID_LEAVE_DISCOVERY_NODE_RESPONSE = 1026;
	public static final int QWARQ_COMMAND_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS = 1027;
	public static final int QWARQ_COMMAND_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS_RESPONSE = 1028;
	public static final int QWARQ_COMMAND_ID_SET_DISCOVERY_NODE_FILTER = 1029;
	public static final int QWARQ_COMMAND_ID_SET_DISCOVERY_NODE_FILTER_RESPONSE = 1030;
	public static final int QWARQ_COMMAND_ID_INVITE_WITH_OOB_DATA = 1031;
	public static final int QWARQ_COMMAND_ID_SEND_OOB_SIGNAL = 1036;
	public static final int QWARQ_COMMAND_ID_SEND_OOB_SIGNAL_RESPONSE = 1037;
	public static final int QWARQ_COMMAND_ID_SET_SESSION_NAME = 4017;
	public static final int QWARQ_COMMAND_ID_SET_ALLOW_CLOUD_TRANSPORT = 4019;
	public static final int QWARQ_COMMAND_ID_QUERY_ALLOW_CLOUD_TRANSPORT = 4020;
	public static final int QWARQ_COMMAND_ID_RESUME_CLOUD_JOB = 1563;
	public static final int QWARQ_COMMAND_ID_RESUME_CLOUD_JOB_RESPONSE = 1564;
	
	public static final int STC_COMMAND_ID_START_AUTHORIZATION = 1051;
	public static final int STC_COMMAND_ID_START_AUTHORIZATION_RESPONSE = 1052;
	public static final int STC_COMMAND_ID_COMPLETE_AUTHORIZATION = 1053;
	public static final int STC_COMMAND_ID_COMPLETE_AUTHORIZATION_RESPONSE = 1054;
	public static final int STC_COMMAND_ID_GET_LOGIN_PAGE_URL = 1055;
	public static final int STC_COMMAND_ID_GET_LOGIN_PAGE_URL_RESPONSE = 1056;
	public static final int STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION = 1057;
	public static final int STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION_RESPONSE = 1058;
	public static final int STC_COMMAND_ID_GET_USER_INTEL_PROFILE = 1059;
	public static final int STC_COMMAND_ID_GET_USER_INTEL_PROFILE_RESPONSE = 1060;
	public static final int STC_COMMAND_ID_QUERY_EXPIRATION_TIME = 1063;
	public static final int STC_COMMAND_ID_QUERY_EXPIRATION_TIME_RESPONSE = 1064;
	public static final int STC_COMMAND_ID_CANCEL_CLOUD_REGISTRATION = 1065;
	public static final int STC_COMMAND_ID_CANCEL_CLOUD_REGISTRATION_RESPONSE = 1066;
	public static final int STC_CMD_CANCEL_ACTIVE_CLOUD_AUTH= 1067;
	public static final int STC_CMD_CANCEL_ACTIVE_CLOUD_AUTH_RESPONSE= 1068;

	
	
	
	public static final int QWARQ_COMMAND_ID_CLOUD_REGISTER_APPLICATION = 1551;
	public static final int QWARQ_COMMAND_ID_CLOUD_REGISTER_APPLICATION_RESPONSE = 1552;
	public static final int QWARQ_COMMAND_ID_QUERY_LOGIN_URI = 1553;
	public static final int QWARQ_COMMAND_ID_QUERY_LOGIN_URI_RESPONSE = 1554;
	public static final int QWARQ_COMMAND_ID_CHECK_CLOUD_AUTHORIZATION = 1555;
	public static final int QWARQ_COMMAND_ID_CHECK_CLOUD_AUTHORIZATION_RESPONSE = 1556;
	public static final int QWARQ_COMMAND_ID_QUERY_REGISTRATION_STATUS = 1557;
	public static final int QWARQ_COMMAND_ID_QUERY_REGISTRATION_STATUS_RESPONSE = 1558;
	public static final int QWARQ_COMMAND_ID_REGISTER_WITH_CLOUD = 1559;
	public static final int QWARQ_COMMAND_ID_REGISTER_WITH_CLOUD_RESPONSE = 1560;
	public static final int QWARQ_COMMAND_ID_SET_HTTP_PROXY = 1561;
	public static final int QWARQ_COMMAND_ID_SET_HTTP_PROXY_RESPONSE = 1562;
	public static final int QWARQ_COMMAND_ID_REGISTER_WITH_CLOUD_ASYNC = 1567;
	public static final int QWARQ_COMMAND_ID_REGISTER_WITH_CLOUD_ASYNC_RESPONSE = 1568;
	
	public static final int STC_CMD_START_AUTHORIZATION_LENGTH = 157;
	public static final int STC_CMD_START_AUTHORIZATION_RESPONSE_LENGTH = 16;

	public static final int STC_CMD_COMPLETE_AUTHORIZATION_LENGTH = 287;
	public static final int STC_CMD_COMPLETE_AUTHORIZATION_RESPONSE_LENGTH = 52;

	public static final int STC_CMD_GET_LOGIN_PAGE_URL_LENGTH = 89;
	public static final int STC_CMD_GET_LOGIN_PAGE_URL_RESPONSE_LENGTH = 272;

	public static final int STC_CMD_CLOUD_REGISTER_APPLICATION_LENGTH = 414;
	public static final int STC_CMD_CLOUD_REGISTER_APPLICATION_RESPONSE_LENGTH = 16;

	public static final int STC_CMD_GET_USER_INTEL_PROFILE_LENGTH = 44;
	public static final int STC_CMD_QUERY_EXPIRATION_TIME_LENGTH = 8;
	public static final int STC_CMD_QUERY_EXPIRATION_TIME_RESPONSE_LENGTH = 11;
	
	public static final int STC_CMD_GET_USER_INTEL_PROFILE_RESPONSE_LENGTH = 752;
	public static final int STC_CMD_CANCEL_CLOUD_REGISTRATION_LENGTH = 24;
	public static final int STC_CMD_CANCEL_ACTIVE_CLOUD_AUTH_LENGTH = 8;
	public static final int STC_CMD_CANCEL_ACTIVE_CLOUD_AUTH_RESPONSE_LENGTH = 8;
	
	public static final int QWARQ_COMMAND_ID_DUMP_SESSIONS = 1999;
	
	public static final int QWARQ_COMMAND_ID_SET_USER_NAME = 4002;
	public static final int QWARQ_COMMAND_ID_SET_AVATAR = 4003;
	public static final int QWARQ_COMMAND_ID_SET_DEBUG = 4004;
	public static final int QWARQ_COMMAND_ID_QUERY_APPLICATIONS = 4005;
	public static final int QWARQ_COMMAND_ID_INSTALL_APP = 4006;
	public static final int QWARQ_COMMAND_ID_SET_STATUS_TEXT = 4007;
	public static final int QWARQ_COMMAND_ID_SET_BLOCKED = 4008;
	public static final int QWARQ_COMMAND_ID_SET_AVAILABLITY = 4009;
	public static final int QWARQ_COMMAND_ID_SET_KNOWN = 4010;
	public static final int QWARQ_COMMAND_ID_REMOVE_APP = 4011;
	public static final int QWARQ_COMMAND_ID_QUERY_INSTALLED_APPS = 4012;
	public static final int QWARQ_COMMAND_ID_SET_FAVORITE = 4013;
	public static final int QWARQ_COMMAND_ID_SET_FAVORITE_BEHAVIOR = 4014;
	public static final int STC_COMMAND_ID_SET_SHOW_CUSTOM_AVATAR = 4015;
	public static final int STC_COMMAND_ID_QUERY_SHOW_CUSTOM_AVATAR = 4016;
	public static final int STC_COMMAND_ID_START_AGENT = 4022;
	public static final int STC_COMMAND_ID_STOP_AGENT = 4023;
	public static final int STC_COMMAND_ID_SET_ALLOWED_TRANSPORTS = 4031;
	public static final int STC_COMMAND_ID_GET_ALLOWED_TRANSPORTS = 4032;
	

	// Generic responses to invite - request
	public static final int QWARQ_INVITE_RESPONSE_ACCEPT = 0;
	/**
	 * Reply codes sent by sendReply: inviteResponseAccept sends 0 and inviteResponseReject sends
	 * -1.
	 */
	public static final int QWARQ_INVITE_RESPONSE_REJECT = -1;
	public static final int QWARQ_INVITE_RESPONSE_ERROR = -2;

	/**
	 * Every request and reply begins with this header: a DWORD command id at offset 0 and a DWORD
	 * total length, header included, at offset 4.
	 */
	public static final int QUERY_HEADER_LENGTH = 8;

	/**
	 * Header 8 + control version 4 + application id 16 + 16 more bytes = 44; registerApplication
	 * fills the first 28 bytes and leaves the last 16 zero.
	 */
	public static final int REGISTER_APPLICATION_MESSAGE_LENGTH = 8 + 4 + 16 + 16;
	/**
	 * Registration reply: header plus one status DWORD. A reply of any other length is passed over
	 * without a check.
	 */
	public static final int REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH = 12;

	/**
	 * Header plus the 16-byte id: 24 bytes.
	 */
	public static final int QUERY_SESSIONS_MESSAGE_LENGTH = 8 + 16;

	/**
	 * Header 8 + 65-byte user id field + 4-byte full-size flag = 77 bytes.
	 */
	public static final int QUERY_USER_AVATAR_MESSAGE_LENGTH = 65 + 8 + 4;

	public static final int CONNECT_TO_USER_MESSAGE_LENGTH = 8 + 16 + 4;

	/**
	 * Base size 32 of an invite-with-data request; connectToSession adds the data length, or one
	 * byte when there is none, and expects a reply of this value minus 16, i.e. 16 bytes.
	 */
	public static final int CONNECT_TO_USER_WITH_OOB_DATA_MESSAGE_LENGTH = 8 + 16 + 4 + 4;

	public static final int UNREGISTER_APPLICATION_MESSAGE_LENGTH = 8;

	/**
	 * Header, reply code and invite id, each a DWORD: 16 bytes.
	 */
	public static final int INVITE_RESPONSE_MESSAGE_LENGTH = 8 + 4 + 4;

	/**
	 * Expected reply size for queryPlatformState: header plus two state bytes.
	 */
	public static final int QUERY_PLATFORM_STATE_MESSAGE_LENGTH = 8 + 2;

	public static final int QUERY_INSTALLED_APPS_MESSAGE_LENGTH = 8;

	/**
	 * Byte widths of a DWORD, a 64-bit value and a UUID as they appear on the wire, used to add up
	 * message and record sizes.
	 */
	public static final short jInt = 4;
	public static final short jLong = 8;
	public static final short jUuid = 16;

	/**
	 * Plain status reply: header plus one status DWORD at offset 8, 12 bytes in all; most setters
	 * test for exactly this size before reading a status.
	 */
	public static final int RESPONSE_MESSAGE_LENGTH = 8 + 4;
	public static final int QUERY_USERS_RECORD_LENGTH = 4 + 16 + 129 + 4 + 4 + 3;
	public static final int REGISTER_QC_MESSAGE_LENGTH = 8 + 4;
	/**
	 * Header plus a 129-byte name field; 129 is also QWARQ_MAX_FILE_NAME_LENGTH - 112 (241 - 112),
	 * the width qcCommandSetUserName and createStcUser use.
	 */
	public static final int SET_USER_NAME_MESSAGE_LENGTH = 8 + 129;
	/**
	 * Header plus a 257-byte text field, the same width as STC_MAX_SESSION_NAME_BYTE_LENGTH.
	 */
	public static final int SET_STATUS_TEXT_MESSAGE_LENGTH = 8 + 257;
	/**
	 * Header plus a source DWORD; qcCommandSetAvatar appends the image bytes after these 12.
	 */
	public static final int SET_AVATAR_MESSAGE_LENGTH = 8 + 4;
	public static final int SET_DEBUG_MESSAGE_LENGTH = 8 + 4;
	/**
	 * Header, a 16-byte user UUID and a one-byte flag: 25 bytes. The known and favorite commands
	 * share this layout.
	 */
	public static final int SET_BLOCKED_MESSAGE_LENGTH = 8 + 16 + 1;
	public static final int SET_KNOWN_MESSAGE_LENGTH = 8 + 16 + 1;
	public static final int SET_FAVORITE_MESSAGE_LENGTH = 8 + 16 + 1;
	public static final int SET_FAVORITE_BEHAVIOR_MESSAGE_LENGTH = 8 + 1;
	public static final int SET_AVAILABILITY_MESSAGE_LENGTH = 8 + 1;
	public static final int SET_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH = 8 + 1;
	public static final int QUERY_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH = 8;
	/**
	 * Fixed part of the install request. The fields qcCommandInstallApp writes around the icon add
	 * up to 800 bytes, so each request ends with 88 zero bytes after the icon data.
	 */
	public static final int APP_INSTALL_QC_MESSAGE_LENGTH = 888;
	public static final int APP_REMOVEAPP_QC_MESSAGE_LENGTH = 8 + 16;

	/**
	 * Width of the api key and secret key fields: 64 bytes plus a terminator. The same width is
	 * reused for the access URI, callback and authorization-header fields.
	 */
	public static final int API_KEY_LENGTH = 65;

	/**
	 * Width of the zero-filled access-token field in cloudRegisterApplication.
	 */
	public static final int SERVICE_NAME_LENGTH = 256;

	public static final int QWARQ_CMD_ADD_TO_ROSTER_LENGTH_NO_ID = 8 + 4 + 4;
	public static final int QWARQ_CMD_REMOVE_FROM_ROSTER_LENGTH_NO_ID = 8 + 4 + 4;
	public static final int QWARQ_RSP_ADD_TO_ROSTER_RESPONSE_LENGTH = 8 + 4;
	public static final int QWARQ_RSP_REMOVE_FROM_ROSTER_RESPONSE_LENGTH = 8 + 4;

	/**
	 * Header plus one user UUID: 24 bytes, shared by both user queries.
	 */
	public static final int QWARQ_CMD_QUERY_USERS_LENGTH = 8 + 16;
	public static final int QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS = 8 + 4 + 4; // Query Users response length without the user records

	/**
	 * 256 bytes plus a terminator; also the width of the status text field and of two text fields
	 * in each session record.
	 */
	public static final int STC_MAX_SESSION_NAME_BYTE_LENGTH = 256 + 1;
	public static final int QWARQ_CMD_SET_SESSION_NAME_LENGTH = 8 + STC_MAX_SESSION_NAME_BYTE_LENGTH;
	public static final int QWARQ_CMD_SET_CLOUD_TRANSPORT_ALLOWED_LENGTH = 8 + 1;
	public static final int QWARQ_CMD_QUERY_CLOUD_TRANSPORT_ALLOWED_LENGTH = 8;
	/**
	 * 8 + 65 + 65 + 256 + 65 + 1 = 460: api key, secret key, access token, access URI and a
	 * one-byte refresh flag.
	 */
	public static final int QWARQ_CMD_ID_CLOUD_REGISTER_APPLICATION_LENGTH = 8 + API_KEY_LENGTH + API_KEY_LENGTH + SERVICE_NAME_LENGTH + API_KEY_LENGTH + 1;
	/**
	 * Header plus the callback length DWORD; the callback bytes are appended after these 12.
	 */
	public static final int QWARQ_CMD_ID_QUERY_LOGIN_URI_LENGTH = 8 + jInt;
	public static final int QWARQ_CMD_ID_CHECK_CLOUD_AUTHORIZATION_LENGTH = 8 + API_KEY_LENGTH;
	public static final int QWARQ_CMD_ID_QUERY_REGISTRATION_STATUS_LENGTH = 8;
	/**
	 * Header, 65-byte callback field and tag-length DWORD: 77 bytes before the tag bytes.
	 */
	public static final int QWARQ_CMD_ID_REGISTER_WITH_CLOUD_LENGTH = 8 + API_KEY_LENGTH + jInt;
	public static final int QWARQ_CMD_ID_SET_HTTP_PROXY_LENGTH = 8 + jInt;
	/**
	 * Cloud replies: header, a status DWORD at 8 and a job id DWORD at 12, 16 bytes in all.
	 */
	public static final int QWARQ_RSP_ID_CLOUD_REGISTER_APPLICATION_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_RSP_ID_QUERY_LOGIN_URI_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_RSP_ID_CHECK_CLOUD_AUTHORIZATION_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_RSP_ID_QUERY_REGISTRATION_STATUS_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_RSP_ID_REGISTER_WITH_CLOUD_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_RSP_ID_SET_HTTP_PROXY_LENGTH = 8 + jInt + jInt;

	/**
	 * Header plus the job id DWORD: 12 bytes.
	 */
	public static final int QWARQ_CMD_ID_RESUME_JOB_LENGTH = 8 + jInt;

	/**
	 * Discovery node fields: 55-byte id, 1001-byte name buffer and 64-byte namespace. Names are
	 * held to fewer than 250 chars even though the buffer holds 1001 bytes.
	 */
	public static final int DISCOVERY_NODE_ID_LENGTH = 54 + 1;
	public static final int DISCOVERY_NODE_NAME_LENGTH = 250;
	public static final int DISCOVERY_NODE_NAME_BUFFER_LENGTH = 1000 + 1;
	public static final int DISCOVERY_NODE_NAMESPACE_LENGTH = 63 + 1;
	/**
	 * 8 + 55 + 1001 + 64 + 4 = 1132 bytes; join uses the same layout.
	 */
	public static final int QWARQ_CMD_ID_CREATE_DISCOVERY_NODE_LENGTH = 8 + DISCOVERY_NODE_ID_LENGTH + DISCOVERY_NODE_NAME_BUFFER_LENGTH + DISCOVERY_NODE_NAMESPACE_LENGTH + jInt;
	public static final int QWARQ_RSP_ID_CREATE_DISCOVERY_NODE_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_CMD_ID_DELETE_DISCOVERY_NODE_LENGTH = 8 + DISCOVERY_NODE_ID_LENGTH;
	public static final int QWARQ_RSP_ID_DELETE_DISCOVERY_NODE_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_CMD_ID_JOIN_DISCOVERY_NODE_LENGTH = 8 + DISCOVERY_NODE_ID_LENGTH + DISCOVERY_NODE_NAME_BUFFER_LENGTH + DISCOVERY_NODE_NAMESPACE_LENGTH + jInt;
	public static final int QWARQ_RSP_ID_JOIN_DISCOVERY_NODE_LENGTH = 8 + jInt + jInt;
	/**
	 * Header, maxPeers DWORD and 55-byte node id: 67 bytes.
	 */
	public static final int QWARQ_CMD_ID_LEAVE_DISCOVERY_NODE_LENGTH = 8 + jInt + DISCOVERY_NODE_ID_LENGTH;
	public static final int QWARQ_RSP_ID_LEAVE_DISCOVERY_NODE_LENGTH = 8 + jInt + jInt;
	public static final int QWARQ_CMD_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS_LENGTH = 8;
	public static final int QWARQ_RSP_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS_LENGTH = 8 + jInt + jInt;
	public static final int OOB_SIGNAL_SENDER_FULLJID = 128;
	public static final int OOB_SIGNAL_LENGTH = 64 * 1024;
	/**
	 * 8 + 128 + 65536 = 65672 bytes, sent at full size whatever the actual jid and data lengths.
	 */
	public static final int QWARQ_CMD_SEND_OOB_SIGNAL_LENGTH = 8 + OOB_SIGNAL_SENDER_FULLJID + OOB_SIGNAL_LENGTH;
	public static final int QWARQ_COMMAND_ID_SEND_OOB_SIGNAL_RESPONSE_LENGTH = 8 + jInt;

	// AgentService Commands
	public static final int START_AGENT_MESSAGE_LENGTH = 8 + 37 //Agent Guid String 36 + null terminator
			+ 41 // Agent Name 40 + null terminator 
			+ 4 + 241 // MaxPeers and description buffer (240 + 1)
			+ 4 + 201 // Memory and supported service list (200 + null terminator)
			+ 4 // Disk
			+ 4 // Always Running: 1, On Demand : 0
			+ 20 // Device ID
			+ 41 // O/S name 40 + null terminator
			+ 41 // O/S version 40 + null terminator
			+ 4 // Memory in kilobytes
			+ 4; // Free disk space in megabytes
	/**
	 * Header plus the 37-byte agent id field: 45 bytes.
	 */
	public static final int STOP_AGENT_MESSAGE_LENGTH = 8 + 37; //Agent Guid String 36 + null terminator
	public static final int SET_ALLOWED_TRANSPORTS_MESSAGE_LENGTH = 8 + 4;
	public static final int GET_ALLOWED_TRANSPORTS_MESSAGE_LENGTH = 8;
	/**
	 * Reply to the transports query: header, status at 8 and the allowed-transports value at 12.
	 */
	public static final int GET_ALLOWED_TRANSPORTS_RESPONSE_LENGTH = 8 + 4 + 4;
	/**
	 * Sent as the third DWORD of the registration request.
	 */
	public static final int QWARQ_CONTROL_VERSION = 1;

	/**
	 * Opens the socket, takes its streams and registers applicationId, in that order:
	 * registerApplication goes through sendCommand, which needs in, out and writeLock already set.
	 * A negative registration status throws StcException out of the constructor.
	 */
	public StcControlSocket(StcLib lib, UUID applicationId, GenericSocket localSocket) throws StcException
	{
		this.lib = lib;
		writeLock = new ReentrantReadWriteLock();
		m_localSocket = localSocket;
		// create() runs before the streams are taken and before any command is sent.
		m_localSocket.create();
		in = m_localSocket.getIn();
		out = m_localSocket.getOut();
		registerApplication(applicationId);
	}

	// Fills the buffer from offset to its end; returns the offset reached, or -1 on EOF or error.
	private int read(byte[] buffer, int offset)
	{
		// length counts the bytes still missing; e.g. an 8-byte buffer read from offset 0 may
		// arrive as 5 bytes then 3, and the method returns 8.
		int numRead = 0, length = buffer.length - offset;

		try
		{
			do
			{
				// InputStream.read may return fewer bytes than asked, so the loop keeps reading
				// until the buffer is full.
				numRead = in.read(buffer, offset, length);

				if (numRead == -1)
				{
					StcLog.error(TAG, TAG, "EOF in StcControlSocket::sendCommand");
					return -1;
				}
				length -= numRead;
				offset += numRead;
			} while (length > 0);
		}
		catch (IOException e)
		{
			// An IOException is reported the same way as end of stream, so callers see only -1.
			return -1;
		}

		return offset;
	}

	// Reads dataLength bytes following the header as they arrive; returns header and data together, or null on EOF or error.
	private byte[] readResponse(byte[] header, int dataLength)
	{
		// The header already read is copied first, so the returned array starts with the reply's
		// own header and its size equals the length DWORD once the read completes.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(header, 0, QUERY_HEADER_LENGTH);
		// Data is taken in chunks of at most 4096 bytes; e.g. 10000 data bytes need at least three
		// reads (4096, 4096, 1808) and give a 10008-byte result.
		byte[] chunk = new byte[4096];
		int remaining = dataLength;

		try
		{
			while (remaining > 0)
			{
				// Math.min keeps the read from taking bytes past this reply, which would belong to
				// the next one.
				int numRead = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if (numRead == -1)
				{
					StcLog.error(TAG, TAG, "EOF in StcControlSocket::sendCommand");
					return null;
				}
				buffer.write(chunk, 0, numRead);
				remaining -= numRead;
			}
		}
		catch (IOException e)
		{
			return null;
		}

		return buffer.toByteArray();
	}

	/**
	 * Sends one request and returns the whole reply, header included, or null when the header
	 * cannot be read, its length field is below 8, or the body ends early. Only a failed write
	 * turns into StcException; read failures come back as null.
	 */
	private byte[] sendCommand(byte[] message) throws StcException
	{
		byte[] responseMessage = null;

		// The lock is held from the write until the whole reply is read, so each thread receives
		// the reply to its own request; each exit path below releases it.
		writeLock.writeLock().lock();
		try
		{
			out.write(message);
			byte[] header = new byte[QUERY_HEADER_LENGTH];
			// Reads exactly the 8 header bytes; the body length is not known until they arrive.
			int readResult = read(header, 0);
			if (readResult == -1 || readResult != header.length)
			{
				writeLock.writeLock().unlock();
				return null;
			}

			// Command ID of the response; not used
			int qwarqCommandId = StcIPCUtilities.dWordToInt(header);

			// The length DWORD counts the header itself, so a reply of 8 has no body and one of 16
			// has 8 body bytes.
			int headerbytesLength = StcIPCUtilities.dWordToInt(header, 4);

			if (headerbytesLength < 0)
			{
				writeLock.writeLock().unlock();
				return null;
			}

			int dataBytesLength = headerbytesLength - QUERY_HEADER_LENGTH;

			if (dataBytesLength < 0)
			{
				writeLock.writeLock().unlock();
				return null;
			}

			// read in data and combine with message length and ID from the response header already read
			responseMessage = readResponse(header, dataBytesLength);
			if (responseMessage == null)
			{
				writeLock.writeLock().unlock();
				return null;
			}
		}
		catch (IOException ex)
		{
			writeLock.writeLock().unlock();
			throw new StcException("Failed to write message to platform in ControlSocket", ex, 0);
		}

		writeLock.writeLock().unlock();
		return responseMessage;
	}

	/**
	 * Builds the 44-byte registration request: command id, total length, control version 1 and the
	 * application UUID in the byte order uuidToLittleEndian produces. The answer is checked only
	 * when it is exactly 12 bytes; then a negative status throws StcException with the decoded
	 * status text.
	 */
	private void registerApplication(UUID applicationId) throws StcException
	{
		int offset = 0;
		byte[] applicationRegistrationMessage = new byte[REGISTER_APPLICATION_MESSAGE_LENGTH];

		// Each field is encoded, copied at offset, and offset moves past it; the same pattern
		// builds the requests throughout this class.
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_REGISTER_APPLICATION);
		System.arraycopy(command, 0, applicationRegistrationMessage, offset, command.length);
		offset += command.length;

		byte[] length = StcIPCUtilities.intToDWord(REGISTER_APPLICATION_MESSAGE_LENGTH);
		System.arraycopy(length, 0, applicationRegistrationMessage, offset, length.length);
		offset += length.length;

		byte[] controlVersion = StcIPCUtilities.intToDWord(QWARQ_CONTROL_VERSION);
		System.arraycopy(controlVersion, 0, applicationRegistrationMessage, offset, controlVersion.length);
		offset += controlVersion.length;
		byte[] appId = StcIPCUtilities.uuidToLittleEndian(applicationId.getMostSignificantBits(), applicationId
				.getLeastSignificantBits());
		System.arraycopy(appId, 0, applicationRegistrationMessage, offset, appId.length);
		offset += appId.length;

		// A null reply, from a short read or a bad header, leaves the registration unchecked and
		// the constructor completes.
		byte[] message = sendCommand(applicationRegistrationMessage);
		
		if(message != null)
		{
			if (REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH == message.length)
			{
				int response = StcIPCUtilities.dWordToInt(message, 8);

				if (response < 0)
					throw new StcException("Error Status in AppRegister response in ControlSocket: " + StcIPCUtilities.parseStatus(response),response);
			}
		}
	}

	/**
	 * Asks for the sessions under uuid and parses fixed-size records from offset 16. A null or
	 * sub-16-byte reply gives an empty list; a reply whose length field disagrees with its size
	 * gives null; a zero count or records narrower than 1979 bytes give an empty list. Throws only
	 * for a null uuid.
	 */
	public List<StcSession> querySessions(UUID uuid) throws StcException
	{
		List<StcSession> sessionList = null;
		if (uuid == null)
		{
			throw new StcException("Null sessionUuid was passed in.", 0);
		}

		int offset = 0;
		byte[] message = new byte[QUERY_SESSIONS_MESSAGE_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_SESSIONS);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(QUERY_SESSIONS_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		byte[] appId = StcIPCUtilities.uuidToLittleEndian(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
		System.arraycopy(appId, 0, message, offset, appId.length);
		offset += appId.length;

		byte[] response = sendCommand(message);
		
		// The 16-byte preamble holds header, status and count; the status at offset 8 is read but
		// does not change the result.
		if(response != null && response.length >= 16)
		{
			int responseLength = StcIPCUtilities.dWordToInt(response, 4);
			int qwarqStatus = StcIPCUtilities.dWordToInt(response, 8);
			int sessionCount = StcIPCUtilities.dWordToInt(response, 12);
			// 16 + 65 + 129 + 257 + 4 + 16 + 9 + 1 + 1024 + 201 + 257 = 1979 bytes, in the order
			// createSession reads them.
			int sessionRecordLength = jUuid + QWARQ_SHA256_LENGTH + QWARQ_MAX_APP_NAME_LENGTH + 88 + STC_MAX_SESSION_NAME_BYTE_LENGTH
					+ jInt + jUuid + 9 + 1 + 16 * 64 + QWARQ_MAX_TAG_LIST_LENGTH + STC_MAX_SESSION_NAME_BYTE_LENGTH;

			// The length DWORD must equal the bytes actually received; when it does not,
			// sessionList stays null and null is returned.
			if (response.length == responseLength)
			{
				int bufferOffset = 16;
				sessionList = new java.util.ArrayList<StcSession>();
				// The stride is the body size divided by the count, so records may be wider than
				// 1979 bytes; e.g. 2 sessions in a 3974-byte reply give a stride of 1979 and
				// records at offsets 16 and 1995. Integer division drops any remainder.
				if (sessionCount > 0 && (responseLength - 16) / sessionCount >= sessionRecordLength)
				{
					for (int i = 0; i < sessionCount; i++)
						sessionList.add(createSession(response, bufferOffset + i * ((responseLength - 16) / sessionCount)));
				}
			}
		}
		else
		{
			sessionList= new ArrayList<StcSession>();
		}
		return sessionList;
	}
	
	/**
	 * Returns the UUID carried in a 24-byte reply (header plus UUID), or UUID(0,0) when the reply
	 * is missing or has another size.
	 */
	public UUID queryLocalSession() throws StcException
	{
		UUID id = new UUID(0,0);
		
		int offset = 0;
		byte[] message = new byte[QUERY_HEADER_LENGTH];
		
		// Populate the values for the header
		 byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_LOCAL_SESSION);
		 System.arraycopy(command, 0, message, offset, command.length);
		 offset += command.length;
		 byte[] length = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		 System.arraycopy(length, 0, message, offset, length.length);
		 offset += length.length;
		 
		 byte[] response = sendCommand(message);
		 if(response != null && 24 == response.length)
		 {
			 id = StcIPCUtilities.littleEndianToUuid(response, 8);
		 }
		 
		return id ;
	}
	
	/**
	 * Returns a new 2-byte array holding bytes 8 and 9 of a 10-byte reply, or null for any other
	 * reply.
	 */
	public byte[] queryPlatformState() throws StcException
	{
		int offset = 0;
		byte[] result = null;
		byte[] message = new byte[QUERY_HEADER_LENGTH];
		
		// Populate the values for the header
		 byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_PLATFORM_STATE);
		 System.arraycopy(command, 0, message, offset, command.length);
		 offset += command.length;
		 byte[] length = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		 System.arraycopy(length, 0, message, offset, length.length);
		 offset += length.length;
		 
		 byte[] response = sendCommand(message);
		 if(response != null && QUERY_PLATFORM_STATE_MESSAGE_LENGTH == response.length)
		 {
			 int length0 = 0;
			 int length1 = 1;
			 int offset0 = 8;
			 
			// Populate the values for the result
			 result = new byte[2];
			 // Copies length1 + 1 = 2 bytes starting at offset0 + length0 = 8.
			 System.arraycopy(response, offset0+length0, result, 0, length1+1);
		 }
		 
		return result;
	}
	
	/**
	 * Reads the single byte after the header of a 9-byte reply; Java bytes are signed, so only
	 * values 1 to 127 give true. A missing reply or one of another size throws StcException with
	 * code -1.
	 */
	public boolean isUnboxed() throws StcException
	{
	    boolean unboxed = false;
		int offset = 0;
		byte[] message = new byte[QUERY_HEADER_LENGTH];
		
		// Populate the values for the header
		 byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_UNBOX_STATE);
		 System.arraycopy(command, 0, message, offset, command.length);
		 offset += command.length;
		 byte[] length = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		 System.arraycopy(length, 0, message, offset, length.length);
		 offset += length.length;
		 
		 byte[] response = sendCommand(message);
		 if(response != null && QUERY_HEADER_LENGTH + 1 == response.length)
		 {
			 unboxed = response[QUERY_HEADER_LENGTH] > 0;
		 }
		 else
		 {
			 throw new StcException("Message length incorrect.", -1);
		 }
		
		return unboxed;
	}
	
	public String queryPlatformVersion() throws StcException
	{
		int offset = 0;
		String result = null;
		byte[] message = new byte[QUERY_HEADER_LENGTH];
		
		// Populate the values for the header
		 byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_PLATFORM_VERSION);
		 System.arraycopy(command, 0, message, offset, command.length);
		 offset += command.length;
		 byte[] length = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		 System.arraycopy(length, 0, message, offset, length.length);
		 offset += length.length;
		 
		 byte[] response = sendCommand(message);
		 if(response != null && 7 == response.length - 8)
		 {
			 byte major = response[8];  // _api_version_major;
			 byte minor = response[9];	 // _api_version_minor; 
		     byte patch = response[10];	 // _api_version_patch; 
		     // build starts right after patch, at offset 11, so the body is three bytes plus one
		     // DWORD.
		     int build = StcIPCUtilities.dWordToInt(response, 11);// _api_version_build; 
		     
		     result = String.format("%d.%d.%d.%d", major,minor,patch,build);
		 }
		
		return result;
	}
	
	/**
	 * Decodes one session record starting at offset; field widths follow sessionRecordLength in
	 * querySessions, and processOffset walks the record after the 16-byte session id. Strings use
	 * the platform default charset; the user id and tag list keep their zero padding, while the
	 * other text fields are trimmed, which strips it.
	 */
	private StcSession createSession(byte[] response, int offset)
	{
		UUID sessionId;
		sessionId = StcIPCUtilities.littleEndianToUuid(response, offset);
		offset += 16;
		
		UUID hostId;
		int processOffset = 0;
		// The 65-byte user id is kept as read, padding included.
		String userId = new String(response, offset + processOffset, QWARQ_SHA256_LENGTH);
		processOffset += QWARQ_SHA256_LENGTH;
		// 129-byte field (41 + 88) read into userVisibleId.
		String userVisibleId = new String(response, offset + processOffset, QWARQ_MAX_APP_NAME_LENGTH + 88);
		userVisibleId = userVisibleId.trim();
		processOffset += QWARQ_MAX_APP_NAME_LENGTH + 88;

		String sessionName = new String(response, offset + processOffset, STC_MAX_SESSION_NAME_BYTE_LENGTH);
		sessionName = sessionName.trim();
		processOffset += STC_MAX_SESSION_NAME_BYTE_LENGTH;

		// Security type DWORD, then the host UUID.
		int securityType = StcIPCUtilities.dWordToInt(response, offset + processOffset);
		processOffset += 4;
		hostId = StcIPCUtilities.littleEndianToUuid(response, offset + processOffset);
		processOffset += 16;

		// The guest id is the run of up to 9 alphanumeric characters at the
		// start of its field.
		int guestidlength = 0;
		// The scan stops at the first byte that is not an ASCII letter or digit, or after 9 bytes;
		// e.g. "ab12" followed by a zero byte gives "ab12". The offset still moves the full 9
		// bytes.
		while (guestidlength < 9
				&& (('a' <= (char) response[offset + processOffset + guestidlength] && (char) response[offset + processOffset
						+ guestidlength] <= 'z')
						|| ('A' <= (char) response[offset + processOffset + guestidlength] && (char) response[offset + processOffset
								+ guestidlength] <= 'Z') || ('0' <= (char) response[offset + processOffset + guestidlength] && (char) response[offset
						+ processOffset + guestidlength] <= '9')))
		{
			guestidlength++;
		}

		String guestId = new String(response, offset + processOffset, guestidlength);
		processOffset += 9;

		// The count byte is signed and clamped to 0..64: 5 stays 5, 70 becomes 64, and 0x90 reads
		// as -112 and becomes 0, so the loop stays within the 64 slots.
		int invitationContextsCount = Math.max(0, Math.min(64, (int) response[offset + processOffset]));
		processOffset++;

		UUID[] invitationContexts = new UUID[invitationContextsCount];

		// Each present context is a 16-byte UUID, read in order.
		for (int i = 0; i < invitationContextsCount; i++)
		{
			invitationContexts[i] = StcIPCUtilities.littleEndianToUuid(response, offset + processOffset);
			processOffset += 16;
		}

		// skip the unused invitation context slots (64 slots of 16 bytes in total)
		int unusedSlotBytes = (16 * 64) - 16 * invitationContextsCount;
		processOffset += unusedSlotBytes;

		String tagList = "";
		// Only the first 200 bytes are scanned for a zero byte; found counts the bytes before it.
		byte[] taglistnullterminator = new byte[QWARQ_MAX_TAG_LIST_LENGTH - 1];
		System.arraycopy(response, offset + processOffset, taglistnullterminator, 0, QWARQ_MAX_TAG_LIST_LENGTH - 1);
		int found = 0;
		for (byte b : taglistnullterminator)
		{
			if (b == 0)
			{
				break;
			}
			else
			{
				found++;
			}
		}
		// A leading zero byte means no tags; otherwise the whole 201-byte field, padding included,
		// becomes the string.
		if (found == 0)
		{
			tagList = "";
		}
		else
		{
			try
			{
				tagList = new String(response, offset + processOffset, QWARQ_MAX_TAG_LIST_LENGTH);
			}
			catch (Exception e)
			{
				tagList = "";
			}

		}

		// Advances by the full 201 bytes whichever branch ran.
		processOffset += QWARQ_MAX_TAG_LIST_LENGTH;

		// The last field reuses the 257-byte session-name width.
		String dataString = new String(response, offset + processOffset, STC_MAX_SESSION_NAME_BYTE_LENGTH);
		dataString = dataString.trim();
		processOffset += STC_MAX_SESSION_NAME_BYTE_LENGTH;

		return new StcSession(userVisibleId, sessionName, sessionId, userId, hostId, securityType, guestId, invitationContexts, tagList, dataString, null);
	}

	/**
	 * Decodes a 153-byte user record at offset: UUID, 129-byte name (241 - 112) trimmed, status
	 * DWORD and flags DWORD. The flags are read to step past them but are not passed to StcUser.
	 */
	private StcUser createStcUser(byte[] response, int offset)
	{
		UUID userID = StcIPCUtilities.littleEndianToUuid(response, offset);
		offset += 16;
		
		String userName = new String(response, offset, QWARQ_MAX_FILE_NAME_LENGTH - 112);
		userName = userName.trim();
		offset += QWARQ_MAX_FILE_NAME_LENGTH - 112;
		
		int easStatusCode = StcIPCUtilities.dWordToInt(response, offset);
		offset += 4;
		
		int flags = StcIPCUtilities.dWordToInt(response, offset);
		offset += 4;

		return new StcUser(userID,userName,easStatusCode);
	}

	/**
	 * Invite without extra data; same as passing null to the three-argument form.
	 */
	public int connectToSession(UUID sessionId, short transport) throws StcException
	{
		return connectToSession(sessionId, null, transport);
	}

	/**
	 * Invites sessionId with optional extra data of at most 16384 bytes and returns the invite id
	 * from a 16-byte reply, or -1 if the reply is missing or another size. Larger data throws
	 * StcException -12; a negative status in the reply throws with that status.
	 */
	public int connectToSession(UUID sessionId, byte[] outOfBandData, short transport) throws StcException
	{
		 // The agent log entry needs the session's user name, so it is written only when lib can
		 // resolve sessionId.
		 if (sessionId!=null && this.lib != null)
		 {
                StcSession session = this.lib.querySession(sessionId);
                if (session!= null)
                {
                	StcLog.WriteAgentLog(lib, "", 0x10, 3, "Inviting user " + session.getUserName() + " with Id " + sessionId.toString(), 0, null);
                }
		 }
		StcLog.log(TAG, TAG, "inviting user: " + sessionId.toString());

		int inviteGuid = -1;
		int oobLength = 0;

		if (outOfBandData != null)
		{
			// The size test comes before the message is built, so an oversized payload sends
			// nothing.
			if (16384 < outOfBandData.length)
			{
				throw new StcException("Error invite out of band data is too large.", -12);
			}

			oobLength = outOfBandData.length;
		}

		// With no data one zero byte is still appended, giving 33 bytes instead of 32; with 100
		// bytes of data the request is 132 bytes.
		int size = CONNECT_TO_USER_WITH_OOB_DATA_MESSAGE_LENGTH + (oobLength > 0 ? oobLength : 1);
		byte[] message = new byte[size];

		int offset = 0;
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_INVITE_WITH_OOB_DATA);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(size);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		// Fields follow the header in order: transport, session UUID, data length, data; any bytes
		// left after them stay zero.
		byte[] transportType = StcIPCUtilities.shortToWord(transport);
		System.arraycopy(transportType, 0, message, offset, transportType.length);
		offset += transportType.length;
		
		byte[] id = StcIPCUtilities.uuidToLittleEndian(sessionId.getMostSignificantBits(), sessionId.getLeastSignificantBits());
		System.arraycopy(id, 0, message, offset, id.length);
		offset += id.length;

		byte[] oobSize = StcIPCUtilities.intToDWord(oobLength);
		System.arraycopy(oobSize, 0, message, offset, oobSize.length);
		offset += oobSize.length;

		if (0 < oobLength)
		{
			System.arraycopy(outOfBandData, 0, message, offset, outOfBandData.length);
			offset += outOfBandData.length;
		}

		byte[] response = sendCommand(message);

		if(response != null)
		{
			
			// A 16-byte reply carries the status at 8 and the invite id at 12; other sizes leave
			// -1.
			if (CONNECT_TO_USER_WITH_OOB_DATA_MESSAGE_LENGTH - 16 == response.length)
			{
				int qwarqStatus = StcIPCUtilities.dWordToInt(response, 8);
				if (qwarqStatus < 0)
					throw new StcException("Error Status in connectToSession response in ControlSocket" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);

				inviteGuid = StcIPCUtilities.dWordToInt(response, 12);
			}
		}
		return inviteGuid;
	}

	public void inviteResponseAccept(int inviteGuid) throws StcException
	{
		sendReply(inviteGuid, QWARQ_INVITE_RESPONSE_ACCEPT);
	}

	public void inviteResponseReject(int inviteGuid) throws StcException
	{
		sendReply(inviteGuid, QWARQ_INVITE_RESPONSE_REJECT);
	}

	/**
	 * Sends a 16-byte reply (code, then invite id) and throws on a negative status in a 12-byte
	 * answer; other answers are ignored.
	 */
	private void sendReply(int inviteGuid, int reply) throws StcException
	{
		int offset = 0;
		byte[] message = new byte[INVITE_RESPONSE_MESSAGE_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_INVITE_RESPONSE);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(INVITE_RESPONSE_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		byte[] response = StcIPCUtilities.intToDWord(reply);
		System.arraycopy(response, 0, message, offset, response.length);
		offset += response.length;

		byte[] guid = StcIPCUtilities.intToDWord(inviteGuid);
		System.arraycopy(guid, 0, message, offset, guid.length);
		offset += guid.length;

		byte[] responseMessage = sendCommand(message);
		
		if(responseMessage != null)
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (responseStatus < 0)
					throw new StcException("Error Status in sendReply response in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}
	}

	/**
	 * Requests the avatar of userId, full size when fullSize is set, and returns the bytes after
	 * offset 16 of the reply, or null when the reply is missing or inconsistent, its status is
	 * non-zero, or memory runs out.
	 */
	public byte[] queryUserAvatar(String userId, boolean fullSize) throws StcException
	{
		int offset = 0;
		byte[] message = new byte[QUERY_USER_AVATAR_MESSAGE_LENGTH];

		byte[] userAvatar = null;

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_USER_AVATAR);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(QUERY_USER_AVATAR_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		// Each char is stored as its low 8 bits, so only ASCII ids pass through unchanged, and the
		// id must be at most 65 chars long; the zero bytes after it end the string.
		byte[] usertemp = new byte[QWARQ_SHA256_LENGTH];

		for (int i = 0; i < QWARQ_SHA256_LENGTH; i++)
			usertemp[i] = 0;

		for (int i = 0; i < userId.length(); i++)
		{
			usertemp[i] = (byte) userId.charAt(i);
		}

		System.arraycopy(usertemp, 0, message, offset, usertemp.length);
		offset += usertemp.length;
		// 1 asks for the full-size image, 0 otherwise.
		byte[] full = StcIPCUtilities.intToDWord(fullSize ? 1 : 0);
		System.arraycopy(full, 0, message, offset, full.length);
		offset += full.length;

		byte[] response = sendCommand(message);
		if(response != null && response.length >= 16)
		{
			int responseLength = StcIPCUtilities.dWordToInt(response, 4);
			int qwarqStatus = StcIPCUtilities.dWordToInt(response, 8);
			int returnGuid = StcIPCUtilities.dWordToInt(response, 12);

			// Only a zero status counts as success here, not any non-negative one; the id at
			// offset 12 is decoded but not used.
			if (response.length == responseLength && qwarqStatus == 0)
			{
			    try
	            {
       			    // A reply of exactly 16 bytes yields an empty array, not null.
       			    userAvatar = new byte[responseLength - 16];
                    System.arraycopy(response, 16, userAvatar, 0, userAvatar.length);
	            }
	            catch(OutOfMemoryError ex)
	            {
	                StcLog.error(TAG, TAG, "setAvatar", "Ran out of memory querying avatar, setting to null.\n"+ex.toString());
	                userAvatar = null;
	            }
			}
		}

		return userAvatar;
	}

	/**
	 * Tells the platform to unregister and then closes the socket. The message is written without
	 * the lock and no reply is read.
	 */
	public void disconnect() throws StcException
	{
		int offset = 0;
		byte[] message = new byte[UNREGISTER_APPLICATION_MESSAGE_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_UNREGISTER_APPLICATION);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(UNREGISTER_APPLICATION_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		// Written directly: no reply is read for this command.
		try
		{
			// Any IOException is dropped so the socket is still closed.
			out.write(message);
		}
		catch(IOException ex)
		{
		}
		finally
		{
			// Runs whether or not the write succeeded.
			m_localSocket.disconnect();
		}
	}

	/**
	 * Installs an application entry: UUID, then packageName, thingDescription, thingName and
	 * inviteIntent cut to 41, 241, 241 and 241 bytes, flags, a zero small-image size, the icon
	 * size and the icon bytes. Any null argument throws RuntimeException before a message is
	 * built.
	 */
	public void qcCommandInstallApp(String packageName, UUID thingGuid, String thingDescription, String thingName, String inviteIntent, int flags, byte[] smallIconData)
			throws StcException
	{
		if (null == packageName || null == thingGuid || null == thingDescription || null == thingName || null == inviteIntent || null == smallIconData)
			throw new RuntimeException("Invalid input for installApp");

		int offset = 0;
		// The buffer grows by the icon size, e.g. 888 + 500 = 1388 for a 500-byte icon, and that
		// whole size goes into the length DWORD.
		byte[] message = new byte[APP_INSTALL_QC_MESSAGE_LENGTH + smallIconData.length];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_INSTALL_APP);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(message.length);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		byte[] id = StcIPCUtilities.uuidToLittleEndian(thingGuid.getMostSignificantBits(), thingGuid.getLeastSignificantBits());
		System.arraycopy(id, 0, message, offset, id.length);
		offset += id.length;

		byte[] nameValue = packageName.getBytes();
		System.arraycopy(nameValue, 0, message, offset, Math.min(nameValue.length, QWARQ_MAX_APP_NAME_LENGTH));
		// offset moves by the full field width whatever the string length, so shorter strings
		// leave zero padding that ends them.
		offset += QWARQ_MAX_APP_NAME_LENGTH;

		byte[] descriptionValue = thingDescription.getBytes();
		System.arraycopy(descriptionValue, 0, message, offset, Math.min(descriptionValue.length, QWARQ_MAX_APP_DESCRIPTION_LENGTH));
		offset += QWARQ_MAX_APP_DESCRIPTION_LENGTH;

		StcLog.log(TAG, TAG, thingName);
		byte[] thingNameValue = thingName.getBytes();
		StcLog.log(TAG, TAG, new String(thingNameValue));
		// thingName goes into the field sized by QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH.
		System.arraycopy(thingNameValue, 0, message, offset, Math.min(thingNameValue.length, QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH));
		offset += QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH;

		byte[] inviteIntentValue = inviteIntent.getBytes();
		System.arraycopy(inviteIntentValue, 0, message, offset, Math.min(inviteIntentValue.length, QWARQ_MAX_INVITE_INTENT_LENGTH));
		offset += QWARQ_MAX_INVITE_INTENT_LENGTH;

		byte[] imageEnum = StcIPCUtilities.intToDWord(flags);
		System.arraycopy(imageEnum, 0, message, offset, imageEnum.length);
		offset += imageEnum.length;

		// The small-image size is always written as 0; the icon length follows it.
		byte[] smallImageSize = StcIPCUtilities.intToDWord(0);
		System.arraycopy(smallImageSize, 0, message, offset, smallImageSize.length);
		offset += smallImageSize.length;

		byte[] iconSize = StcIPCUtilities.intToDWord(smallIconData.length);
		System.arraycopy(iconSize, 0, message, offset, iconSize.length);
		offset += iconSize.length;

		System.arraycopy(smallIconData, 0, message, offset, smallIconData.length);
		offset += smallIconData.length;

		byte[] responseMessage = sendCommand(message);
		
		if(responseMessage != null)
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandAppInstalledQC request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}
	}

	/**
	 * Removes the entry with thingGuid using a 24-byte request; a negative status in a 12-byte
	 * reply throws.
	 */
	public void qcCommandRemoveApp(UUID thingGuid) throws StcException
	{

		int offset = 0;
		byte[] message = new byte[APP_REMOVEAPP_QC_MESSAGE_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_REMOVE_APP);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(APP_REMOVEAPP_QC_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		byte[] id = StcIPCUtilities.uuidToLittleEndian(thingGuid.getMostSignificantBits(), thingGuid.getLeastSignificantBits());
		System.arraycopy(id, 0, message, offset, id.length);
		offset += id.length;

		byte[] responseMessage = sendCommand(message);

		if(responseMessage != null)
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandAppRemovedQC request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}

	}

	/**
	 * Free space, in whole megabytes, on the file system holding the directory
	 * Environment.getRootDirectory() returns.
	 */
	private int GetFreeDiskSpaceMegabytes() throws StcException
	{
        // Check disk space.
        StatFs stat = null;
		String path = Environment.getRootDirectory().getAbsolutePath();
		stat = new StatFs(path);

		// The product is formed in long arithmetic so large volumes do not overflow int; e.g.
		// 250000 blocks of 4096 bytes are 1024000000 bytes, which becomes 976 MB after the two
		// divisions.
		long availableBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		int freeMegabytes = (int)(availableBytes / 1024 / 1024);
		return freeMegabytes;
	}
	
    /**
     * Returns the number on the first line of /proc/meminfo, or 0 when the file cannot be read or
     * that line has a single token.
     */
    private int GetMemoryKilobytes() throws StcException
    {
        int memKilobytes = 0;
          
        RandomAccessFile reader = null;
        String load = null;
        
        try {
            // Only the first line is read; the file is closed right after.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            reader.close();

            // Splitting on runs of spaces turns "MemTotal:   2048000 kB" into MemTotal:, 2048000
            // and kB, so token 1 is the number.
            String[] toks = load.split("[ ]+") ;
            
            if( 1 < toks.length) {
                memKilobytes = Integer.parseInt(toks[1]);
            }
        } catch (IOException ex) {
            
        }
        return memKilobytes;
    }

    /**
     * Announces an agent with a 654-byte request: id, name, limits, tags, a fixed services list
     * and device figures gathered just before the send. Only agentID is checked for null, raising
     * RuntimeException; a negative status in a 12-byte reply throws StcException, and any other
     * reply is ignored.
     */
    public void qcCommandStartAgent(String friendlyName, String agentID, String agentName, int maxPeers, String tags, int memory, int disk, boolean alwaysRunning)
			throws StcException
	{
        if(null == agentID)
        {
            throw new RuntimeException("Invalid input for StartAgent");
        }
        String osName = "Android";
        String osVersion = Build.VERSION.RELEASE;
        // memUsage is the /proc/meminfo value in kilobytes and diskUsage the free megabytes; they
        // fill the last two DWORDs, after the caller's memory and disk values.
        int memUsage = this.GetMemoryKilobytes();
        int diskUsage = this.GetFreeDiskSpaceMegabytes();
        
        
        // 80 bytes, which fit the 201-byte field it is copied into.
        String supportedServices = new String("Application|Registration|ProximityDiscovery|CloudDiscovery|Invitation|DataStream");

		int offset = 0;
        int size = START_AGENT_MESSAGE_LENGTH;
		byte[] message = new byte[size];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_START_AGENT);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(message.length);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		byte[] value = agentID.getBytes();
		// A 36-char GUID string plus terminator fits the 37-byte field; longer ids are cut.
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_APP_GUID_LENGTH));
		offset += QWARQ_MAX_APP_GUID_LENGTH;
		
		value = agentName.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_APP_NAME_LENGTH));
		offset += QWARQ_MAX_APP_NAME_LENGTH;
		
		length = StcIPCUtilities.intToDWord(maxPeers);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		// tags go into the 241-byte description-sized slot and the services list into the 201-byte
		// tag-list slot; the widths written add up to START_AGENT_MESSAGE_LENGTH.
		value = tags.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_APP_DESCRIPTION_LENGTH));
		offset += QWARQ_MAX_APP_DESCRIPTION_LENGTH;
		
		value = supportedServices.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_TAG_LIST_LENGTH));
		offset += QWARQ_MAX_TAG_LIST_LENGTH;
		
		length = StcIPCUtilities.intToDWord(memory);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		length = StcIPCUtilities.intToDWord(disk);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		// alwaysRunning becomes 1 or 0 in a full DWORD.
		length = StcIPCUtilities.intToDWord(alwaysRunning?1:0);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		// The 20-byte device field has no spare terminator byte, so a 20-byte friendlyName fills
		// it exactly.
		value = friendlyName.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_DEVICE_ID_LENGTH));
		offset += QWARQ_MAX_DEVICE_ID_LENGTH;
		
		value = osName.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_OS_LENGTH));
		offset += QWARQ_MAX_OS_LENGTH;
		
		value = osVersion.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_OS_LENGTH));
		offset += QWARQ_MAX_OS_LENGTH;
		
		length = StcIPCUtilities.intToDWord(memUsage);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		length = StcIPCUtilities.intToDWord(diskUsage);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
        byte[] responseMessage = this.sendCommand(message);
    	if (null == responseMessage)
		{
		}
		else
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandSetDebug request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}
	}
	
	/**
	 * Stops the agent named by agentID with a 45-byte request; a null id throws RuntimeException
	 * and a negative status in a 12-byte reply throws StcException.
	 */
	public void qcCommandStopAgent(String agentID) throws StcException
	{
        if(null == agentID)
        {
            throw new RuntimeException("Invalid input for StartAgent");
        }
        
		int offset = 0;
        int size = STOP_AGENT_MESSAGE_LENGTH;
		byte[] message = new byte[size];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_STOP_AGENT);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(message.length);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		byte[] value = agentID.getBytes();
		System.arraycopy(value, 0, message, offset, Math.min(value.length, QWARQ_MAX_APP_GUID_LENGTH));
		offset += QWARQ_MAX_APP_GUID_LENGTH;
		
        byte[] responseMessage = this.sendCommand(message);
    	if (null == responseMessage)
		{
		}
		else
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandSetDebug request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}
	}
	

	/**
	 * Sends the allowed-transports value as a DWORD after the header.
	 */
	public void qcCommandStcSetAllowedTransports(int allowedTransports)	throws StcException
	{
		int offset = 0;
		byte[] message = new byte[SET_ALLOWED_TRANSPORTS_MESSAGE_LENGTH];

		//Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_SET_ALLOWED_TRANSPORTS);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(SET_ALLOWED_TRANSPORTS_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		byte[] allowed = StcIPCUtilities.intToDWord(allowedTransports);
		System.arraycopy(allowed, 0, message, offset, allowed.length);
		offset += allowed.length;
		
		byte[] responseMessage = sendCommand(message);

		// A missing or odd-sized reply is ignored; only a 12-byte reply's status is tested.
		if (null == responseMessage || RESPONSE_MESSAGE_LENGTH != responseMessage.length) 
		{
		}
		else
		{
			int response = StcIPCUtilities.dWordToInt(responseMessage, 8);
			if (response < 0)
				throw new StcException("Status indicates error for qcCommandStcSetAllowedTransports request in ControlSocket" + StcIPCUtilities.parseStatus(response),response);
		}
	}
		
	/**
	 * Returns the value at offset 12 of a 16-byte reply, -1 when no such reply arrives, and throws
	 * on a negative status.
	 */
	public int qcCommandStcGetAllowedTransports() throws StcException
	{
		int offset = 0;
		byte[] message = new byte[GET_ALLOWED_TRANSPORTS_MESSAGE_LENGTH];
		int result = -1;
		
		//Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_GET_ALLOWED_TRANSPORTS);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(GET_ALLOWED_TRANSPORTS_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		byte[] responseMessage = sendCommand(message);

		if (null == responseMessage || GET_ALLOWED_TRANSPORTS_RESPONSE_LENGTH != responseMessage.length) 
		{
		}
		else
		{
			int status = StcIPCUtilities.dWordToInt(responseMessage, 8);
			if (status < 0)
				throw new StcException("Status indicates error for qcCommandStcGetAllowedTransports request in ControlSocket" + StcIPCUtilities.parseStatus(status),status);
			result = StcIPCUtilities.dWordToInt(responseMessage, 12);
		}
		
		return result;
	}
	
	/**
	 * Sets the user name in a 129-byte zero-filled field. Unlike the status text, a name longer
	 * than 129 bytes is refused with StcException -10 instead of being cut.
	 */
	public void qcCommandSetUserName(String name) throws StcException
	{
		int offset = 0;
		byte[] message = new byte[SET_USER_NAME_MESSAGE_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_USER_NAME);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(SET_USER_NAME_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		byte[] nameField = new byte[QWARQ_MAX_FILE_NAME_LENGTH - 112];

		for (int i = 0; i < nameField.length; i++)
			nameField[i] = 0;

		byte[] nameBytes = name.getBytes();
		// The byte count in the default charset is compared, not the char count, so multi-byte
		// chars count in full; a name of exactly 129 bytes fills the field with no terminator.
		if (nameBytes.length > nameField.length)
			throw new StcException("UserName is longer than the supported length.", -10);

		int i = 0;
		for (byte b : nameBytes)
			nameField[i++] = b;

		System.arraycopy(nameField, 0, message, offset, nameField.length);
		offset += nameField.length;

		byte[] responseMessage = sendCommand(message);
		
		if (responseMessage != null)
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int response = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (response < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandRegisterQC request in ControlSocket" + StcIPCUtilities.parseStatus(response),response);
			}
		}
	}

	/**
	 * Sets the status text, cut to 257 bytes; e.g. a 300-byte text sends only its first 257 bytes.
	 */
	public void qcCommandSetStatusText(String statusText) throws StcException
	{
		int offset = 0;
		byte[] message = new byte[SET_STATUS_TEXT_MESSAGE_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_STATUS_TEXT);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(SET_STATUS_TEXT_MESSAGE_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		byte[] statusTextField = new byte[STC_MAX_SESSION_NAME_BYTE_LENGTH];

		for (int i = 0; i < STC_MAX_SESSION_NAME_BYTE_LENGTH; i++)
			statusTextField[i] = 0;

		byte[] statusTextBytes = statusText.getBytes();

		System.arraycopy(statusTextBytes, 0, statusTextField, 0, Math.min(statusTextField.length, statusTextBytes.length));

		System.arraycopy(statusTextField, 0, message, offset, statusTextField.length);
		offset += statusTextField.length;

		byte[] responseMessage = sendCommand(message);
		
		if(responseMessage != null)
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int response = StcIPCUtilities.dWordToInt(responseMessage, 8);
				if (response < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandRegisterQC request in ControlSocket" + StcIPCUtilities.parseStatus(response),response);
			}
		}
	}

	/**
	 * Sends the avatar image bytes after a source DWORD of 0; the length field is 12 plus the
	 * image size.
	 */
	public void qcCommandSetAvatar(byte[] bitmapByteArray) throws StcException
	{
		int offset = 0;
		byte[] message = new byte[SET_AVATAR_MESSAGE_LENGTH + bitmapByteArray.length];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_AVATAR);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(SET_AVATAR_MESSAGE_LENGTH + bitmapByteArray.length);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		byte[] source = StcIPCUtilities.intToDWord(0);
		System.arraycopy(source, 0, message, offset, source.length);
		offset += source.length;

		System.arraycopy(bitmapByteArray, 0, message, offset, bitmapByteArray.length);
		offset += bitmapByteArray.length;

		byte[] response = sendCommand(message);
		
		if(response != null)
		{
			if (RESPONSE_MESSAGE_LENGTH == response.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(response, 8);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandRegisterQC request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}
	}
	
	// Returns the status value from the platform's reply, or -1 if there was no valid reply.
	public int qcCommandSetSessionName(String sessionName) throws StcException
	{
		int offset = 0;
		byte[] message = new byte[QWARQ_CMD_SET_SESSION_NAME_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_SESSION_NAME);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(QWARQ_CMD_SET_SESSION_NAME_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;
		
		// 257-byte zero-filled field; longer names are cut to 257 bytes.
		byte[] sessionNameField = new byte[STC_MAX_SESSION_NAME_BYTE_LENGTH];
		for (int i = 0; i < STC_MAX_SESSION_NAME_BYTE_LENGTH; i++)
			sessionNameField[i] = 0;

		byte[] sessionNameBytes = sessionName.getBytes();

		System.arraycopy(sessionNameBytes, 0, sessionNameField, 0, Math.min(sessionNameField.length, sessionNameBytes.length));

		System.arraycopy(sessionNameField, 0, message, offset, sessionNameField.length);
		offset += sessionNameField.length;

		byte[] response = sendCommand(message);
		int nTranID = -1;

		if(response != null)
		{
			// Only a 12-byte reply is decoded; its non-negative status is what the method returns.
			if (RESPONSE_MESSAGE_LENGTH == response.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(response, 8);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcSetSessionName request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
				else
					nTranID = responseStatus;
			}
		}
			
		return nTranID;
	}
	
	/**
	 * Queries one user by UUID and returns it only when the reply is self-consistent, reports
	 * exactly one user and holds at least one 153-byte record; the record is then read at offset
	 * 16. Returns null otherwise, and a negative status throws.
	 */
	public StcUser qcCommandQueryUser(UUID userID) throws StcException
	{
		StcUser user = null;
		int	offset		= 0;
		byte[] message	= new byte[QWARQ_CMD_QUERY_USERS_LENGTH];		//QUERY_HEADER_LENGTH + UUID

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_QUERY_USERS );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_QUERY_USERS_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
		// userID's bytes fill the 16-byte field after the header.
		byte[] rosterID	= StcIPCUtilities.uuidToLittleEndian( userID.getMostSignificantBits(),	userID.getLeastSignificantBits() );
		System.arraycopy( rosterID, 0, message, offset, rosterID.length );
		offset	+= rosterID.length;

		byte[] response	= sendCommand( message );
		if(response != null && response.length >= QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS)
		{
			int responseLength = StcIPCUtilities.dWordToInt( response, 4 );
			// 16 + 129 + 4 + 4 = 153 bytes, the layout createStcUser reads.
			int userRecordLength = jUuid + (QWARQ_MAX_FILE_NAME_LENGTH - 112) + jInt + jInt;
			
			if( response.length == responseLength )
			{
				int qwarqStatus	= StcIPCUtilities.dWordToInt( response, 8 );;

				if (qwarqStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandQueryUser request in ControlSocket" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);

				if( response.length == responseLength )
				{
					int userCount	= StcIPCUtilities.dWordToInt( response, 12 );;
					if( 1 == userCount && responseLength - QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS >= userRecordLength )
					{
						// The stride term is multiplied by 0, so the single record is read at
						// offset 16.
						user = createStcUser(response, QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS + ( (  (responseLength - QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS) /userCount) * 0 ) );
					}
				}
			}
		}
		return user;	
	}
		
	/**
	 * Returns every user record in the reply, or null when there are no users, the reply is
	 * missing or inconsistent, or the stride is under 153 bytes. A negative status throws.
	 */
	public List<StcUser> qcCommandQueryUsers() throws StcException
	{
		List<StcUser> userList		= null;

        int	offset		= 0;
        byte[] message	= new byte[QWARQ_CMD_QUERY_USERS_LENGTH];		//QUERY_HEADER_LENGTH + UUID

        byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_QUERY_USERS );
        System.arraycopy( command, 0, message, offset, command.length );
        offset	+= command.length;
        byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_QUERY_USERS_LENGTH );
        System.arraycopy( length, 0, message, offset, length.length );
        offset	+= length.length;
        
        // The id field carries UUID(0,0) rather than a particular user.
        UUID userID = new UUID( 0,0 ); 
        byte[] rosterID	= StcIPCUtilities.uuidToLittleEndian( userID.getMostSignificantBits(),	userID.getLeastSignificantBits() );
        System.arraycopy( rosterID, 0, message, offset, rosterID.length );
        offset	+= rosterID.length;

        byte[] response	= sendCommand( message );
        if(response != null && response.length >= QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS)
        {
            int responseLength = StcIPCUtilities.dWordToInt( response, 4 );
            int userRecordLength = jUuid + (QWARQ_MAX_FILE_NAME_LENGTH - 112) + jInt + jInt;
            
            if( response.length == responseLength )
            {
                int qwarqStatus	= StcIPCUtilities.dWordToInt( response, 8 );

                if (qwarqStatus < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandQueryUsers request in ControlSocket" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
                
                if( response.length == responseLength )
                {
                    int userCount	= StcIPCUtilities.dWordToInt( response, 12 );;
                    // Records are spaced by body size over count; e.g. 3 users in a 475-byte reply
                    // give a stride of 153 and offsets 16, 169 and 322.
                    if( 0 < userCount && (responseLength - QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS) / userCount >= userRecordLength )
                    {
                        userList = new java.util.ArrayList<StcUser>();
                        for(int i=0; i<userCount; i++)
                        	userList.add(createStcUser( response, QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS + ( (  (responseLength - QWARQ_RSP_QUERY_USERS_RESPONSE_LENGTH_NO_USERS) / userCount) * i ) ));
                    }
                }
            }
        }
        return userList;	
	}
	
	//This is for determining if the transport "Cloud" is allowed to be used or not.
	public int qcCommandSetCloudTransportAllowed(boolean allowTransport) throws StcException
	{
		// Sends a one-byte flag, 1 or 0, and returns the status at offset 8, or -1 when the reply
		// is missing or its length field disagrees with its size; a negative status throws.
		int offset						= 0;
		int result	= -1;

		byte[] cloudTransport			= new byte[1];
		byte[] message					= new byte[QWARQ_CMD_SET_CLOUD_TRANSPORT_ALLOWED_LENGTH];		//QUERY_HEADER_LENGTH + BYTE

		// cloudTransport starts as zero, so false sends 0.
		if( allowTransport )
			cloudTransport[0] = (byte)1;			

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_SET_ALLOW_CLOUD_TRANSPORT );
		System.arraycopy( command, 0, message, offset, command.length );
		offset		+= command.length;
		
        byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_SET_CLOUD_TRANSPORT_ALLOWED_LENGTH );
        System.arraycopy( length, 0, message, offset, length.length );
        offset	+= length.length;
        
        System.arraycopy( cloudTransport, 0, message, offset, cloudTransport.length );
		offset	+= cloudTransport.length;
		
        byte[] response	= sendCommand( message );
        if( response != null )
        {
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4);
            // Only the length DWORD is compared with the array size before the status is read.
            if( response.length == responseLength )
        	{
        		result	= StcIPCUtilities.dWordToInt( response, 8 );
        		if (result < 0)
        		{
        			throw new StcException("QwarqStatus indicates error for qcCommandSetCloudTransportAllowed request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        	}
        }
        return result;	
	}
	
	public int qcCommandQueryCloudTransportAllowed() throws StcException
	{
		// Returns 1 or 0 from the byte at offset 12 of the reply, -1 without a consistent reply,
		// and throws on a negative status.
		int offset						= 0;
		int result	= -1;
		byte[] message					= new byte[QWARQ_CMD_QUERY_CLOUD_TRANSPORT_ALLOWED_LENGTH];		//QUERY_HEADER_LENGTH

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_QUERY_ALLOW_CLOUD_TRANSPORT );
		System.arraycopy( command, 0, message, offset, command.length );
		offset		+= command.length;
		
        byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_QUERY_CLOUD_TRANSPORT_ALLOWED_LENGTH );
        System.arraycopy( length, 0, message, offset, length.length );
        offset	+= length.length;
        
        byte[] response	= sendCommand( message );
        if( response != null )
        {
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4);
            if( response.length == responseLength )
        	{
        		result	= StcIPCUtilities.dWordToInt( response, 8 );
        		if (result < 0)
        		{
        			throw new StcException("QwarqStatus indicates error for qcCommandQueryCloudTransportAllowed request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			// Any non-zero byte counts as on.
        			if( response[12] == 0 )
        				result	= 0; //off
        			else
        				result	= 1;//on
        		}
        	}
        }
        return result;	
	}
	
	public int cloudRegisterApplication(String apiKey, String secretKey, boolean refreshSecurityToken) throws StcException
	{
		// Sends apiKey and secretKey cut to 65 bytes, an empty access token and URI and the
		// refresh flag in a full 460-byte request. Returns the value at offset 8 of a consistent
		// reply, non-negative since negatives throw, or -1 when no consistent reply arrives.
		int offset			= 0;
		int registrationId	= -1;
		
		byte[] apiKeyByte	= apiKey.getBytes();
		byte[] secretKeyByte= secretKey.getBytes();
		byte[] accessToken	= new byte[1];
		byte[] accessURI	= new byte[1];
		byte[] refreshToken	= new byte[1];
		refreshToken[0]		= (!refreshSecurityToken)?(byte)0:(byte)1;
		
		byte[] message		= new byte[QWARQ_CMD_ID_CLOUD_REGISTER_APPLICATION_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_CLOUD_REGISTER_APPLICATION );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_CLOUD_REGISTER_APPLICATION_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
        // Each string passes through a fresh zeroed buffer of the field width, so it is cut to
        // that width and zero-padded; savedOffset keeps the field start while offset moves on.
        byte[] source = new byte[API_KEY_LENGTH];
        int savedOffset = offset;
        System.arraycopy( apiKeyByte, 0, source, 0, Math.min( source.length, apiKeyByte.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
        
        source = new byte[API_KEY_LENGTH];
        savedOffset = offset;
        System.arraycopy( secretKeyByte, 0, source, 0, Math.min( source.length, secretKeyByte.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
        
        // The token and URI fields carry a single zero byte in zeroed buffers, so both go out as
        // empty strings of 256 and 65 bytes.
        accessToken[0]	= 0;
        source = new byte[SERVICE_NAME_LENGTH];
        savedOffset = offset;
        System.arraycopy( accessToken, 0, source, 0, Math.min( source.length, accessToken.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
		
		accessURI[0]	= 0;
        source = new byte[API_KEY_LENGTH];
        savedOffset = offset;
        System.arraycopy( accessURI, 0, source, 0, Math.min( source.length, accessURI.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
		
		// The refresh flag is the final byte, 1 when refreshSecurityToken is true.
		System.arraycopy( refreshToken, 0, message, offset, refreshToken.length );
		offset	+= refreshToken.length;
		
        byte[] response	= sendCommand( message );
        if( response != null )
        {
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		registrationId	= StcIPCUtilities.dWordToInt( response, 8 );
        		if (registrationId < 0)
        		{
        			throw new StcException("QwarqStatus indicates error for qcCommandCloudRegisterApplication request in ControlSocket" + StcIPCUtilities.parseStatus(registrationId),registrationId);
        		}
        	}
        }
        return registrationId;
	}
	
	public int queryLoginURI(String callBackURI) throws StcException
	{
		// Asks for a login URI for callBackURI and, on a non-negative status, reads the job id at
		// offset 12, sends resumeJob for it and returns the id; -1 otherwise.
		int offset		= 0;
		int jobID		= -1;

		byte[] callBackByte	= callBackURI.getBytes();
		
		// An empty callback still reserves one zero byte, so the request is 13 bytes; a 20-byte
		// callback makes it 32.
		byte[] message	= new byte[QWARQ_CMD_ID_QUERY_LOGIN_URI_LENGTH + (callBackByte.length == 0?1:callBackByte.length)];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_QUERY_LOGIN_URI );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_QUERY_LOGIN_URI_LENGTH + (callBackByte.length == 0?1:callBackByte.length) );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
		// The count sent is callBackURI.length(), the char count, which equals the byte count
		// written below only when each char encodes to a single byte.
		byte[] callBackLengthByte	= StcIPCUtilities.intToDWord( callBackURI.length() );
		System.arraycopy( callBackLengthByte, 0, message, offset, callBackLengthByte.length );
		offset	+= callBackLengthByte.length;

		System.arraycopy( callBackByte, 0, message, offset, callBackByte.length );
		offset	+= callBackByte.length;
		
		byte[] response	= sendCommand( message );
		// Both the array size and the length DWORD must be 16.
		if( response != null && QWARQ_RSP_ID_QUERY_LOGIN_URI_LENGTH == response.length )
		{
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		int result  = StcIPCUtilities.dWordToInt( response, 8 );;
        		if (result < 0)
        		{
					throw new StcException("QwarqStatus indicates error for qcCommandQueryLoginURI request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			jobID = StcIPCUtilities.dWordToInt( response, 12 );
        			// resumeJob is a separate sendCommand round trip, so another thread's command
        			// can run between the two; its status is not used, though a negative one
        			// throws.
        			resumeJob(jobID);
        		}
        	}
		}
   
		return jobID;
	}
	
	public int checkCloudAuthorization(String authHeader) throws StcException
	{
		// Sends authHeader cut to 65 bytes in a 73-byte request; on a non-negative status reads
		// the job id at offset 12, resumes that job and returns it, or -1 when the reply is
		// missing or inconsistent.
		int offset		= 0;
		int jobID		= -1;

		byte[] authHeaderByte	= authHeader.getBytes();
		
		byte[] message	= new byte[QWARQ_CMD_ID_CHECK_CLOUD_AUTHORIZATION_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_CHECK_CLOUD_AUTHORIZATION );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_CHECK_CLOUD_AUTHORIZATION_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;

        byte[] source = new byte[API_KEY_LENGTH];
        int savedOffset = offset;
        System.arraycopy( authHeaderByte, 0, source, 0, Math.min( source.length, authHeaderByte.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
		
		byte[] response	= sendCommand( message );
		if( response != null )
		{
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		int result  = StcIPCUtilities.dWordToInt( response, 8 );;
        		if (result < 0)
        		{
					throw new StcException("QwarqStatus indicates error for qcCommandCheckCloudAuthorization request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			jobID = StcIPCUtilities.dWordToInt( response, 12 );
        			resumeJob(jobID);
        		}
        	}
		}
   
		return jobID;
	}
	
	public int queryRegistrationStatus() throws StcException
	{
		// Header-only request; the job id at offset 12 of a successful reply is resumed and
		// returned, -1 without a consistent reply.
		int offset		= 0;
		int jobID		= -1;

		byte[] message	= new byte[QWARQ_CMD_ID_QUERY_REGISTRATION_STATUS_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_QUERY_REGISTRATION_STATUS );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_QUERY_REGISTRATION_STATUS_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;

		byte[] response	= sendCommand( message );
		if( response != null )
		{
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		int result  = StcIPCUtilities.dWordToInt( response, 8 );;
        		if (result < 0)
        		{
					throw new StcException("QwarqStatus indicates error for qcCommandQueryRegistrationStatus request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			jobID = StcIPCUtilities.dWordToInt( response, 12 );
        			resumeJob(jobID);
        		}
        	}
		}
   
		return jobID;
	}
	
	public int registerWithCloud(String callbackURI, String tags) throws StcException
	{
		// Sends the callback cut to 65 bytes, then the tag byte count and the tag bytes; a
		// successful reply's job id is resumed and returned.
		int offset		= 0;
		int jobID		= -1;	

		byte[] callbackByte	= callbackURI.getBytes();
		byte[] tagByte		= tags.getBytes();

		// Size is 77 plus the tag byte count, or 78 when tags is empty.
		byte[] message	= new byte[QWARQ_CMD_ID_REGISTER_WITH_CLOUD_LENGTH + (tagByte.length == 0?1:tagByte.length)];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_REGISTER_WITH_CLOUD );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_REGISTER_WITH_CLOUD_LENGTH + (tagByte.length == 0?1:tagByte.length) );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;

        byte[] source = new byte[API_KEY_LENGTH];
        int savedOffset = offset;
        System.arraycopy( callbackByte, 0, source, 0, Math.min( source.length, callbackByte.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
        
        // Here the length sent is the byte count of tags, unlike the char counts used by
        // queryLoginURI and setHttpProxy.
        byte[] tagLengthByte	= StcIPCUtilities.intToDWord( tagByte.length );
        System.arraycopy( tagLengthByte, 0, message, offset, tagLengthByte.length );
		offset	+= tagLengthByte.length;

		System.arraycopy( tagByte, 0, message, offset, tagByte.length );
		offset	+= tagByte.length;
		
		byte[] response	= sendCommand( message );
		if( response != null )
		{
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		int result  = StcIPCUtilities.dWordToInt( response, 8 );;
        		if (result < 0)
        		{
					throw new StcException("QwarqStatus indicates error for qcCommandRegisterWithCloud request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			jobID = StcIPCUtilities.dWordToInt( response, 12 );
        			resumeJob(jobID);
        		}
        	}
		}
   
		return jobID;
	}
	
	public int registerWithCloudAsync(String callbackURI, String tags) throws StcException
	{
		// Same layout and reply handling as registerWithCloud, sent under the asynchronous command
		// id.
		int offset		= 0;
		int jobID		= -1;	

		byte[] callbackByte	= callbackURI.getBytes();
		byte[] tagByte		= tags.getBytes();

		byte[] message	= new byte[QWARQ_CMD_ID_REGISTER_WITH_CLOUD_LENGTH + (tagByte.length == 0?1:tagByte.length)];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_REGISTER_WITH_CLOUD_ASYNC );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_REGISTER_WITH_CLOUD_LENGTH + (tagByte.length == 0?1:tagByte.length) );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;

        byte[] source = new byte[API_KEY_LENGTH];
        int savedOffset = offset;
        System.arraycopy( callbackByte, 0, source, 0, Math.min( source.length, callbackByte.length ) );
        offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length);
        
        byte[] tagLengthByte	= StcIPCUtilities.intToDWord( tagByte.length );
        System.arraycopy( tagLengthByte, 0, message, offset, tagLengthByte.length );
		offset	+= tagLengthByte.length;

		System.arraycopy( tagByte, 0, message, offset, tagByte.length );
		offset	+= tagByte.length;
		
		byte[] response	= sendCommand( message );
		if( response != null )
		{
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		int result  = StcIPCUtilities.dWordToInt( response, 8 );;
        		if (result < 0)
        		{
					throw new StcException("QwarqStatus indicates error for qcCommandRegisterWithCloudAsync request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			jobID = StcIPCUtilities.dWordToInt( response, 12 );
        			resumeJob(jobID);
        		}
        	}
		}
   
		return jobID;
	}
	
	public int setHttpProxy(String proxy) throws StcException
	{
		// Sends the proxy string with its count in front; an empty string reserves one zero byte,
		// giving 13 bytes. The job id from a successful reply is resumed and returned, -1
		// otherwise.
		int offset		= 0;
		int jobID		= -1;

		byte[] proxyStringByte	= proxy.getBytes();
		
		byte[] message	= new byte[QWARQ_CMD_ID_SET_HTTP_PROXY_LENGTH + (proxyStringByte.length == 0?1:proxyStringByte.length)];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_SET_HTTP_PROXY );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_SET_HTTP_PROXY_LENGTH + (proxyStringByte.length == 0?1:proxyStringByte.length) );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;

        // As in queryLoginURI, the count is proxy.length() in chars while the bytes copied are the
        // encoded form.
        byte[] proxyLengthByte	= StcIPCUtilities.intToDWord( proxy.length() );
        System.arraycopy( proxyLengthByte, 0, message, offset, proxyLengthByte.length );
		offset	+= proxyLengthByte.length;

		System.arraycopy( proxyStringByte, 0, message, offset, proxyStringByte.length );
		offset	+= proxyStringByte.length;

		byte[] response	= sendCommand( message );
		if( response != null )
		{
        	int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		int result  = StcIPCUtilities.dWordToInt( response, 8 );;
        		if (result < 0)
        		{
					throw new StcException("QwarqStatus indicates error for qcCommandSetHttpProxy request in ControlSocket" + StcIPCUtilities.parseStatus(result),result);
        		}
        		else
        		{
        			jobID = StcIPCUtilities.dWordToInt( response, 12 );
        			resumeJob( jobID );
        		}
        	}
		}
   
		return jobID;
	}
	
	private int resumeJob( int jobID ) throws StcException
	{
		// Asks the platform to resume jobID and returns its status, -1 without a consistent reply;
		// a negative status throws. The cloud methods above call it right after they obtain a job
		// id.
		int offset = 0;
		int status = -1;

		byte[] message = new byte[ QWARQ_CMD_ID_RESUME_JOB_LENGTH ];

		byte[] command = StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_RESUME_CLOUD_JOB );
		System.arraycopy( command, 0, message, offset, command.length );
		offset += command.length;
		
		byte[] length = StcIPCUtilities.intToDWord( QWARQ_CMD_ID_RESUME_JOB_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset += length.length;
		
		byte[] jobIDByte = StcIPCUtilities.intToDWord( jobID );
		System.arraycopy(jobIDByte, 0, message, offset, jobIDByte.length );
		offset += jobIDByte.length;
		
        byte[] response	= sendCommand( message );
        if( response != null )
        {
			int responseLength = StcIPCUtilities.dWordToInt( response, 4 );
			if (response.length == responseLength)
			{
				status = StcIPCUtilities.dWordToInt( response, 8 );
				if (status < 0)
        		{
					throw new StcException("QwarqStatus indicates error for resumeJob request in ControlSocket" + StcIPCUtilities.parseStatus(status),status);
        		}
			}
        }        
		return status;
	}
	
	
	/* Begin Discovery Node Handling:*/
	
	private int convertSubscriptionLastError(int nError){
		// Shifts the platform's error value down by 18; e.g. 20 becomes 2 and 5 becomes -13.
		return nError - 18;
	}
	
	public int createDiscoveryNode(String nodeId, String sJidServer, String sFriendlyName, int maxPeers) throws StcException
	{
		// Returns the value at offset 8 of a 16-byte reply. A positive value always throws: 1 maps
		// to -3, and any other positive value maps the DWORD at offset 12 through
		// convertSubscriptionLastError. A normal return is zero or negative, and -1 also covers a
		// missing or malformed reply.
		int offset	= 0;
		int nSeqId	= -1;
		byte[] nodeIdByte		= nodeId.getBytes();
		byte[] sFriendlyNameByte= sFriendlyName.getBytes();
		byte[] sJidServerByte	= sJidServer.getBytes();
		
		byte[] message	= new byte[QWARQ_CMD_ID_CREATE_DISCOVERY_NODE_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_CREATE_DISCOVERY_NODE );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_CREATE_DISCOVERY_NODE_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
		// nodeId is cut to 55 bytes and zero-padded.
		byte[] source = new byte[DISCOVERY_NODE_ID_LENGTH];
		int savedOffset = offset;
		System.arraycopy( nodeIdByte, 0, source, 0, Math.min( source.length, nodeIdByte.length ) );
		offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length );
        
        // Checked after the id is copied but before anything is sent: 1 to 249 chars pass, while
        // an empty name or one of 250 chars throws StcException -18; the byte form must also fit
        // in 1001 bytes.
        if( sFriendlyNameByte.length > DISCOVERY_NODE_NAME_BUFFER_LENGTH || (sFriendlyName == null || 0 >= sFriendlyName.length() || DISCOVERY_NODE_NAME_LENGTH <= sFriendlyName.length() ))
        {
        	throw new StcException(	"Node Name is longer than the supported length of " + DISCOVERY_NODE_NAME_LENGTH + " characters or empty.", -18 );
        }
        
        source = new byte[DISCOVERY_NODE_NAME_BUFFER_LENGTH];
		savedOffset = offset;
		System.arraycopy( sFriendlyNameByte, 0, source, 0, Math.min( source.length, sFriendlyNameByte.length ) );
		offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length );
        
        source = new byte[DISCOVERY_NODE_NAMESPACE_LENGTH];
		savedOffset = offset;
		System.arraycopy( sJidServerByte, 0, source, 0, Math.min( source.length, sJidServerByte.length ) );
		offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length );
		
		// maxPeers fills the last DWORD of the 1132-byte request.
		byte[ ] option	 = StcIPCUtilities.intToDWord( maxPeers );
	    System.arraycopy(option, 0, message, offset, option.length );
	    offset += option.length;
		
		byte[] response	= sendCommand( message );
		// Only a 16-byte reply whose length DWORD agrees is decoded; anything else returns -1.
		if( response != null && QWARQ_RSP_ID_CREATE_DISCOVERY_NODE_LENGTH == response.length )
		{
			int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
            	nSeqId	= StcIPCUtilities.dWordToInt( response, 8 );
           
            	if( 0 < nSeqId )
				{
			        int nErrorCode = 0;
			        // Status 1 has its own code, -3, and no error DWORD is read.
			        if( 1 == nSeqId )
			        {
			        	nErrorCode = -3;
			            StcLog.error("StcControlSocket", "createDiscoveryNode", "Error creating discovery node - status:" + nSeqId + "  no XMPP connection");
			        }
			        else
			        {
			            // Other positive statuses convert the error at offset 12; e.g. an error of
			            // 25 gives code 7.
			            int nError = StcIPCUtilities.dWordToInt( response, 12 );
				        nErrorCode = convertSubscriptionLastError(nError);
				        StcLog.error("StcControlSocket", "createDiscoveryNode", "Error creating discovery node - status:" + nSeqId + " error:" + nError + "  errorCode:" + nErrorCode );
			        }
			        	
	        		throw new StcException("QwarqStatus indicates error for CreateDiscoveryNode request in ControlSocket" + StcIPCUtilities.parseStatus(nErrorCode),nErrorCode);
				}
        	}
		}
		return nSeqId;
	}
	
	public int deleteDiscoveryNode(String nodeId) throws StcException
	{
		// Deletes a node with a 63-byte request; a positive value at offset 8 throws after the
		// same mapping createDiscoveryNode uses.
		int offset	= 0;
		int nSeqId	= -1;
		byte[] nodeIdByte		= nodeId.getBytes();
		
		byte[] message	= new byte[QWARQ_CMD_ID_DELETE_DISCOVERY_NODE_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_DELETE_DISCOVERY_NODE );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_DELETE_DISCOVERY_NODE_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
	
		System.arraycopy( nodeIdByte, 0, message, offset, nodeIdByte.length );
		offset	+= nodeIdByte.length;
		
		byte[] response	= sendCommand( message );
		if( response != null && QWARQ_RSP_ID_DELETE_DISCOVERY_NODE_LENGTH == response.length )
		{
			int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
	        if( response.length == responseLength )
	    	{
	        	nSeqId	= StcIPCUtilities.dWordToInt( response, 8 );
	        	if( 0 < nSeqId )
				{
			        int nErrorCode = 0;
			        if( 1 == nSeqId )
			        {
			        	nErrorCode = -3;
			            StcLog.error("StcControlSocket", "deleteDiscoveryNode", "Error deleting discovery node - status:" + nSeqId + "  no XMPP connection");
			        }
			        else
			        {
			            int nError = StcIPCUtilities.dWordToInt( response, 12 );
				        nErrorCode = convertSubscriptionLastError(nError);
				        StcLog.error("StcControlSocket", "deleteDiscoveryNode", "Error deleting discovery node - status:" + nSeqId + " error:" + nError + "  errorCode:" + nErrorCode );
			        }
			        	
	        		throw new StcException("QwarqStatus indicates error for DeleteDiscoveryNode request in ControlSocket" + StcIPCUtilities.parseStatus(nErrorCode),nErrorCode);
				}
	    	}
		}
		return nSeqId;
	}

	public int joinDiscoveryNode(String nodeId, String sJidServer, String sFriendlyName, int maxPeers) throws StcException
	{
		// Joins a node with the same request layout, name rules and reply handling as
		// createDiscoveryNode, under the join command id.
		int offset	= 0;
		int nSeqId	= -1;
		byte[] nodeIdByte		= nodeId.getBytes();
		byte[] sFriendlyNameByte= sFriendlyName.getBytes();
		byte[] sJidServerByte	= sJidServer.getBytes();
		
		byte[] message	= new byte[QWARQ_CMD_ID_JOIN_DISCOVERY_NODE_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_JOIN_DISCOVERY_NODE );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_JOIN_DISCOVERY_NODE_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
		byte[] source = new byte[DISCOVERY_NODE_ID_LENGTH];
		int savedOffset = offset;
		System.arraycopy( nodeIdByte, 0, source, 0, Math.min( source.length, nodeIdByte.length ) );
		offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length );
        
        if( sFriendlyNameByte.length > DISCOVERY_NODE_NAME_BUFFER_LENGTH || (sFriendlyName == null || 0 >= sFriendlyName.length() || DISCOVERY_NODE_NAME_LENGTH <= sFriendlyName.length() ))
        {
        	throw new StcException(	"Node Name is longer than the supported length of " + DISCOVERY_NODE_NAME_LENGTH + " characters or empty.", -18 );
        }
        
        source = new byte[DISCOVERY_NODE_NAME_BUFFER_LENGTH];
		savedOffset = offset;
		System.arraycopy( sFriendlyNameByte, 0, source, 0, Math.min( source.length, sFriendlyNameByte.length ) );
		offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length );
        
        source = new byte[DISCOVERY_NODE_NAMESPACE_LENGTH];
		savedOffset = offset;
		System.arraycopy( sJidServerByte, 0, source, 0, Math.min( source.length, sJidServerByte.length ) );
		offset	+= source.length;
        System.arraycopy( source, 0, message, savedOffset, source.length );
		
		byte[ ] option	 = StcIPCUtilities.intToDWord( maxPeers );
	    System.arraycopy(option, 0, message, offset, option.length );
	    offset += option.length;
		
		byte[] response	= sendCommand( message );
		if( response != null && QWARQ_RSP_ID_JOIN_DISCOVERY_NODE_LENGTH == response.length )
		{
			int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
        		nSeqId	= StcIPCUtilities.dWordToInt( response, 8 );
        		if( 0 < nSeqId )
				{
			        int nErrorCode = 0;
			        if( 1 == nSeqId )
			        {
			        	nErrorCode = -3;
			            StcLog.error("StcControlSocket", "joinDiscoveryNode", "Error joining discovery node - status:" + nSeqId + "  no XMPP connection");
			        }
			        else
			        {
			            int nError = StcIPCUtilities.dWordToInt( response, 12 );
				        nErrorCode = convertSubscriptionLastError(nError);
				        StcLog.error("StcControlSocket", "joinDiscoveryNode", "Error joining discovery node - status:" + nSeqId + " error:" + nError + "  errorCode:" + nErrorCode );
			        }
			        	
	        		throw new StcException("QwarqStatus indicates error for JoinDiscoveryNode request in ControlSocket" + StcIPCUtilities.parseStatus(nErrorCode),nErrorCode);
				}
        	}
		}
		return nSeqId;
	}

	public int leaveDiscoveryNode(int maxPeers, String nodeId) throws StcException
	{
		// Leaves a node with a 67-byte request; a positive value at offset 8 throws after mapping,
		// 1 to -3 and others through convertSubscriptionLastError.
		int offset	= 0;
		int nSeqId	= -1;
		byte[] nodeIdByte		= nodeId.getBytes();
		
		byte[] message	= new byte[QWARQ_CMD_ID_LEAVE_DISCOVERY_NODE_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_LEAVE_DISCOVERY_NODE );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_LEAVE_DISCOVERY_NODE_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
		byte[] option	 = StcIPCUtilities.intToDWord( maxPeers );
	    System.arraycopy(option, 0, message, offset, option.length );
	    offset += option.length;
	
		// The id bytes follow the maxPeers DWORD at offset 12.
		System.arraycopy( nodeIdByte, 0, message, offset, nodeIdByte.length );
		offset	+= nodeIdByte.length;
		
		byte[] response	= sendCommand( message );
		if( response != null && QWARQ_RSP_ID_LEAVE_DISCOVERY_NODE_LENGTH == response.length )
    	{
			int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
            	nSeqId	= StcIPCUtilities.dWordToInt( response, 8 );
	        	if( 0 < nSeqId )
				{
			        int nErrorCode = 0;
			        if( 1 == nSeqId )
			        {
			        	nErrorCode = -3;
			            StcLog.error("StcControlSocket", "leaveDiscoveryNode", "Error leaving discovery node - status:" + nSeqId + "  no XMPP connection");
			        }
			        else
			        {
			            int nError = StcIPCUtilities.dWordToInt( response, 12 );
				        nErrorCode = convertSubscriptionLastError(nError);
				        StcLog.error("StcControlSocket", "leaveDiscoveryNode", "Error leaving discovery node - status:" + nSeqId + " error:" + nError + "  errorCode:" + nErrorCode );
			        }
			        	
	        		throw new StcException("QwarqStatus indicates error for LeaveDiscoveryNode request in ControlSocket" + StcIPCUtilities.parseStatus(nErrorCode),nErrorCode);
				}
        	}
		}
		return nSeqId;
	}

	public int queryDiscoveryNodeServiceStatus() throws StcException
	{
		// Returns the service status at offset 12 of a 16-byte self-consistent reply whose status
		// at offset 8 is non-negative; -1 when no such reply arrives.
		int offset	= 0;
		int nSeqId	= -1;
		
		byte[] message	= new byte[QWARQ_CMD_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS_LENGTH];

		byte[] command	= StcIPCUtilities.intToDWord( QWARQ_COMMAND_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS );
		System.arraycopy( command, 0, message, offset, command.length );
		offset	+= command.length;
		
		byte[] length	= StcIPCUtilities.intToDWord( QWARQ_CMD_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS_LENGTH );
		System.arraycopy( length, 0, message, offset, length.length );
		offset	+= length.length;
		
		byte[] response	= sendCommand( message );
		if( response != null && QWARQ_RSP_ID_QUERY_DISCOVERY_NODE_SERVICE_STATUS_LENGTH == response.length )
    	{
			int responseLength	= StcIPCUtilities.dWordToInt( response, 4 );
            if( response.length == responseLength )
        	{
            	int qwarqStatus	= StcIPCUtilities.dWordToInt( response, 8 );
	        	if( qwarqStatus < 0 )
	        		throw new StcException("QwarqStatus indicates error for LeaveDiscoveryNode request in ControlSocket" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
            	return StcIPCUtilities.dWordToInt( response, 12 );
        	}
		}
		return nSeqId;
	}
	
	/* End Discovery Node Handling */

	//////////////////////////////////////////////
    //
    //   QC GADGET
    //
    //////////////////////////////////////////////
    public List<StcGadget> qcCommandQueryInstalledApps() throws StcException
    {
        // Returns the installed entries. Unlike most queries here, a missing or short reply, a
        // length mismatch or a negative status throws StcException; records vary in length, so
        // each createApp call returns where the next one starts.
        List<StcGadget> appList = new java.util.ArrayList<StcGadget>();        
        
        int offset = 0;
        byte[] message = new byte[QUERY_INSTALLED_APPS_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_INSTALLED_APPS);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(QUERY_INSTALLED_APPS_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;

        byte[] response = sendCommand(message);
        if (null != response && response.length >= 16)
        {
            int returnLength = StcIPCUtilities.dWordToInt(response, 4);
            int resultValue = StcIPCUtilities.dWordToInt(response, 8);
            int appCount = StcIPCUtilities.dWordToInt(response, 12);

            // Both a consistent length and a non-negative result are needed; either failure throws
            // with resultValue as the code.
            if (response.length == returnLength && resultValue >= 0)
            {
                int bufferOffset = 16;
                // The loop stops early when createApp returns -1 for a record that does not fit,
                // so the list can hold fewer than appCount entries.
                for (int i = 0; i < appCount && bufferOffset >= 0; i++)
                    bufferOffset = createApp(response, bufferOffset, appList);
                return appList;
            }
            else
                throw new StcException("Error in reply:" + StcIPCUtilities.parseStatus(resultValue),resultValue);
        }
        else
            throw new StcException("Error getting reply from platform in qcCommandQueryInstalledApps()",0);
    }

	/**
	 * Parses one record at offset, appends it to appList and returns the offset just past it, or
	 * -1 when offset is negative or the record would run past the reply. Fixed part: 16 + 41 + 241
	 * + 241 + 241 + 4 + 4 + 4 = 792 bytes, then the icon bytes.
	 */
	private int createApp(byte[] response, int offset, List<StcGadget> appList)
	{

		int processOffset = 0;
		int appRecordLength = jUuid + QWARQ_MAX_APP_NAME_LENGTH + QWARQ_MAX_APP_DESCRIPTION_LENGTH + QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH
				+ QWARQ_MAX_INVITE_INTENT_LENGTH + jInt + jInt + jInt;
		if (offset < 0 || response.length - offset < appRecordLength)
			return -1;

		UUID id = StcIPCUtilities.littleEndianToUuid(response, offset);
		offset += 16;

		// processOffset stays 0, so offset alone locates each field.
		String appTitle = new String(response, offset + processOffset, QWARQ_MAX_APP_NAME_LENGTH);
		appTitle = appTitle.trim();
		offset += QWARQ_MAX_APP_NAME_LENGTH;

		String description = new String(response, offset + processOffset, QWARQ_MAX_APP_DESCRIPTION_LENGTH);
		description = description.trim();
		offset += QWARQ_MAX_APP_DESCRIPTION_LENGTH;

		String intent = new String(response, offset + processOffset, QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH);
		intent = intent.trim();
		offset += QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH;

		String inviteIntent = new String(response, offset + processOffset, QWARQ_MAX_INVITE_INTENT_LENGTH);
		inviteIntent = inviteIntent.trim();
		offset += QWARQ_MAX_INVITE_INTENT_LENGTH;

		int flags = StcIPCUtilities.dWordToInt(response, offset);
		offset += 4;

		// Throw away value
		int unusedLength = StcIPCUtilities.dWordToInt(response, offset);
		offset += 4;

		byte[] largeIconSize = new byte[4];
		System.arraycopy(response, offset, largeIconSize, 0, 4);
		offset += 4;
		// The third DWORD after the text fields is the icon byte count.
		int byteSize = StcIPCUtilities.dWordToInt(largeIconSize, 0);
		// The icon must fit in the bytes left; e.g. a record at 16 with a 1000-byte icon needs a
		// reply of at least 1808 bytes and returns 1808 for the next record.
		if (byteSize < 0 || byteSize > response.length - offset)
			return -1;
		Bitmap avatarImage = null;
		try
		{
			// If decoding fails because the bytes are not an image, or runs out of memory, the
			// icon is null and is still skipped.
			avatarImage = BitmapFactory.decodeByteArray(response, offset, byteSize);
		}
		catch(OutOfMemoryError ex)
		{
		    StcLog.error(TAG, TAG, "setAvatar", "Ran out of memory decoding application icon, setting to null.\n"+ex.toString());
		    avatarImage = null;
		}
		// The offset moves past the icon bytes even when they could not be decoded.
		offset += byteSize;
		// The UUID is stored in its string form; the last argument is false here.
		StcGadget app = new StcGadget(appTitle, id.toString(), description, intent, inviteIntent, flags, avatarImage, false);

		appList.add(app);

		return offset;
	}

    public void qcCommandSetDebug(int debugMode) throws StcException
    {
        // Sends the debug mode as a DWORD; a negative status in a 12-byte reply throws and other
        // replies are ignored.
        int offset = 0;
        byte[] message = new byte[SET_DEBUG_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_DEBUG);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_DEBUG_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;

        byte[] state = StcIPCUtilities.intToDWord(debugMode);
        System.arraycopy(state, 0, message, offset, state.length);
        offset += state.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int value = StcIPCUtilities.dWordToInt(response, 8);
                if (value < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetDebug request in ControlSocket" + StcIPCUtilities.parseStatus(value),value);
            }
        }
    }

    public void qcCommandSetBlocked(UUID userId, boolean blocked) throws StcException
    {
        // Sets or clears the blocked flag for userId: 16-byte UUID and one byte, 1 or 0. Reply
        // handling matches qcCommandSetDebug.
        int offset = 0;
        byte[] message = new byte[SET_BLOCKED_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_BLOCKED);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_BLOCKED_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;
        
        byte[] user = StcIPCUtilities.uuidToLittleEndian(userId.getMostSignificantBits(),userId.getLeastSignificantBits());
        System.arraycopy(user, 0, message, offset, user.length);
        offset += user.length;

        byte[] state = new byte[1];
        state[0] = (byte) (blocked ? 1 : 0);

        System.arraycopy(state, 0, message, offset, state.length);
        offset += state.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int value = StcIPCUtilities.dWordToInt(response, 8);
                if (value < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetBlocked request in ControlSocket" + StcIPCUtilities.parseStatus(value),value);
            }
        }
    }

    public void qcCommandSetKnown(UUID userId, boolean known) throws StcException
    {
        // Same layout as qcCommandSetBlocked under the known command id.
        int offset = 0;
        byte[] message = new byte[SET_KNOWN_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_KNOWN);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_KNOWN_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;
        
        byte[] user = StcIPCUtilities.uuidToLittleEndian(userId.getMostSignificantBits(),userId.getLeastSignificantBits());
        System.arraycopy(user, 0, message, offset, user.length);
        offset += user.length;

        byte[] state = new byte[1];
        state[0] = (byte) (known ? 1 : 0);

        System.arraycopy(state, 0, message, offset, state.length);
        offset += state.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int value = StcIPCUtilities.dWordToInt(response, 8);
                if (value < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetKnown request in ControlSocket" + StcIPCUtilities.parseStatus(value),value);
            }
        }
    }
    
    public void qcCommandSetFavorite(UUID userId, boolean favorite) throws StcException
    {
        // Same layout as qcCommandSetBlocked under the favorite command id.
        int offset = 0;
        byte[] message = new byte[SET_FAVORITE_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_FAVORITE);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_FAVORITE_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;
        
        byte[] user = StcIPCUtilities.uuidToLittleEndian(userId.getMostSignificantBits(),userId.getLeastSignificantBits());
        System.arraycopy(user, 0, message, offset, user.length);
        offset += user.length;

        byte[] state = new byte[1]; 
        state[0] = (byte) (favorite ? 1 : 0);

        System.arraycopy(state, 0, message, offset, state.length);
        offset += state.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int value = StcIPCUtilities.dWordToInt(response, 8);
                if (value < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetFavorite request in ControlSocket" + StcIPCUtilities.parseStatus(value),value);
            }
        }
    }

    public void qcCommandSetFavoriteBehavior(boolean sharedFavorites) throws StcException
    {
        // Sends one byte after the header, 1 for shared favorites and 0 otherwise.
        int offset = 0;
        byte[] message = new byte[SET_FAVORITE_BEHAVIOR_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_FAVORITE_BEHAVIOR);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_FAVORITE_BEHAVIOR_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;
        
        byte[] favoriteBehavior = new byte[1];
        favoriteBehavior[0] = (byte) (sharedFavorites ? 1 : 0);

        System.arraycopy(favoriteBehavior, 0, message, offset, favoriteBehavior.length);
        offset += favoriteBehavior.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int value = StcIPCUtilities.dWordToInt(response, 8);
                if (value < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetFavoriteBehavior request in ControlSocket" + StcIPCUtilities.parseStatus(value),value);
            }
        }
    }
    
    public void qcCommandSetAvailability(boolean available) throws StcException
    {
        // Sends one availability byte after the header, 1 or 0.
        int offset = 0;
        byte[] message = new byte[SET_AVAILABILITY_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_AVAILABLITY);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_AVAILABILITY_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;

        byte[] availableStatus = new byte[1];
        availableStatus[0] = (byte) (available ? 1 : 0);

        System.arraycopy(availableStatus, 0, message, offset, availableStatus.length);
        offset += availableStatus.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int value = StcIPCUtilities.dWordToInt(response, 8);
                if (value < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetAvailability request in ControlSocket" + StcIPCUtilities.parseStatus(value),value);
            }
        }
    }
    
    public boolean qcCommandQueryShowCustomAvatar() throws StcException
    {
        // Returns true only when a 13-byte reply with a non-negative status ends in the byte 1;
        // any other byte, reply size or a missing reply gives false.
        boolean showCustomAvatar = false;
        int offset = 0;
        byte[] message = new byte[QUERY_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_QUERY_SHOW_CUSTOM_AVATAR);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(QUERY_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH+1 == response.length) // Response length should be 1 greater than normal to include new bool value.
            {
                int qwarqStatus = StcIPCUtilities.dWordToInt(response, 8);
                if (qwarqStatus < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetShowCustomAvatar request in ControlSocket" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
                else
                    showCustomAvatar = (response[response.length - 1] == 1 );
            }
        }
        return showCustomAvatar;
    }
    
    public void qcCommandSetShowCustomAvatar(boolean showCustomAvatar) throws StcException
    {
        // Sends one byte, 1 to show the custom avatar and 0 not to; a negative status in a 12-byte
        // reply throws.
        int offset = 0;
        byte[] message = new byte[SET_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH];

        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_SET_SHOW_CUSTOM_AVATAR);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;
        byte[] length = StcIPCUtilities.intToDWord(SET_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;

        byte[] showCustomAvatarByte = new byte[1];
        showCustomAvatarByte[0] = (byte) (showCustomAvatar ? 1 : 0);

        System.arraycopy(showCustomAvatarByte, 0, message, offset, showCustomAvatarByte.length);
        offset += showCustomAvatarByte.length;

        byte[] response = sendCommand(message);
        if (null == response)
        {
        }
        else
        {
            if (RESPONSE_MESSAGE_LENGTH == response.length)
            {
                int qwarqStatus = StcIPCUtilities.dWordToInt(response, 8);
                if (qwarqStatus < 0)
                    throw new StcException("QwarqStatus indicates error for qcCommandSetShowCustomAvatar request in ControlSocket" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
            }
        }
    }

    
    public void dumpSessions() throws StcException
	{
		// Writes a header-only dump request under the lock and reads no reply; the lock keeps this
		// write from landing inside another thread's request and reply. A write failure releases
		// the lock and throws.
		writeLock.writeLock().lock();
		int offset = 0;
		byte[] message = new byte[QUERY_HEADER_LENGTH];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_DUMP_SESSIONS);
		System.arraycopy(command, 0, message, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		System.arraycopy(length, 0, message, offset, length.length);
		offset += length.length;

		try
		{
			out.write(message);
		}
		catch (IOException e)
		{
			writeLock.writeLock().unlock();
			throw new StcException("Failed to write QueryUsers message to platform in ControlSocket", e, 0);
		}
		
		writeLock.writeLock().unlock();
	}

    public int SendSignalData(String fullJid, byte[] data) throws StcException {
        // Sends fullJid and data in a fixed 65672-byte request and returns the value at offset 8
        // of a 12-byte self-consistent reply, or -1 otherwise; a negative value throws.
        int seqId = -1;
        int offset = 0;
        byte[] message = new byte[QWARQ_CMD_SEND_OOB_SIGNAL_LENGTH];
        // Populate the values for the header
        byte[] command = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SEND_OOB_SIGNAL);
        System.arraycopy(command, 0, message, offset, command.length);
        offset += command.length;

        byte[] length = StcIPCUtilities.intToDWord(QWARQ_CMD_SEND_OOB_SIGNAL_LENGTH);
        System.arraycopy(length, 0, message, offset, length.length);
        offset += length.length;

        byte[] jidBytes = fullJid.getBytes();
        // A jid of up to 128 bytes stays in its field; the data always starts at byte 136 and is
        // zero-padded to 65536 bytes, and longer data makes System.arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(jidBytes, 0, message, offset, jidBytes.length);
        offset += OOB_SIGNAL_SENDER_FULLJID;

        System.arraycopy(data, 0, message, offset, data.length);
        // offset moves by full field widths, ending at the end of the message.
        offset += OOB_SIGNAL_LENGTH;

        byte[] response = sendCommand(message);
        if (null == response || QWARQ_COMMAND_ID_SEND_OOB_SIGNAL_RESPONSE_LENGTH != response.length) {
        } else {
            int returnLength = StcIPCUtilities.dWordToInt(response, 4);
            if (response.length == returnLength) {
                seqId = StcIPCUtilities.dWordToInt(response, 8);

                if (seqId < 0)
                    throw new StcException("QwarqStatus indicates error for LeaveDiscoveryNode request in ControlSocket" + StcIPCUtilities.parseStatus(seqId),seqId);
            }
        }
        return seqId;
    }


	}
