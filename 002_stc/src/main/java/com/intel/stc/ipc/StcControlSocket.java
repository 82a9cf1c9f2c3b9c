/*
 * Client side of a request/reply control channel to a local platform service. Each public method
 * packs a fixed-layout binary packet: a 4-byte command id, a 4-byte total length that counts those
 * 8 header bytes, then the fields. It sends the packet through sendCommand and decodes the reply.
 * The constructor opens the GenericSocket, takes its streams and registers the application GUID
 * before any other command is sent. sendCommand holds a write lock across the write and the full
 * reply read, so threads cannot interleave requests or take each other's replies. The cloud
 * authorization commands report their outcome to listeners kept in a synchronized list, not by
 * return value.
 */
package com.intel.stc.ipc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApp;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcCloudData;
import com.intel.stc.utility.StcCloudEnumValueConverter;
import com.intel.stc.utility.StcCloudStatusCode;
import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcExpirationTimes;
import com.intel.stc.utility.StcUser;
import com.intel.stc.utility.StcLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each instance owns one GenericSocket for its lifetime. It is created in the constructor and
 * closed by disconnect(), and nothing here creates it again.
 */
public class StcControlSocket {
	// registered cmd message IDs
	public static final int QWARQ_COMMAND_ID_REGISTER_APPLICATION 			= 0x3E9;
	public static final int QWARQ_COMMAND_ID_INVITE 						= 0x3EA;
	public static final int QWARQ_COMMAND_ID_INVITE_RESPONSE 				= 0x3EB;
	public static final int QWARQ_COMMAND_ID_QUERY_USERS 					= 0x3EC;
	public static final int QWARQ_COMMAND_ID_QUERY_USER_AVATAR 				= 0x3ED;
	public static final int QWARQ_COMMAND_ID_UNREGISTER_APPLICATION 		= 0x3EE;
	public static final int QWARQ_COMMAND_ID_QUERY_LOCAL_USER 				= 0x3EF;
	public static final int QWARQ_COMMAND_ID_QUERY_PLATFORM_STATE 			= 0x3F0;
	public static final int QWARQ_COMMAND_ID_SET_OOB_INVITATION_CXT			= 0x3F1;
	public static final int QWARQ_COMMAND_ID_REMOVE_OOB_INVITATION_CXT		= 0x3F2;

	// cloud interface and related cmd message IDs
	public static final int STC_COMMAND_ID_START_AUTHORIZATION 				= 0x41B;
	/**
	 * Each cloud request id is paired with a response id one higher. The cloud methods compare the
	 * first word of the reply with that response id to decide whether the outcome is carried in
	 * this reply.
	 */
	public static final int STC_COMMAND_ID_START_AUTHORIZATION_RESPONSE 	= 0x41C;
	public static final int STC_COMMAND_ID_COMPLETE_AUTHORIZATION 			= 0x41D;
	public static final int STC_COMMAND_ID_COMPLETE_AUTHORIZATION_RESPONSE = 0x41E;
	public static final int STC_COMMAND_ID_GET_LOGIN_PAGE_URL 				= 0x41F;
	public static final int STC_COMMAND_ID_GET_LOGIN_PAGE_URL_RESPONSE 		= 0x420;
	public static final int STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION 		= 0x421;
	public static final int STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION_RESPONSE	= 0x422;
	public static final int STC_COMMAND_ID_GET_USER_INTEL_PROFILE 			= 0x423;
	public static final int STC_COMMAND_ID_GET_USER_INTEL_PROFILE_RESPONSE 	= 0x424;	
	public static final int STC_COMMAND_ID_QUERY_EXPIRATION_TIME 			= 0x427;
	public static final int STC_COMMAND_ID_QUERY_EXPIRATION_TIME_RESPONSE 	= 0x428;

	// cmd data size
	public static final int STC_CMD_START_AUTHORIZATION_LENGTH							= 157;
	/**
	 * These are total packet sizes, 8-byte header included. The cloud builders allocate exactly
	 * these sizes and write fields at running offsets, so a change here must still match the field
	 * widths taken from StcConstants.
	 */
	public static final int STC_CMD_START_AUTHORIZATION_RESPONSE_LENGTH				= 16;
	public static final int STC_CMD_COMPLETE_AUTHORIZATION_LENGTH						= 287;
	public static final int STC_CMD_COMPLETE_AUTHORIZATION_RESPONSE_LENGTH				= 52;
	public static final int STC_CMD_GET_LOGIN_PAGE_URL_LENGTH							= 89;
	public static final int STC_CMD_GET_LOGIN_PAGE_URL_RESPONSE_LENGTH					= 272;
	public static final int STC_CMD_CLOUD_REGISTER_APPLICATION_LENGTH					= 414;
	public static final int STC_CMD_CLOUD_REGISTER_APPLICATION_RESPONSE_LENGTH			= 16;
	public static final int STC_CMD_GET_USER_INTEL_PROFILE_LENGTH 						= 44;
	public static final int STC_CMD_QUERY_EXPIRATION_TIME_LENGTH 						= 8;
	public static final int STC_CMD_QUERY_EXPIRATION_TIME_RESPONSE_LENGTH 				= 11;
	public static final int STC_CMD_GET_USER_INTEL_PROFILE_RESPONSE_LENGTH 				= 752;

	public static final int QWARQ_COMMAND_ID_DUMP_SESSIONS  				= 1999;	// cmd for dbg purpose
	public static final int QWARQ_COMMAND_ID_SET_USER_NAME 					= 4002; // QC specific messages
	public static final int QWARQ_COMMAND_ID_SET_AVATAR 					= 4003;
	public static final int QWARQ_COMMAND_ID_SET_DEBUG 						= 4004;
	public static final int QWARQ_COMMAND_ID_QUERY_APPLICATIONS 				= 4005;
	public static final int QWARQ_COMMAND_ID_INSTALL_APP 						= 4006;
	public static final int QWARQ_COMMAND_ID_SET_STATUS_TEXT 				= 4007;
	public static final int QWARQ_COMMAND_ID_SET_BLOCKED 					= 4008;
	public static final int QWARQ_COMMAND_ID_SET_AVAILABLITY 				= 4009;
	public static final int QWARQ_COMMAND_ID_SET_KNOWN 						= 4010;
	public static final int QWARQ_COMMAND_ID_REMOVE_APP 						= 4011;
	public static final int QWARQ_COMMAND_ID_QUERY_INSTALLED_APPS 			= 4012;
	public static final int QWARQ_COMMAND_ID_SET_FAVORITE 					= 4013;
	public static final int QWARQ_COMMAND_ID_SET_FAVORITE_BEHAVIOR 			= 4014;
	public static final int STC_COMMAND_ID_SET_SHOW_CUSTOM_AVATAR   		= 4015;
	public static final int STC_COMMAND_ID_QUERY_SHOW_CUSTOM_AVATAR 		= 4016;

	/**
	 * Reply codes that sendReply writes into the invite response packet. Only ACCEPT and REJECT
	 * are sent from this class.
	 */
	public static final int QWARQ_INVITE_RESPONSE_ACCEPT = 0;
	public static final int QWARQ_INVITE_RESPONSE_REJECT = -1;
	public static final int QWARQ_INVITE_RESPONSE_ERROR = -2;

	/**
	 * Width of the fixed hash field, used both in user records and in the avatar query packet.
	 */
	public static final int QWARQ_SHA256_LENGTH = 65;
	public static final int QWARQ_MAX_APP_NAME_LENGTH = 41;					// 40 characters plus a terminating null
	public static final int QWARQ_MAX_INVITE_INTENT_LENGTH = 241;
	public static final int QWARQ_MAX_APP_DESCRIPTION_LENGTH = 241;
	public static final int QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH = 241;

	/**
	 * Every packet in both directions starts with a 4-byte command id and a 4-byte total length,
	 * so reply fields are read from offset 8 onward.
	 */
	public static final int QUERY_HEADER_LENGTH = 8;

	public static final int REGISTER_APPLICATION_MESSAGE_LENGTH = 44;
	public static final int REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+4; // 4 + status

	/**
	 * 24 bytes: the 8-byte header plus the 16-byte application GUID.
	 */
	public static final int QUERY_USERS_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+16;	// 24
	public static final int QUERY_USERS_RECORD_LENGTH = 160;
	public static final int QUERY_USER_AVATAR_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+QWARQ_SHA256_LENGTH;	// 73
	/**
	 * Layout is the header, a 2-byte app index, a 16-byte session UUID, a 2-byte invitation type
	 * and a 9-byte nonce slot. connectToUser copies MAX_NONCE_LENGTH bytes into that last slot, so
	 * that constant must not exceed 9.
	 */
	public static final int CONNECT_TO_USER_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+2+16+2+9;					// 37
	public static final int UNREGISTER_APPLICATION_MESSAGE_LENGTH = QUERY_HEADER_LENGTH;			// 8
	public static final int INVITE_RESPONSE_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+4+4;				// 8 byte header + 2 * int32_t = 16 bytes
	public static final int QUERY_PLATFORM_STATE_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+2;				// 10
	public static final int QUERY_INSTALLED_APPS_MESSAGE_LENGTH = QUERY_HEADER_LENGTH;			// 8
	public static final int OOB_PENDING_INVITATION_DATA_LENGTH = QUERY_HEADER_LENGTH+16+9;				// 8 byte header + UUID (16 bytes )+NONCE(9 bytes)

	/**
	 * Byte widths of a 32-bit int, a 64-bit long and a UUID in the wire format.
	 */
	public static final short jInt = 4;	// 4 bytes
	public static final short jLong = 8;	// 8 bytes
	public static final short jUuid = 16;	// 16 bytes

	/**
	 * Size of a plain status reply: the header plus one status word. Callers that compare against
	 * it check the status only when the reply has exactly this length. Any other reply, or no
	 * reply at all, returns without error.
	 */
	public static final int RESPONSE_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+4; // QWARQ_STATUS

	private static final String TAG = "STCSDK";

	// smallest possible size of a user record and of an application record in a platform reply
	private static final int USER_RECORD_MIN_LENGTH = 16 + QWARQ_SHA256_LENGTH + StcConstants.STC_MAX_USER_NAME_BYTE_LENGTH
			+ StcConstants.STC_MAX_USER_STATUS_BYTE_LENGTH + 4 + 16 + StcConstants.STC_MAX_SECURITY_CODE_LENGTH + 1;
	/**
	 * Fixed part of an application record: 16 + 41 + 241 + 241 + 241 + 4 + 4 + 4 = 792 bytes,
	 * followed by a variable-length icon. createApp rejects any record start with fewer bytes
	 * left.
	 */
	private static final int APP_RECORD_MIN_LENGTH = 16 + QWARQ_MAX_APP_NAME_LENGTH + QWARQ_MAX_APP_DESCRIPTION_LENGTH
			+ QWARQ_MAX_INVITE_INTENT_LENGTH + QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH + 4 + 4 + 4;

	/* QC specific messages */
	public static final int REGISTER_QC_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+4;
	/* UI settings */
	public static final int SET_USER_NAME_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+QWARQ_MAX_APP_NAME_LENGTH+88;
	/**
	 * 249 bytes: the header plus a 241-byte zero-padded text field.
	 */
	public static final int SET_STATUS_TEXT_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+QWARQ_MAX_APP_DESCRIPTION_LENGTH;
	public static final int SET_AVATAR_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+4;
	public static final int SET_DEBUG_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+4;
	/**
	 * 25 bytes: the header, a 16-byte UUID and a 1-byte flag (1 for true, 0 for false). The known
	 * and favorite packets share this layout.
	 */
	public static final int SET_BLOCKED_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+16+1;
	public static final int SET_KNOWN_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+16+1;
	public static final int SET_FAVORITE_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+16+1;
	public static final int SET_FAVORITE_BEHAVIOR_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+1;
	public static final int SET_AVAILABILITY_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+1;
	public static final int SET_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+1;
	public static final int QUERY_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH = QUERY_HEADER_LENGTH;

	/* app management */
	public static final int APP_INSTALL_QC_MESSAGE_LENGTH = 888;
	public static final int APP_REMOVEAPP_QC_MESSAGE_LENGTH = QUERY_HEADER_LENGTH+16;

	// agent log
	public static final int STC_COMMAND_ID_WRITE_AGENT_LOG = 4024;
	public static final int QWARQ_MAX_APP_GUID_LENGTH = 36 + 1; // GUID String format + null terminator
	public static final int QWARQ_MAX_LOG_DATE_LENGTH = 36 + 1;
	public static final int QWARQ_MAX_LOG_LEVEL_LENGTH = 32 +1;
	public static final int QWARQ_MAX_LOG_DATA_LENGTH = 240 +1;
	/**
	 * The fixed fields sum to 376 bytes: 8 + 37 + (4 + 33) + (4 + 241) + 37 + 4 + 4 + 4.
	 * qcCommandWriteAgentLog appends dataLength payload bytes after them.
	 */
	public static final int WRITE_AGENT_LOG_MESSAGE_LENGTH = 8 + 37 //Agent Guid String 36 + null terminator
			+ 4 + 33 //Log Level - name and id
			+ 4 + 241 //Log Tags - Tag id and tag
			+ 37 //Log message field (36 + null terminator)
			+ 4 //Process ID
			+ 4 //System Thread ID
			+ 4; //Data Length
	/**
	 * Version word written into the registration packet directly after the header.
	 */
	public static final int QWARQ_CONTROL_VERSION = 0x00000001;
	/**
	 * Both streams below are taken from this socket once, in the constructor. Every command then
	 * writes to out and reads from in.
	 */
	private GenericSocket m_localSocket = null;
	private InputStream in;
	/**
	 * Only the write side of this lock is used, as an exclusive lock. It wraps each request and
	 * its reply in sendCommand, and the bare write in dumpSessions.
	 */
	private ReentrantReadWriteLock writeLock;
	// Cloud related variables
	private ArrayList<StcCloudData> cloudAuthorizationListenerList = new ArrayList<StcCloudData>();
	private OutputStream out;
	/**
	 * Handed to each cloud listener as the first argument of onCloudAuthorizationRequired.
	 */
	private StcLib lib;

	/**
	 * The steps must run in this order. The socket must be created before its streams are fetched,
	 * and registration comes last because it is the first command sent on the channel. An
	 * StcException from registration propagates out, so no half-registered instance is returned.
	 */
	public StcControlSocket(StcLib inLib,UUID applicationGuid, GenericSocket socket) throws StcException {
		lib = inLib;
		writeLock = new ReentrantReadWriteLock();
		m_localSocket = socket;
		m_localSocket.create();
		in = m_localSocket.getIn();
		out = m_localSocket.getOut();

		registerApplication(applicationGuid);
	}
	// Read blocking until all data is available, or until the end of the stream is reached.
	private int read(byte[] data, int offset) {
		// Returns the final offset, which equals data.length once the array is filled, so callers
		// compare the result with the array length; -1 means end of stream or an IOException.
		// Example: data.length 12 with offset 8 reads the last 4 bytes and returns 12. If offset
		// already equals data.length, the single read asks for 0 bytes, which an InputStream
		// answers with 0, and data.length is returned.
		int bytesRead = -1;
		int bytesRemainingToRead = data.length - offset;

		try {
			do {
				// A stream read may return fewer bytes than asked for, so the loop keeps reading
				// until the remaining count reaches zero.
				bytesRead = in.read(data, offset, bytesRemainingToRead);

				if (bytesRead == -1) {
					Log.e(TAG,"EOF in StcControlSocket::sendCommand");
					return -1;
				} else {
					bytesRemainingToRead -= bytesRead;
					offset += bytesRead;
				}
			} while (bytesRemainingToRead > 0);
		} catch (IOException e) {
			return -1;
		}

		return offset;
	}

	/**
	 * Sends one packet and returns the whole reply, header included. It returns null when the
	 * reply is cut short or its length word is invalid. An IOException raised by the write becomes
	 * StcException; a read failure becomes null, because read returns -1. Reading stops at the
	 * length the reply declares, so the next command starts on a fresh reply.
	 */
	private byte[] sendCommand(byte[] message) throws StcException {
		byte[] returnMessage = null;

		// The lock is held from the write until the whole reply is read, so two threads cannot
		// send interleaved requests or consume each other's replies. Each early return and the
		// exception path below release it first.
		writeLock.writeLock().lock();
		try {
			out.write(message);

			byte[] buffer = new byte[QUERY_HEADER_LENGTH];
			// The exact 8-byte header is read first, because its length word sets the size of the
			// second read.
			int bytesRead = read(buffer, 0);

			// Read Command and length
			if (bytesRead == -1 || bytesRead != buffer.length) {
				writeLock.writeLock().unlock();
				return null;
			}

			// Bytes 4 to 7 of the reply hold its total length, the 8 header bytes included. For
			// example, a value of 12 means 4 more bytes follow.
			int length = StcIPCUtilities.dWordToInt(buffer, 4);

			if (length < 0) {
				writeLock.writeLock().unlock();
				return null;
			}

			// Allocate, copy header to output buffer.
			int stillToRead = length - buffer.length;
			// A declared length under 8 cannot even cover the header already read, so the reply is
			// dropped. A length of exactly 8 gives a header-only reply.
			if (stillToRead < 0) {
				writeLock.writeLock().unlock();
				return null;
			}

			returnMessage = new byte[length];
			// The header is copied to the front of the result so callers can parse every reply
			// with offsets counted from its start.
			System.arraycopy(buffer, 0, returnMessage, 0, buffer.length);
			bytesRead = read(returnMessage, buffer.length);

			// A reply that ends early is dropped whole; a partial reply is never returned.
			if (bytesRead == -1 || bytesRead != returnMessage.length) {
				writeLock.writeLock().unlock();
				return null;
			}
		} catch (IOException e) {
			writeLock.writeLock().unlock();
			throw new StcException("Failed to write message to platform in ControlSocket",e,0);
		}
		writeLock.writeLock().unlock();
		return returnMessage;
	}

	/**
	 * Builds the 44-byte registration packet: the header, the version word and the GUID in
	 * little-endian form. That is 4 + 4 + 4 + 16 = 28 bytes written, and the rest stays zero. Only
	 * a 12-byte reply is inspected, and a negative status in it throws. A missing reply, or one of
	 * another size, is accepted without error.
	 */
	private void registerApplication(UUID applicationGuid)
			throws StcException {
		int position = 0;
		byte[] message = new byte[(REGISTER_APPLICATION_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities
				.intToDWord(QWARQ_COMMAND_ID_REGISTER_APPLICATION);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(REGISTER_APPLICATION_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(QWARQ_CONTROL_VERSION);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(applicationGuid
				.getMostSignificantBits(), applicationGuid
				.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"Error Status in AppRegister response in ControlSocket: "
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Returns an empty list when the platform gives no reply. It returns null when a reply arrives
	 * but its length word disagrees with its size, or it is too short to hold the count. Otherwise
	 * it returns the users parsed before the first malformed record. The status word at offset 8
	 * is never examined.
	 */
	public List<StcUser> queryUsers(UUID applicationGuid) throws StcException {
		if (applicationGuid == null) {
			throw new StcException("Null sessionUuid was passed in.", 0);
		}
		int position = 0;
		byte[] message = new byte[QUERY_USERS_MESSAGE_LENGTH];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_USERS);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(QUERY_USERS_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(applicationGuid
				.getMostSignificantBits(), applicationGuid
				.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		ArrayList<StcUser> userList = null;
		if (rawMessage != null) {
			// Reply layout: 8-byte header, 4-byte status, 4-byte user count at offset 12, then the
			// user records from offset 16.
			int totalLength = StcIPCUtilities.dWordToInt(rawMessage, 4);
			// skip the status field
			position = QUERY_HEADER_LENGTH + 4;

			// Both conditions must hold: the declared length equals the bytes received, and there
			// is room for the status and the count, which is 16 bytes.
			if (rawMessage.length == totalLength && totalLength >= position + 4) {
				int numberUsers = StcIPCUtilities.dWordToInt(rawMessage, position);
				position += 4;
				userList = new ArrayList<StcUser>();

				// The upper bound keeps every record slot at least USER_RECORD_MIN_LENGTH bytes
				// long, so a bogus count cannot make createUser read past the reply. A count of
				// zero or less leaves the list empty.
				if (numberUsers > 0 && numberUsers <= (totalLength - position) / USER_RECORD_MIN_LENGTH) {
					for (int i = 0; i < numberUsers; i++) {
						// Records are taken to be of equal size, so the bytes after the count are
						// split evenly. With 1000 bytes and 4 users each slot is 250 bytes, and
						// user 2 starts at 16 + 500 = 516.
						int possibleRecordLength = (totalLength - position) / numberUsers;
						StcUser user = createUser(rawMessage, position + i*possibleRecordLength);
						// A malformed record ends the parse; users already added are still
						// returned.
						if (user == null) {
							break;
						}
						userList.add(user);
					}
				}
			}
		} else {
			userList = new ArrayList<StcUser>();
		}
		return userList;
	}

	/**
	 * Returns new UUID(0, 0) unless the reply is exactly 24 bytes, the header plus one 16-byte
	 * UUID.
	 */
	public UUID queryLocalUser() throws StcException {
		UUID qwarqUuid = new UUID(0,0);
		int position = 0;
		byte[] message = new byte[QUERY_HEADER_LENGTH];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_LOCAL_USER);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == (QUERY_HEADER_LENGTH + 16)) {
				// position is still 8 from building the request, and that is where the UUID starts
				// in the reply.
				qwarqUuid = StcIPCUtilities.littleEndianToUuid(rawMessage,position);
			}
		}
		return qwarqUuid;
	}

	/**
	 * Returns the two bytes after the header of a 10-byte reply, passed through uninterpreted. It
	 * returns null for no reply or any other reply length.
	 */
	public byte[] queryPlatformState() throws StcException {
		byte[] platformState = null;
		int position = 0;
		byte[] message = new byte[QUERY_HEADER_LENGTH];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_PLATFORM_STATE);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == (QUERY_HEADER_LENGTH + 2)) {
				platformState = new byte[2];
				System.arraycopy(rawMessage, QUERY_HEADER_LENGTH, platformState, 0, 2);
			}
		}
		return platformState;
	}

	/**
	 * Decodes one user record at position. The layout is a 16-byte session UUID, the 65-byte hash,
	 * fixed-width name and status fields, 4-byte flags, a 16-byte user GUID, the security code, a
	 * 1-byte app count, then that many 16-byte app UUIDs. Returns null instead of throwing when
	 * the record cannot fit.
	 */
	private StcUser createUser(byte[] rawUser, int position) {
		if (position < 0 || rawUser.length - position < USER_RECORD_MIN_LENGTH) {
			return null;
		}
		UUID sessionUuid = StcIPCUtilities.littleEndianToUuid(rawUser, position);
		position += 16;
		// Fixed-width text is decoded with the platform default charset. The hash and the security
		// code keep their zero padding. Name and status are trimmed, and String.trim strips NUL
		// padding along with spaces, since both are at or below U+0020.
		String md5 = new String(rawUser, position, QWARQ_SHA256_LENGTH);
		position += QWARQ_SHA256_LENGTH;
		String userName = new String(rawUser, position, StcConstants.STC_MAX_USER_NAME_BYTE_LENGTH);
		userName = userName.trim();
		position += StcConstants.STC_MAX_USER_NAME_BYTE_LENGTH;
		String statusText = new String(rawUser, position, StcConstants.STC_MAX_USER_STATUS_BYTE_LENGTH);
		statusText = statusText.trim();
		position += StcConstants.STC_MAX_USER_STATUS_BYTE_LENGTH;

		int flags = StcIPCUtilities.dWordToInt(rawUser, position);
		position += 4;
		UUID userGuid = StcIPCUtilities.littleEndianToUuid(rawUser, position);
		position += 16;
		String secCode = new String(rawUser, position, StcConstants.STC_MAX_SECURITY_CODE_LENGTH);
		position += StcConstants.STC_MAX_SECURITY_CODE_LENGTH;
		// The count is read as a signed byte, so stored values above 127 arrive negative and are
		// rejected below. For example, 0x82 reads as -126.
		int numApps = rawUser[position];
		position += 1;
		// Rejects a count whose UUIDs would run past the end of the reply. With 40 bytes left, at
		// most 2 apps fit.
		if (numApps < 0 || numApps > (rawUser.length - position) / 16) {
			return null;
		}
		UUID[] apps = new UUID[numApps];
		for (int i=0;i<numApps;i++){
			apps[i] = StcIPCUtilities.littleEndianToUuid(rawUser, position);
			position+=16;
		}

		StcUser newUser = new StcUser(userName, statusText,
				sessionUuid, md5, userGuid, flags, secCode, apps);
		Log.v(TAG, String.format("Created User: %s :0x%x sess=%s user=%s SC=%s", userName, flags, sessionUuid.toString(), userGuid.toString(), secCode));
		return newUser;
	}

	/**
	 * Sends an invitation to the given session. It returns the transaction id from the reply, or
	 * -1 when the reply is missing or not exactly 16 bytes, and a negative status throws. Without
	 * a bundle, the nonce slot carries a fixed default string under INVITATION_DEFAULT. With a
	 * bundle, its "nonce" entry is used and the type becomes INVITATION_NFC.
	 */
	public int connectToUser(UUID sessionUuid, short appIndex, Bundle startCnxBundle) throws StcException {
		int transactionId =-1;
		// sessionUuid must not be null, because it is dereferenced here before anything is sent.
		Log.v(TAG,"inviting user: "+sessionUuid.toString());
		byte[] message = new byte[(CONNECT_TO_USER_MESSAGE_LENGTH)];
		int position = 0;
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_INVITE);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(CONNECT_TO_USER_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.shortToWord(appIndex); // length 2
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.uuidToLittleEndian(sessionUuid
				.getMostSignificantBits(), sessionUuid
				.getLeastSignificantBits());                           //length 16
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		if(null==startCnxBundle )
		{
			Log.v(TAG, "Inside bundle is null");
			temp = StcIPCUtilities.shortToWord(StcConstants.INVITATION_DEFAULT);
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;

			Log.v(TAG, "added type");

			temp = new byte[StcConstants.MAX_NONCE_LENGTH];
			String NFC_PASSWORD ="abcd";
			// Each char is narrowed to its low 8 bits and the string is cut at MAX_NONCE_LENGTH
			// characters. Shorter strings are zero padded, so the field width never changes.
			for (int i = 0; i < temp.length; i++) {
				if (i < NFC_PASSWORD.length())
					temp[i] = (byte) NFC_PASSWORD.charAt(i);
				else
					temp[i] = 0;
			}
			System.arraycopy(temp,0,message,position,temp.length);
			position += temp.length;
			Log.v(TAG, "Normal inviation command formed");
		}
		else
		{
			Log.v(TAG, "Bundle is NOT null");
			temp = StcIPCUtilities.shortToWord(StcConstants.INVITATION_NFC);
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;
			Log.v(TAG,"added type in bundle");
			temp = new byte[StcConstants.MAX_NONCE_LENGTH];
			String NFC_PASSWORD ="wxyz";
			// Bundle.getString falls back to the default both when the key is missing and when it
			// maps to null.
			NFC_PASSWORD = startCnxBundle.getString("nonce", NFC_PASSWORD);

			for(int i = 0 ; i < temp.length ; i++)
			{
				if(i < (NFC_PASSWORD.length()))
					temp[i] = (byte)NFC_PASSWORD.charAt(i);
				else
					temp[i] = 0;
			}

			System.arraycopy(temp,0,message,position,temp.length);
			position += temp.length;
			Log.v(TAG, "NFC inviation command formed");

		}

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == INVITE_RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"Error Status in ConnectToUser response in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
				position += 4;
				// Reply layout: the header, the status at offset 8 and the transaction id at
				// offset 12.
				transactionId = StcIPCUtilities.dWordToInt(rawMessage,position);
			}
		}
		return transactionId;
	}

	/**
	 * Both answers go through sendReply and differ only in the reply code written into the packet.
	 */
	public void inviteResponseAccept(int transactionGuid) throws StcException {
		sendReply(transactionGuid,QWARQ_INVITE_RESPONSE_ACCEPT);
	}

	public void inviteResponseReject(int transactionGuid) throws StcException {
		sendReply(transactionGuid,QWARQ_INVITE_RESPONSE_REJECT);
	}

	/**
	 * Builds a 16-byte packet with the reply code at offset 8 and the transaction id at offset 12.
	 * A negative status in a 12-byte reply throws; any other reply is ignored.
	 */
	private void sendReply(int transactionGuid, int reply) throws StcException {
		int position = 0;
		byte[] message = new byte[(INVITE_RESPONSE_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_INVITE_RESPONSE);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(INVITE_RESPONSE_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(reply);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(transactionGuid);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"Error Status in sendReply response in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Requests the image stored under the given hash and returns its raw bytes. It returns null
	 * when there is no reply, the reply is under 16 bytes, its length word does not match its
	 * size, the status is anything but 0, or memory runs out.
	 */
	public byte[] queryUserAvatar(String md5)
			throws StcException {
		int position = 0;
		byte[] message = new byte[QUERY_USER_AVATAR_MESSAGE_LENGTH];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_USER_AVATAR);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(QUERY_USER_AVATAR_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = new byte[QWARQ_SHA256_LENGTH];
		for (int i=0;i<QWARQ_SHA256_LENGTH;i++) temp[i] = 0;
		// md5 must be at most 65 characters, or this loop indexes past temp and throws. Each char
		// keeps only its low 8 bits, and shorter strings stay zero padded.
		for (int i=0;i<md5.length();i++) { temp[i] = (byte)md5.charAt(i); }
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);
		byte[] userAvatar = null;
		// The 16-byte floor covers the header, status and data-length words, so the status read at
		// offset 8 and the subtraction below stay in range.
		if (rawMessage != null && rawMessage.length >= 16) {
			position = QUERY_HEADER_LENGTH;
			int totalLength = StcIPCUtilities.dWordToInt(rawMessage, 4);
			int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

			if (rawMessage.length == totalLength) {
				if (qwarqStatus == 0) {
					try {
						// header, status and data length precede the image data
						userAvatar = new byte[totalLength - 16];
						// A declared total of 1016 bytes gives a 1000-byte avatar taken from
						// offset 16 to the end. The data-length word at offset 12 is not
						// consulted.
						System.arraycopy(rawMessage, 16, userAvatar, 0, userAvatar.length);
					} catch (OutOfMemoryError oome) {
						StcLogger.error(TAG, "setAvatar", "Ran out of memory querying avatar, setting to null.\n" + oome.toString());
						userAvatar = null;
					}
				}
			}
		}

		return userAvatar;
	}

	/**
	 * Writes the 8-byte unregister header directly instead of through sendCommand, so no reply is
	 * read. A failed write is ignored, and the socket is disconnected in finally either way.
	 */
	public void disconnect() throws StcException {
		int position = 0;
		byte[] message = new byte[(UNREGISTER_APPLICATION_MESSAGE_LENGTH)];

		byte[] temp = StcIPCUtilities
				.intToDWord(QWARQ_COMMAND_ID_UNREGISTER_APPLICATION);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities
				.intToDWord(UNREGISTER_APPLICATION_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		try
		{
			out.write(message);
		}
		catch(IOException e1)
		{

		}
		finally
		{
			m_localSocket.disconnect();
		}
	}

	/* **************************************************************************************
	 * QC specific commands
	 * **************************************************************************************
	 */

	public void qcCommandSetDebug(int debug) throws StcException {
		// Sends the debug value as one 4-byte word after the header, 12 bytes in all.
		int position = 0;
		byte[] message = new byte[(SET_DEBUG_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_DEBUG);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_DEBUG_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(debug);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				// QWARQ_STATUS raw message element
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetDebug request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Writes the name's default-charset bytes into a 129-byte (41 + 88) zero-padded field after
	 * the header, 137 bytes in total.
	 */
	public void qcCommandSetUserName(String name) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_USER_NAME_MESSAGE_LENGTH)];

		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_USER_NAME);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_USER_NAME_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = new byte[QWARQ_MAX_APP_NAME_LENGTH+88];
		for (int i=0;i<temp.length;i++) temp[i] = 0;
		byte[] array = name.getBytes();
		int idx = 0;
		// A name over 129 bytes is refused with code -10 before anything is sent. A name of
		// exactly 129 bytes fills the field with no terminating zero.
		if ( array.length > temp.length)
		{
			throw new StcException("UserName is longer than the supported length.", -10);
		}
		for (byte b : array) {
			temp[idx++] = b;
		}
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				// QWARQ_STATUS raw message element
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandRegisterQC request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * The text goes into a 241-byte zero-padded field. There is no length check here, so the text
	 * must encode to at most 241 bytes, or the copy loop throws ArrayIndexOutOfBoundsException.
	 */
	public void qcCommandSetStatusText(String text) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_STATUS_TEXT_MESSAGE_LENGTH)];

		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_STATUS_TEXT);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_STATUS_TEXT_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = new byte[QWARQ_MAX_APP_DESCRIPTION_LENGTH];
		for (int i=0;i<temp.length;i++) temp[i] = 0;
		byte[] array = text.getBytes();
		int idx = 0;
		for (byte b : array) {
			temp[idx++] = b;
		}
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				// QWARQ_STATUS raw message element
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandRegisterQC request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * The packet size follows the image: 8 header bytes, a 4-byte compression word of 0, then the
	 * image. A 5000-byte image gives a 5012-byte packet whose length word is 5012. imageData must
	 * not be null.
	 */
	public void qcCommandSetAvatar(byte[] imageData) throws StcException {
		int position = 0;
		byte[] message = new byte[QUERY_HEADER_LENGTH+4+imageData.length];

		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_AVATAR);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH+4+imageData.length);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(0); // compression type = 0
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		System.arraycopy(imageData, 0, message, position, imageData.length);
		position += imageData.length;

		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				// QWARQ_STATUS raw message element
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandRegisterQC request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Every failure here throws. That covers no reply, a reply under 16 bytes, a length mismatch,
	 * a negative status and a malformed record. A count of zero or less returns an empty list.
	 */
	public List<StcApp> qcCommandQueryInstalledApps() throws StcException {
		List<StcApp> appList = new ArrayList<StcApp>();
		int position = 0;
		byte[] message = new byte[(QUERY_INSTALLED_APPS_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_QUERY_INSTALLED_APPS);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(QUERY_INSTALLED_APPS_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length < QUERY_HEADER_LENGTH + 8) {
				throw new StcException("Error getting reply from platform in qcCommandQueryInstalledApps()",0);
			}
			int totalLength = StcIPCUtilities.dWordToInt(rawMessage, 4);
			// position is 8 after the request was built, so the status is read at offset 8 and the
			// app count at 12. Records start at offset 16.
			int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);
			position += 4;
			int numApps = StcIPCUtilities.dWordToInt(rawMessage, position);
			position += 4;

			if ((rawMessage.length != totalLength) || (qwarqStatus < 0)) {
				throw new StcException("Error in reply:" + StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
			} else {
				for (int i=0;i<numApps;i++) {
					// createApp returns where the next record begins, so records are walked one
					// after another, and each icon length decides where the next record starts.
					position = createApp(rawMessage, position, appList);
					if (position < 0) {
						throw new StcException("Error in reply: malformed application record",0);
					}
				}
			}
		} else {
			throw new StcException("Error getting reply from platform in qcCommandQueryInstalledApps()",0);
		}
		return appList; 
	}

	/**
	 * Parses one variable-length application record, appends it to appList and returns the offset
	 * just past it. It returns -1 if the fixed 792 bytes or the declared icon do not fit. Example:
	 * a record at 16 with a 500-byte icon ends at 16 + 792 + 500 = 1308.
	 */
	private int createApp(byte[] rawApp, int position, List<StcApp> appList) {
		if (position < 0 || rawApp.length - position < APP_RECORD_MIN_LENGTH) {
			return -1;
		}
		UUID appGuid = StcIPCUtilities.littleEndianToUuid(rawApp, position);
		position += 16;
		// Text fields are decoded with the default charset and trimmed, which also strips their
		// NUL padding.
		String name = new String(rawApp, position, QWARQ_MAX_APP_NAME_LENGTH);
		name = name.trim();
		position += QWARQ_MAX_APP_NAME_LENGTH;
		String description = new String(rawApp, position, QWARQ_MAX_APP_DESCRIPTION_LENGTH);
		description = description.trim();
		position += QWARQ_MAX_APP_DESCRIPTION_LENGTH;
		String inviteIntent = new String(rawApp, position, QWARQ_MAX_INVITE_INTENT_LENGTH);
		inviteIntent = inviteIntent.trim();
		position += QWARQ_MAX_INVITE_INTENT_LENGTH;
		String launchActivity = new String(rawApp, position, QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH);
		launchActivity = launchActivity.trim();
		position += QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH;

		int numPlayers = StcIPCUtilities.dWordToInt(rawApp, position);
		position +=4;
		// skip the compression type
		position +=4;

		int iconLength = StcIPCUtilities.dWordToInt(rawApp, position);
		position +=4;
		// A negative or oversized icon length marks the record as malformed, instead of letting
		// decodeByteArray read outside the reply.
		if (iconLength < 0 || iconLength > rawApp.length - position) {
			return -1;
		}

		Bitmap icon = null;
		try {
			// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so an app may
			// carry a null icon. position advances by iconLength either way.
			icon = BitmapFactory.decodeByteArray(rawApp, position, iconLength);
		} catch (OutOfMemoryError oome) {
			StcLogger.error(TAG, "setAvatar", "Ran out of memory decoding application icon, setting to null.\n" + oome.toString());
			icon = null;
		}
		position+=iconLength;
		StcApp app = new StcApp(name, appGuid.toString(), description, inviteIntent, launchActivity, numPlayers, icon);
		appList.add(app);
		return position;
	}

	/**
	 * Null arguments raise RuntimeException, not StcException. The fixed fields take 800 bytes:
	 * the 8-byte header, the 16-byte GUID, 41 + 241 + 241 + 241 bytes of text and three 4-byte
	 * words. The icon is copied right after them, at offset 800.
	 */
	public void qcCommandInstallApp(String name, UUID guid, String description,
			String inviteIntent, String launchActivity, 
			int maxPlayers, byte[] icon) throws StcException {
		if ((name == null)          ||
				(guid == null)          ||
				(description == null)   ||
				(inviteIntent == null)  ||
				(launchActivity == null)||
				(icon == null))
		{
			throw new RuntimeException("Invalid input for installApp");
		} else {
			int position = 0;
			byte[] message = new byte[(APP_INSTALL_QC_MESSAGE_LENGTH + icon.length)];
			byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_INSTALL_APP);
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;
			temp = StcIPCUtilities.intToDWord((APP_INSTALL_QC_MESSAGE_LENGTH + icon.length));
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;

			temp = StcIPCUtilities.uuidToLittleEndian(guid.getMostSignificantBits(),guid.getLeastSignificantBits());
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;

			temp = name.getBytes();
			// A string longer than its field is cut at the field width, and one that fills the
			// field exactly leaves no terminating zero. Shorter strings are zero padded because
			// the buffer starts zeroed. offset always moves by the full width, so later fields
			// keep fixed positions.
			int smallerLength = Math.min(temp.length,QWARQ_MAX_APP_NAME_LENGTH);
			System.arraycopy(temp, 0, message, position, smallerLength);
			position += QWARQ_MAX_APP_NAME_LENGTH;

			temp = description.getBytes();
			smallerLength = Math.min(temp.length,QWARQ_MAX_APP_DESCRIPTION_LENGTH);
			System.arraycopy(temp, 0, message, position, smallerLength);
			position += QWARQ_MAX_APP_DESCRIPTION_LENGTH;

			Log.v(TAG,inviteIntent);
			temp = inviteIntent.getBytes();
			Log.v(TAG,""+new String(temp));
			smallerLength = Math.min(temp.length,QWARQ_MAX_INVITE_INTENT_LENGTH);
			System.arraycopy(temp, 0, message, position, smallerLength);
			position += QWARQ_MAX_INVITE_INTENT_LENGTH;

			temp = launchActivity.getBytes();
			smallerLength = Math.min(temp.length,QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH);
			System.arraycopy(temp, 0, message, position, smallerLength);
			position += QWARQ_MAX_LAUNCH_ACTIVITY_LENGTH;

			temp = StcIPCUtilities.intToDWord(maxPlayers);
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;

			// Compression type 0, as in qcCommandSetAvatar, followed by the icon length word and
			// the icon bytes.
			temp = StcIPCUtilities.intToDWord(0);
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;

			temp = StcIPCUtilities.intToDWord(icon.length);
			System.arraycopy(temp, 0, message, position, temp.length);
			position += temp.length;

			System.arraycopy(icon, 0, message, position, icon.length);
			position += icon.length;

			byte[] rawMessage = sendCommand(message);
			if (rawMessage != null && rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandAppInstalledQC request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * appGuid must not be null. Sends the 24-byte header-plus-GUID packet; a negative status in a
	 * 12-byte reply throws.
	 */
	public void qcCommandRemoveApp(UUID appGuid) throws StcException {
		int position = 0;
		byte[] message = new byte[(APP_REMOVEAPP_QC_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_REMOVE_APP);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(APP_REMOVEAPP_QC_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(appGuid.getMostSignificantBits(),appGuid.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandAppRemovedQC request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Sends the header, the little-endian UUID and one flag byte, 1 for true and 0 for false.
	 * appGuid must not be null, and a negative status in a 12-byte reply throws.
	 */
	public void qcCommandSetBlocked(UUID appGuid, boolean isBlocked) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_BLOCKED_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_BLOCKED);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_BLOCKED_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(appGuid.getMostSignificantBits(),appGuid.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = new byte[1];
		temp[0] = isBlocked ? (byte)1:0;
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetBlocked request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Same layout and reply handling as qcCommandSetBlocked, with only the command id changed.
	 */
	public void qcCommandSetKnown(UUID appGuid, boolean isKnown) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_KNOWN_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_KNOWN);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_KNOWN_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(appGuid.getMostSignificantBits(),appGuid.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = new byte[1];

		temp[0] = isKnown ? (byte)1:0;
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetKnown request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Same layout and reply handling as qcCommandSetBlocked, with only the command id changed.
	 */
	public void qcCommandSetFavorite(UUID appGuid, boolean isFavorite) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_FAVORITE_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_FAVORITE);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_FAVORITE_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(appGuid.getMostSignificantBits(),appGuid.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = new byte[1];

		temp[0] = isFavorite ? (byte)1:0;
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetFavorite request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * A global setting with no UUID: a 9-byte packet of the header plus one flag byte.
	 */
	public void qcCommandSetFavoriteBehavior(boolean isAutoAdd) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_FAVORITE_BEHAVIOR_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_FAVORITE_BEHAVIOR);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_FAVORITE_BEHAVIOR_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = new byte[1];
		temp[0] = isAutoAdd? (byte)1:0;
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetFavoriteBehavior request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * Same 9-byte header-plus-flag layout and status handling as qcCommandSetFavoriteBehavior.
	 */
	public void qcCommandSetAvailability(boolean isAvailable) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_AVAILABILITY_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_AVAILABLITY);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_AVAILABILITY_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = new byte[1];
		temp[0] = isAvailable ? (byte)1:0;
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetAvailability request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}

	/**
	 * The reply must be exactly 13 bytes: the header, the status word, then one flag byte. Any
	 * other size yields false without error.
	 */
	public boolean qcCommandQueryShowCustomAvatar() throws StcException {
		boolean showAvatar = false;
		int position = 0;
		byte[] message = new byte[(QUERY_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(STC_COMMAND_ID_QUERY_SHOW_CUSTOM_AVATAR);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(QUERY_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);
		if (rawMessage != null) {
			if (rawMessage.length == (RESPONSE_MESSAGE_LENGTH+1)) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetShowCustomAvatar request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
				// Only a flag byte of exactly 1 yields true; 0 and every other value yield false.
				showAvatar = (rawMessage[rawMessage.length-1] == 1);
			}
		}
		return showAvatar;
	}

	/**
	 * Counterpart of qcCommandQueryShowCustomAvatar. It sends 1 or 0 after the header and checks a
	 * 12-byte status reply.
	 */
	public void qcCommandSetShowCustomAvatar(boolean showCustomAvatar) throws StcException {
		int position = 0;
		byte[] message = new byte[(SET_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(STC_COMMAND_ID_SET_SHOW_CUSTOM_AVATAR);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		temp = StcIPCUtilities.intToDWord(SET_SHOW_CUSTOM_AVATAR_MESSAGE_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = new byte[1];
		temp[0] = showCustomAvatar ? (byte)1:0;
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage, position);

				if (qwarqStatus < 0) {
					throw new StcException(
							"QwarqStatus indicates error for qcCommandSetShowCustomAvatar request in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}
	}


	/*
	 * utilities
	 */
	public void dumpSessions() throws StcException {
		// Takes the same lock as sendCommand, so this bare write cannot land between another
		// command and its reply. No reply is read for this command.
		writeLock.writeLock().lock();
		int position = 0;
		byte[] nonMessagePacket = new byte[(QUERY_HEADER_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_DUMP_SESSIONS);

		System.arraycopy(temp, 0, nonMessagePacket, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(QUERY_HEADER_LENGTH);
		System.arraycopy(temp, 0, nonMessagePacket, position, temp.length);
		position += temp.length;
		try {
			out.write(nonMessagePacket);
		} catch (IOException e) {
			writeLock.writeLock().unlock();
			throw new StcException("Failed to write QueryUsers message to platform in ControlSocket",e,0);
		}
		writeLock.writeLock().unlock();
	}

	/**
	 * Stores a pending invitation context made of the application GUID and a nonce, in a 33-byte
	 * packet (8 + 16 + 9). applicationGuid must not be null, since it is logged first.
	 */
	public void setOOBPendingInvtationData(UUID applicationGuid,String nonce) throws StcException {
		Log.v(TAG,"savinng invitation context for App: "+applicationGuid.toString());

		int position = 0;
		byte[] message = new byte[(OOB_PENDING_INVITATION_DATA_LENGTH)];
		byte[] temp = StcIPCUtilities.intToDWord(QWARQ_COMMAND_ID_SET_OOB_INVITATION_CXT);

		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.intToDWord(OOB_PENDING_INVITATION_DATA_LENGTH);
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;
		temp = StcIPCUtilities.uuidToLittleEndian(applicationGuid.getMostSignificantBits(),applicationGuid.getLeastSignificantBits());
		System.arraycopy(temp, 0, message, position, temp.length);
		position += temp.length;

		// a null nonce is sent as zeros
		temp = new byte[StcConstants.MAX_NONCE_LENGTH];
		if(null!=nonce)
		{
			// Chars are narrowed to bytes and the nonce is cut at MAX_NONCE_LENGTH characters, as
			// connectToUser does.
			for(int i =0 ;i < temp.length ; i++)
			{
				if(i < nonce.length())
					temp[i] = (byte)nonce.charAt(i);
				else
					temp[i] = 0;
			}
		}
		System.arraycopy(temp,0,message,position,temp.length);
		position += temp.length;

		byte[] rawMessage = sendCommand(message);

		if (rawMessage != null) {
			if (rawMessage.length == RESPONSE_MESSAGE_LENGTH) {
				position = QUERY_HEADER_LENGTH;
				int qwarqStatus = StcIPCUtilities.dWordToInt(rawMessage,
						position);
				if (qwarqStatus < 0) {
					throw new StcException(
							"Error Status in setOOBPendingInvtationData response in ControlSocket"
									+ StcIPCUtilities.parseStatus(qwarqStatus),qwarqStatus);
				}
			}
		}

		Log.v(TAG,"finish setOOBPendingInvitationData()");
	}

	/**
	 * This API allows SDK clients to register an observer so they receive
	 * cloud authorization events.
	 *
	 * @param authListener
	 *            the listener that receives the cloud authorization events.
	 * @param applicationId
	 *            identifier of the application the listener belongs to.
	 */
	public void setCloudAuthorizationListener(StcCloudAuthorizationListener authListener, StcApplicationId applicationId) {
		// authListener must not be null, because getClass() is called on it before the list is
		// locked.
		Log.d(TAG, String.format("setCloudAuthorizationListener %s", authListener.getClass().toString()));

		// prevent the listener from being added twice
		synchronized (cloudAuthorizationListenerList) {
			// Matching is by reference, so a distinct listener object that is equal to a
			// registered one is still added. A repeat registration of the same object keeps the
			// first application id.
			for (StcCloudData cd : cloudAuthorizationListenerList) {
				if ( cd.getAuthorizationListener() == authListener )
					return;
			}

			StcCloudData newAuthData = new StcCloudData(authListener, applicationId);
			cloudAuthorizationListenerList.add(newAuthData);
		}
	}

	/**
	 * This API allows SDK clients to remove an observer so they will not receive
	 * cloud authorization events anymore.
	 *
	 * @param authListener
	 *            the listener to remove.
	 */
	public void removeCloudAuthorizationListener(StcCloudAuthorizationListener authListener) {
		Log.d(TAG, "StcEventSocket.removeCloudAuthorizationListener()");

		// The search runs from the end and removes only the first match.
		// setCloudAuthorizationListener keeps at most one entry per listener object, so one
		// removal clears it.
		synchronized (cloudAuthorizationListenerList) {
			// find the specific authListener
			for (int i = cloudAuthorizationListenerList.size() - 1; i >= 0; i--) {
				StcCloudData authData = cloudAuthorizationListenerList.get(i);
				if (authData.getAuthorizationListener() == authListener) {
					cloudAuthorizationListenerList.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Turns the two raw status words from a cloud reply into enum values through
	 * StcCloudEnumValueConverter, then delivers them to the listeners.
	 */
	private void fireCloudAuthorizationEvent(int reason, int statusCode) {
		Log.d(TAG, "fireCloudAuthorizationEvent()");

		// 1. Convert Input parameters to appropriate enum values
		StcCloudAuthorizationReason evtReason = StcCloudEnumValueConverter.int2Reason(reason);
		StcCloudStatusCode evtStatusCode = StcCloudEnumValueConverter.int2StatusCode(statusCode);

		// 2. Call the wrapper function with the enum values
		fireCloudAuthorizationEvent(evtReason, evtStatusCode);
	}

	private void fireCloudAuthorizationEvent(StcCloudAuthorizationReason evtReason, StcCloudStatusCode evtStatusCode) {

		Log.d(TAG, "fireCloudAuthorizationEvent()");

		// Callbacks run over a copy of the list, so a listener that adds or removes listeners
		// inside its callback does not disturb this iteration; the monitor is reentrant for the
		// same thread. Callbacks run on the thread that issued the cloud command, with the list
		// lock held, so other threads cannot change the listeners until every callback returns.
		synchronized (cloudAuthorizationListenerList) {

			// propagate the authorization event to all the listeners who have registered
			for (Iterator<StcCloudData> it = new ArrayList<StcCloudData>(cloudAuthorizationListenerList).iterator(); it.hasNext();) {
				StcCloudData authData = it.next();
				StcCloudAuthorizationListener aListener = authData.getAuthorizationListener();

				if (null != aListener) {
					// Each listener gets its own event object.
					StcCloudAuthorizationEvent event = new StcCloudAuthorizationEvent(evtReason, evtStatusCode);
					aListener.onCloudAuthorizationRequired(lib, event);
				}
			}
		}
	}

	/**
	 * Sends the start-authorization packet. When the reply carries the matching response id, it
	 * fires a listener event built from the words at offsets 8 and 12. Any other reply is only
	 * logged, and nothing is returned to the caller.
	 */
	public void startCloudAuthorization(String appTypeIdRecd, UUID apiId, String apiKey) throws StcException {

		Log.d(TAG, "startCloudAuthorization()");

		byte[] rawMessage = null;
		int offset = 0;

		// 1. Allocate/receive the command packet
		byte[] commandPacket = new byte[STC_CMD_START_AUTHORIZATION_LENGTH];

		// 2. Store the command ID
		byte[] byBuffer = StcIPCUtilities.intToDWord(STC_COMMAND_ID_START_AUTHORIZATION);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 3. Store the command length
		byBuffer = StcIPCUtilities.intToDWord(STC_CMD_START_AUTHORIZATION_LENGTH);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 4. Store the App Type Id

		byBuffer = appTypeIdRecd.getBytes();
		// The app type id is cut to STC_APP_TYPE_LENGTH bytes, and the API key below is cut the
		// same way to STC_API_KEY_LENGTH. offset always advances by the full field width, so later
		// fields keep fixed positions.
		int byteCount = (byBuffer.length <= StcConstants.STC_APP_TYPE_LENGTH)?(byBuffer.length):StcConstants.STC_APP_TYPE_LENGTH;
		System.arraycopy(byBuffer, 0, commandPacket, offset, byteCount);
		offset+=StcConstants.STC_APP_TYPE_LENGTH;

		// 5. Store the API Id
		byBuffer = StcIPCUtilities.intToDWord(5);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		byBuffer = StcIPCUtilities.uuidToLittleEndian(apiId.getMostSignificantBits(),apiId.getLeastSignificantBits());
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 6. Store the API Key
		byBuffer = apiKey.getBytes();
		byteCount = (byBuffer.length <= StcConstants.STC_API_KEY_LENGTH)?(byBuffer.length):StcConstants.STC_API_KEY_LENGTH;
		System.arraycopy(byBuffer, 0, commandPacket, offset, byteCount);
		offset+=StcConstants.STC_API_KEY_LENGTH;

		// 7. Send the command packet to platform

		rawMessage = sendCommand(commandPacket);

		// 8. Handle the response packet
		if (null != rawMessage) {
			// sendCommand guarantees at least the 8 header bytes, so the command id at offset 0 is
			// always present.
			int cmdResponseID = StcIPCUtilities.dWordToInt(rawMessage, 0);

			if (STC_COMMAND_ID_START_AUTHORIZATION_RESPONSE == cmdResponseID) {

				int pos = 8;
				int internalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				pos = 12;
				int extInternalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				// Fire a Cloud Authorization event. Either success or fail event
				fireCloudAuthorizationEvent(internalCode, extInternalCode);

				String msg = String.format("STC_COMMAND_ID_START_AUTHORIZATION_RESPONSE - status: %1$d", extInternalCode);
				Log.e(TAG, msg);
			} else {
				// Wait for the response...
				Log.i(TAG, String.format("Waiting for Start Cloud Authorization pending event! (%d)", cmdResponseID));
			}
		}
	}

	/**
	 * reason and appIdRecd must be non-null. codeUrl, responseRecd and appIdRecd.appTypeId may be
	 * null, and a null one leaves its field zeroed. Each string must encode to no more than its
	 * field width (STC_API_KEY_LENGTH, 65, 65, STC_APP_TYPE_LENGTH), because it is copied whole
	 * into a temporary of that size.
	 */
	public void completeCloudAuthorization(StcCloudAuthorizationReason reason, StcApplicationId appIdRecd, String codeUrl, String responseRecd) throws StcException {

		Log.d(TAG, "completeCloudAuthorization()");

		// 1. Verify input parameters
		if (null == reason || null == appIdRecd) {
			throw new StcException("Invalid parameters.", 0);
		}

		int offset = 0;
		// 2. Allocate/receive the command packet
		byte[] commandPacket = new byte[STC_CMD_COMPLETE_AUTHORIZATION_LENGTH];

		// 3. Store the command Id
		byte[] byBuffer = StcIPCUtilities.intToDWord( STC_COMMAND_ID_COMPLETE_AUTHORIZATION);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset += byBuffer.length;

		// 4. Store the command length
		byBuffer = StcIPCUtilities.intToDWord(STC_CMD_COMPLETE_AUTHORIZATION_LENGTH);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset += byBuffer.length;

		// 5. Store the Reason Code
		byBuffer = StcIPCUtilities.intToDWord(4);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset += byBuffer.length;

		// 6. Store the API Id
		byBuffer = StcIPCUtilities.uuidToLittleEndian(appIdRecd.apiId.getMostSignificantBits(),appIdRecd.apiId.getLeastSignificantBits());
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset += byBuffer.length;

		// 7. Store the API Key
		byte[] byBufferTmp = new byte[StcConstants.STC_API_KEY_LENGTH];
		// Staging through a zeroed array of the field width pads a short key with zeros before the
		// whole width is copied into the packet.
		byBuffer = appIdRecd.apiKey.getBytes();
		System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
		System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		offset += byBufferTmp.length;

		// 8. Store the Auth Code
		if (null != codeUrl) {
			byBufferTmp = new byte[65];
			byBuffer = codeUrl.getBytes();
			System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
			System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		}
		// offset advances even when codeUrl is null, so later fields keep their fixed positions.
		offset += 65;

		// 9. Store the Auth Response
		if (null != responseRecd) {
			byBufferTmp = new byte[65];
			byBuffer = responseRecd.getBytes();
			System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
			System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		}
		offset += 65;

		// 10. Store the App Type Id
		if (null != appIdRecd.appTypeId) {
			byBufferTmp = new byte[StcConstants.STC_APP_TYPE_LENGTH];
			byBuffer = appIdRecd.appTypeId.getBytes();
			System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
			System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		}
		offset += StcConstants.STC_APP_TYPE_LENGTH;


		// 11. Send the command to the platform
		byte[] rawMessage = sendCommand(commandPacket);

		// 12. Handle the response packet
		if (null != rawMessage) {
			int cmdResponseID = StcIPCUtilities.dWordToInt(rawMessage, 0);

			// On the matching response id, the words at offsets 8 and 12 become the event's reason
			// and status code. Any other id is only logged.
			if (STC_COMMAND_ID_COMPLETE_AUTHORIZATION_RESPONSE == cmdResponseID) {
				int pos = 8;
				int internalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);
				pos = 12;
				int extInternalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				// Fire a Cloud Authorization event. Either success or fail event
				fireCloudAuthorizationEvent(internalCode, extInternalCode);
				String msg = String.format("STC_CMD_COMPLETE_AUTHORIZATION_RESPONSE - status: %1$d", extInternalCode);
				Log.e(TAG, msg);
			} else {
				Log.i(TAG, "Waiting for Complete Cloud Authorization pending event!");
			}
		}
	}

	/**
	 * After the header, the layout is the 16-byte API id, the API key field, the service name
	 * field, a 65-byte app type field and a 4-byte role, 414 bytes in all. apiKey, serviceName,
	 * appTypeId and appRole must be non-null, and each string must fit its field.
	 */
	public void registerApplicationWithCloud(StcApplicationId appIdRecd) throws StcException {

		Log.d(TAG, "registerApplicationWithCloud()");

		int offset = 0;

		// 1. Allocate/receive the command packet
		byte[] commandPacket = new byte[STC_CMD_CLOUD_REGISTER_APPLICATION_LENGTH];

		// 2. Store the command ID
		byte[] byBuffer = StcIPCUtilities.intToDWord(STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 3. Store the command length
		byBuffer = StcIPCUtilities.intToDWord(STC_CMD_CLOUD_REGISTER_APPLICATION_LENGTH);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 4. Store the API Id
		byBuffer = StcIPCUtilities.uuidToLittleEndian(appIdRecd.apiId.getMostSignificantBits(),
				appIdRecd.apiId.getLeastSignificantBits());
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 5. Store the API Key

		byte[] byBufferTmp = new byte[StcConstants.STC_API_KEY_LENGTH];
		byBuffer = appIdRecd.apiKey.getBytes();
		System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
		System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		offset += byBufferTmp.length;

		// 6. Store the Service Name
		byBufferTmp = new byte[StcConstants.STC_SERVICE_NAME_LENGTH];
		byBuffer = appIdRecd.serviceName.getBytes();
		System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
		System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		offset += byBufferTmp.length;

		// 7. Store the App Type Id
		byBufferTmp = new byte[65];
		byBuffer = appIdRecd.appTypeId.getBytes();
		System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
		System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		offset += byBufferTmp.length;

		// 8. Store the Role
		int role = -1;
		// Role codes are CLIENT 0, SERVER 1 and BOTH 2. A value matching none of these cases is
		// sent as -1.
		switch (appIdRecd.appRole) {
		case CLIENT:
			role = 0;
			break;
		case SERVER:
			role = 1;
			break;
		case BOTH:
			role = 2;
			break;
		}
		byBuffer = StcIPCUtilities.intToDWord(role);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 9. Send the command packet to platform

		byte[] rawMessage = sendCommand(commandPacket);

		// 10. Handle the response packet
		if (null != rawMessage) {
			int cmdResponseID = StcIPCUtilities.dWordToInt(rawMessage, 0);

			int pos = 0;
			if (STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION_RESPONSE == cmdResponseID) {
				pos = 8;

				int internalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				pos = 12;
				int extInternalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				// Fire a Cloud Authorization event. Either success or fail event
				fireCloudAuthorizationEvent(internalCode, extInternalCode);

				String msg = String.format("STC_COMMAND_ID_CLOUD_REGISTER_APPLICATION_RESPONSE - status: %1$d", extInternalCode);
				Log.e(TAG, msg);
			} else {
				// Wait for the response...
				Log.i(TAG, "Waiting for Register Service Instance pending event!");
			}
		}
	}

	/**
	 * Sends the 89-byte login-page request: the header, the API id and the API key field. Callers
	 * see the outcome only through a listener event, fired when the reply has the matching
	 * response id.
	 */
	public void getLoginPageUrlFromCloud(StcApplicationId appIdRecd) throws StcException {

		Log.d(TAG, "getLoginPageUrlFromCloud()");

		int offset = 0;

		// 1. Allocate/receive the command packet
		byte[] commandPacket = new byte[STC_CMD_GET_LOGIN_PAGE_URL_LENGTH];

		// 2. Store the command ID
		byte[] byBuffer = StcIPCUtilities.intToDWord(STC_COMMAND_ID_GET_LOGIN_PAGE_URL);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 3. Store the command Length
		byBuffer = StcIPCUtilities.intToDWord(STC_CMD_GET_LOGIN_PAGE_URL_LENGTH);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 4. Store API Id

		byBuffer = StcIPCUtilities.uuidToLittleEndian(appIdRecd.apiId.getMostSignificantBits(),
				appIdRecd.apiId.getLeastSignificantBits());
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 5. Store API Key
		byte[] byBufferTmp = new byte[StcConstants.STC_API_KEY_LENGTH];
		byBuffer = appIdRecd.apiKey.getBytes();
		System.arraycopy(byBuffer, 0, byBufferTmp, 0, byBuffer.length);
		System.arraycopy(byBufferTmp, 0, commandPacket, offset, byBufferTmp.length);
		offset += byBufferTmp.length;

		// 6. Send the command to the platform
		byte[] rawMessage = sendCommand(commandPacket);

		// 7. Handle the response packet
		if (null != rawMessage) {
			int cmdResponseID = StcIPCUtilities.dWordToInt(rawMessage, 0);

			int pos = 0;
			if (STC_COMMAND_ID_GET_LOGIN_PAGE_URL_RESPONSE == cmdResponseID) {
				pos = 8;

				int internalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				pos = 12;
				int extInternalCode = StcIPCUtilities.dWordToInt(rawMessage, pos);

				// Fire a Cloud Authorization event. Either success or fail event
				fireCloudAuthorizationEvent(internalCode, extInternalCode);

				String msg = String.format("STC_COMMAND_ID_GET_LOGIN_PAGE_URL_RESPONSE - status: %1$d", extInternalCode);
				Log.e(TAG, msg);
			} else {
				// Wait for the response...
				Log.i(TAG, "Waiting for Login Page URL event!");
			}
		}
	}

	/**
	 * Returns its result directly and throws StcException on a missing or unparseable reply. The
	 * reply text holds three '#'-separated fields: user token expiry, session token expiry and a
	 * cloud-available flag. For example, "100#200#1" gives times 100 and 200 with the cloud
	 * available.
	 */
	public StcExpirationTimes getExpirationTimes() throws StcException {

		Log.d(TAG, "getExpirationTimes()");

		int offset = 0;

		// 1. Allocate/receive the command packet
		byte[] commandPacket = new byte[STC_CMD_QUERY_EXPIRATION_TIME_LENGTH];

		// 2. Store the command ID
		byte[] byBuffer = StcIPCUtilities.intToDWord(STC_COMMAND_ID_QUERY_EXPIRATION_TIME);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 3. Store the command Length
		byBuffer = StcIPCUtilities.intToDWord(STC_CMD_QUERY_EXPIRATION_TIME_LENGTH);
		System.arraycopy(byBuffer, 0, commandPacket, offset, byBuffer.length);
		offset+=byBuffer.length;

		// 4. Send the command to the platform
		byte[] rawMessage = sendCommand(commandPacket);

		StcExpirationTimes expirationTimes = null;

		// 5. Handle the response packet
		if (null != rawMessage) {
			Log.d(TAG, "getExpirationTimes(), reply is not null");
			
			int cmdResponseID = StcIPCUtilities.dWordToInt(rawMessage, 0);

			String expirationText = null;
			int u16ExpirationTimeToParseLength = 0;
			int pos = 0;

			if (STC_COMMAND_ID_QUERY_EXPIRATION_TIME_RESPONSE == cmdResponseID && rawMessage.length >= 10) {
				Log.d(TAG, "getExpirationTimes(), STC_COMMAND_ID_QUERY_EXPIRATION_TIME_RESPONSE matched");	
				
				pos = 8;
				// Bytes 8 and 9 hold the text length, and the text starts at offset 10. The length
				// must be positive and fit within the reply.
				u16ExpirationTimeToParseLength = StcIPCUtilities.wordToInt(rawMessage,pos);
				
				Log.d(TAG, "getExpirationTimes() expTimesToParseLength = " +
						u16ExpirationTimeToParseLength);				
				
				pos = 10;
				if( u16ExpirationTimeToParseLength >0 && u16ExpirationTimeToParseLength <= rawMessage.length - pos ) {
					byte[] textBytes = new byte[u16ExpirationTimeToParseLength];
					System.arraycopy(rawMessage, pos, textBytes, 0, textBytes.length);
					expirationText = new String(textBytes);
					// String.split drops trailing empty strings, so "100#200#1\n" gives one
					// element and loses its newline. Text of more than one line is kept whole.
					String[] lines = expirationText.split("\n");
					if(lines.length ==1) {
						expirationText = lines[0];
					}
				}
			}

			// A reply with the wrong id, a bad length or no text leaves expirationText null. That
			// gives zero tokens and the exception below.
			String[] tokens = (null != expirationText) ? expirationText.split("#") : new String[0];
			if(tokens.length == 3) {

				long userTokenExpTime, sessionTokenExpTime;
				int isCloudAvailable;
				try {
					userTokenExpTime = Long.parseLong(tokens[0]);
					sessionTokenExpTime = Long.parseLong(tokens[1]);
					isCloudAvailable = Integer.parseInt(tokens[2]);

				} catch(NumberFormatException nfe) {
					throw new StcException("Error getting message from platform.", 0);			
				}	

				// Only a flag of exactly 1 counts as available; 0 or any other integer means
				// unavailable.
				boolean bCloudAvailable = (1 == isCloudAvailable) ? true : false;
				expirationTimes = new StcExpirationTimes(userTokenExpTime, sessionTokenExpTime, bCloudAvailable);

			} else {
				throw new StcException("Error getting message from platform.", 0);			
			}
		} else {
			throw new StcException("Error getting message from platform.", 0);			
		}

		return expirationTimes;
	}

	/**
	 * Sends a log record of 376 fixed bytes plus dataLength payload bytes, so dataLength 100 gives
	 * a 476-byte packet. A null agentID throws RuntimeException, and logLevelName, tag and message
	 * must also be non-null. Text fields are cut to 37, 33, 241 and 37 bytes, and offset always
	 * moves by the full field width.
	 */
	public void qcCommandWriteAgentLog(String agentID, int logLevelID, String logLevelName, int tagID, String tag, String message, int processID, int threadID, int dataLength, byte []data)
				throws StcException
    {
        if(null == agentID)
        {
            throw new RuntimeException("Invalid input for StartAgent");
        }
        
		int offset = 0;
        int size = WRITE_AGENT_LOG_MESSAGE_LENGTH + dataLength;
		byte[] buff = new byte[size];

		// Populate the values for the header
		byte[] command = StcIPCUtilities.intToDWord(STC_COMMAND_ID_WRITE_AGENT_LOG);
		System.arraycopy(command, 0, buff, offset, command.length);
		offset += command.length;
		byte[] length = StcIPCUtilities.intToDWord(buff.length);
		System.arraycopy(length, 0, buff, offset, length.length);
		offset += length.length;
		
		byte[] value = agentID.getBytes();
		System.arraycopy(value, 0, buff, offset, Math.min(value.length, QWARQ_MAX_APP_GUID_LENGTH));
		offset += QWARQ_MAX_APP_GUID_LENGTH;
		
		length = StcIPCUtilities.intToDWord(logLevelID);
		System.arraycopy(length, 0, buff, offset, length.length);
		offset += length.length;
		
		value = logLevelName.getBytes();
		System.arraycopy(value, 0, buff, offset, Math.min(value.length, QWARQ_MAX_LOG_LEVEL_LENGTH));
		offset += QWARQ_MAX_LOG_LEVEL_LENGTH;
		
		length = StcIPCUtilities.intToDWord(tagID);
		System.arraycopy(length, 0, buff, offset, length.length);
		offset += length.length;
		
		value = tag.getBytes();
		System.arraycopy(value, 0, buff, offset, Math.min(value.length, QWARQ_MAX_LOG_DATA_LENGTH));
		offset += QWARQ_MAX_LOG_DATA_LENGTH;
		
		value = message.getBytes();
		System.arraycopy(value, 0, buff, offset, Math.min(value.length, QWARQ_MAX_LOG_DATE_LENGTH));
		offset += QWARQ_MAX_LOG_DATE_LENGTH;
		
		length = StcIPCUtilities.intToDWord(processID);
		System.arraycopy(length, 0, buff, offset, length.length);
		offset += length.length;
		
		length = StcIPCUtilities.intToDWord(threadID);
		System.arraycopy(length, 0, buff, offset, length.length);
		offset += length.length;
		
		length = StcIPCUtilities.intToDWord(dataLength);
		System.arraycopy(length, 0, buff, offset, length.length);
		offset += length.length;

		// When dataLength is positive, data.length bytes are copied, so data must not be longer
		// than dataLength, or the copy overruns buff.
		if(dataLength > 0)
		{
			System.arraycopy(data, 0, buff, offset, data.length);
			offset += data.length;
		}
		
        byte[] responseMessage = this.sendCommand(buff);
    	// A missing reply is accepted silently. Only a negative status in a 12-byte reply raises
    	// StcException.
    	if (null == responseMessage)
		{
		}
		else
		{
			if (RESPONSE_MESSAGE_LENGTH == responseMessage.length)
			{
				int responseStatus = StcIPCUtilities.dWordToInt(responseMessage, QUERY_HEADER_LENGTH);
				if (responseStatus < 0)
					throw new StcException("QwarqStatus indicates error for qcCommandSetDebug request in ControlSocket" + StcIPCUtilities.parseStatus(responseStatus),responseStatus);
			}
		}
    }
}
