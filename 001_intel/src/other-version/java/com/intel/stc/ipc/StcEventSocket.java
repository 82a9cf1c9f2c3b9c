/*
 * Connects to a local platform socket, registers the application with a fixed-size message that
 * carries its UUID, and checks the status in the reply before any event is read. A dedicated
 * thread then reads framed events: an 8-byte header with the event type and total size, followed
 * by a payload. Each event is decoded by type into an event object and handed to the listeners of
 * that kind. Each listener kind has its own list, guarded by synchronizing on the list itself, so
 * add and remove calls from other threads can run while events are dispatched. Read failures and
 * unhandled events are reported through the DataStreamCallBack's threadError.
 */
package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.CloudAuthorizationEvent;
import com.intel.stc.events.DiscoveryNodeUpdateEvent;
import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.RegistrationStatusEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.events.StcSessionUpdateEvent;
import com.intel.stc.events.StcUserUpdateEvent;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.events.UriResultEvent;
import com.intel.stc.interfaces.CloudEventListener;
import com.intel.stc.interfaces.DataStreamCallBack;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcDiscoveryNodeUpdateEventListener;
import com.intel.stc.interfaces.StcIncomingOOBSignalListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.interfaces.StcUserUpdateListener;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.UUID;

/**
 * Instances come only from createAndStartStcEventSocket, because the constructor is private. The
 * reader thread runs run(), while the public add, set and remove methods are called from other
 * threads.
 */
public class StcEventSocket implements Runnable {

    /**
     * The register command ID appears only in the outgoing registration message. The
     * QWARQ_EVENT_ID_ values are matched against the type field of each incoming header in run's
     * switch.
     */
    public static final int QWARQ_EVENT_COMMAND_ID_REGISTER_APPLICATION     = 0x000007D1;
    public static final int QWARQ_EVENT_ID_SESSION_LIST_CHANGE              = 0x00000BBA;
    public static final int QWARQ_EVENT_ID_INVITE_REQUEST                   = 0x00000BBB;
    public static final int QWARQ_EVENT_ID_INVITE_RESPONSE                  = 0x00000BBC;
    public static final int QWARQ_EVENT_ID_PLATFORM_CHANGED                 = 0x00000BBD;
    public static final int QWARQ_EVENT_ID_STREAM_SUSPENDED                 = 0x00000BBE;
    public static final int QWARQ_EVENT_ID_USER_LIST_CHANGE                 = 0x00000BBF;
    public static final int QWARQ_EVENT_ID_DISCOVERY_NODE_UPDATE            = 0x00000BC0;

    // Cloud events
    public static final int QWARQ_EVENT_ID_URI_UPDATE                       = 0x00000DDF;
    public static final int QWARQ_EVENT_ID_REGISTRATION_STATUS              = 0x00000DE0;
    public static final int QWARQ_EVENT_ID_CLOUD_AUTHORIZATION              = 0x00000DE1;
    public static final int QWARQ_EVENT_ID_RECEIVE_OOB_SIGNAL               = 0x00000DE2;
    
    // internal cloud event
    public static final int STC_EVENT_ID_CLOUD_AUTHORIZATION_EXIT_REQUIRED               = 0x00000BC2;
    /**
     * None of the STC_EVENT_ID_ values is a case in run's switch. A header carrying one of them
     * reaches the default branch, which logs it and reports thread error -1.
     */
    public static final int STC_EVENT_ID_USER_REGISTRATION_PROCEEDING                    = 0x00000BC3;
    public static final int STC_EVENT_ID_DEVICE_REGISTRATION_PROCEEDING                  = 0x00000BC4;
    public static final int STC_EVENT_ID_APPLICATION_REGISTRATION_COMPLETED					= 0x00000BC5;
    public static final int STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING			= 0x00000BC6;
    public static final int STC_EVENT_ID_AUTHORIZATION_COMPLETED							= 0x00000BC7;
    public static final int STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED						= 0x00000BC8;
    public static final int STC_EVENT_ID_USER_REAUTHENTICATION_REQUIRED						= 0x00000BC9;
    public static final int STC_EVENT_ID_USER_REGISTRATION_REQUIRED								   = 0x00000BCA;
    public static final int STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED								   = 0x00000BCB;
    public static final int STC_EVENT_ID_APPLICATION_REGISTRATION_REQUIRED									   = 0x00000BCC;
    public static final int STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED								   = 0x00000BCD;
    public static final int STC_EVENT_ID_GET_LOGIN_PAGE_URL						 = 0x00000BCE;
    public static final int STC_EVENT_ID_CLOUD_AUTHORIZATION					   = 0x00000BCF;
    public static final int STC_EVENT_ID_APPLICATION_REGISTRATION				   = 0x00000BD0;
    public static final int STC_EVENT_ID_INTERNET_CONNECTION_REQUIRED			   = 0x00000BD1;
    public static final int STC_EVENT_ID_APPLICATION_INSTANCE_REGISTERED		   = 0x00000BD2;

    public static final int STC_EVENT_ID_USER_AUTHORIZATION_PROCESS_EXISTS_LENGTH			   = 12;
    public static final int STC_EVENT_ID_USER_REGISTRATION_PROCEEDING_LENGTH						   = 12;
    public static final int STC_EVENT_ID_APPLICATION_REGISTRATION_PROCEEDING_LENGTH						   = 12;
    public static final int STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING_LENGTH						   = 12;
    public static final int STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED_LENGTH								   = 12;
    public static final int STC_EVENT_ID_AUTHORIZATION_COMPLETED_LENGTH									   = 12;
    public static final int STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED_LENGTH							   = 12;
    public static final int STC_EVENT_ID_USER_REAUTHENTICATION_REQUIRED_LENGTH	= 12;
    public static final int STC_EVENT_ID_USER_REGISTRATION_REQUIRED_LENGTH	= 12;
    public static final int STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED_LENGTH	= 12;

    
    // Fixed field sizes (in bytes) of the discovery node update and OOB signal payloads
    public static final int DISCOVERY_NODE_ID_LENGTH              = 55;
    /**
     * These sizes fix the discovery payload layout. Three 4-byte integers are followed by the id,
     * namespace and name fields, in that order.
     */
    public static final int DISCOVERY_NODE_NAME_LENGTH            = 250;
    public static final int DISCOVERY_NODE_NAMESPACE_LENGTH       = 64;
    public static final int OOB_SIGNAL_SENDER_FULLJID             = 128;
    /**
     * Because the signal field has a fixed size, an OOB payload must hold at least 4 + 128 + 65536
     * = 65668 bytes to pass fieldFits.
     */
    public static final int OOB_SIGNAL_LENGTH                     = 65536;
    
    /**
     * 44 is the total size of the registration message, and registerAppEvt also writes it into the
     * message's own length field.
     */
    public static final int REGISTER_APPLICATION_MESSAGE_LENGTH = 44;
    /**
     * The reply is read in full before parsing; its status integer sits at byte offset 8.
     */
    public static final int REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH = 12;
    public static final int QWARQ_EVENT_VERSION = 1;
    
    private int cloudEvtReason;

    /**
     * The socket is created in the constructor and torn down in disconnect. The in and out streams
     * come from it: registration uses them first, and after that only the reader thread reads from
     * in.
     */
    final GenericSocket m_localSocket;
    /**
     * lib is used to look up the local session and to write agent log entries. run checks it for
     * null before querying the session.
     */
    final StcLib lib;
    final InputStream in;
    final OutputStream out;
    final UUID uuid;
    /**
     * The callback answers dataStreamResponse for invite responses. It receives threadError(0)
     * when a stream read throws, and threadError(-1) for unhandled events, a rejected response, or
     * connection events with no listener.
     */
    final DataStreamCallBack callBack;
    /**
     * Each add method ignores a listener already present, compared by identity (==) rather than
     * equals, so a list never holds the same instance twice.
     */
    final ArrayList<StcConnectionListener> connectionListenerList = new ArrayList<StcConnectionListener>();
    final ArrayList<StcSessionUpdateListener> stcSessionListListenerList = new ArrayList<StcSessionUpdateListener>();
    final ArrayList<StcUserUpdateListener> stcUserListListenerList = new ArrayList<StcUserUpdateListener>();
    final ArrayList<CloudEventListener> cloudEventListenerList = new ArrayList<CloudEventListener>();
    final ArrayList<StcDiscoveryNodeUpdateEventListener> stcDiscoveryNodeUpdateEventListenerList = new ArrayList<StcDiscoveryNodeUpdateEventListener>();
    final ArrayList<StcLocalSessionUpdateListener> localSessionListenerList = new ArrayList<StcLocalSessionUpdateListener>();
    final ArrayList<PlatformListener> platformListenerList = new ArrayList<PlatformListener>();
    final ArrayList<StreamListener> streamListenerList = new ArrayList<StreamListener>();
    final ArrayList<StcIncomingOOBSignalListener> incomingOOBSignalListenerList = new ArrayList<StcIncomingOOBSignalListener>();
    
    private final String TAG = "STCSDK";
    
    private StcControlSocket controlS = null;
    
    /**
     * The constructor does the socket setup and the registration round trip on the caller's
     * thread, so a failure throws StcException before any thread exists. Only after that does the
     * reader thread named "SDK Event thread" start. Events that arrive before a listener is added
     * are delivered only to the listeners registered at that moment.
     */
    public static StcEventSocket createAndStartStcEventSocket(StcLib lib, UUID uuid, DataStreamCallBack callBack, GenericSocket s) throws StcException {
    	StcEventSocket socket = new StcEventSocket(lib, uuid, callBack, s);
    	Thread t = new Thread(socket, "SDK Event thread");
    	t.start();
        return socket;
    }
    
    /**
     * Order matters: the socket must be created before its streams are fetched, and both streams
     * must be set before registerAppEvt writes and reads.
     */
    private StcEventSocket(StcLib lib, UUID uuid, DataStreamCallBack callBack, GenericSocket s) throws StcException {
        this.lib = lib;
        this.callBack = callBack;
    	this.uuid = uuid;
    	m_localSocket = s;
    	    	    	
        m_localSocket.create();
        in = m_localSocket.getIn();
        out = m_localSocket.getOut();
        
        
        registerAppEvt();
   }
    
	/**
	 * Builds the registration message, writes it in one call, then blocks until the 12-byte reply
	 * has fully arrived. A write failure, a read failure, end of stream, or a negative status in
	 * the reply each throws StcException. A zero or positive status returns normally.
	 */
	private void registerAppEvt() throws StcException {
		byte[] regBytes = new byte[REGISTER_APPLICATION_MESSAGE_LENGTH];
		int offset = 0;
		int lengthOffset;
		int versionOffset;
		byte[] tmpTo8 = new byte[8];
		byte[] tmpTo4 = new byte[4];

		// Layout of the message: the command ID at byte 0, the total length at byte 4, the version
		// at byte 8, then the UUID bytes. Each integer is converted to a 4-byte word by
		// StcIPCUtilities.intToDWord.
		tmpTo4 = StcIPCUtilities.intToDWord(QWARQ_EVENT_COMMAND_ID_REGISTER_APPLICATION);
		System.arraycopy(tmpTo4, 0, regBytes, offset, tmpTo4.length);
		// lengthOffset is 0 + 4 = 4, and versionOffset below becomes 4 + 4 = 8. The UUID therefore
		// starts at byte 12.
		lengthOffset = offset + tmpTo4.length;

		tmpTo4 = StcIPCUtilities.intToDWord(REGISTER_APPLICATION_MESSAGE_LENGTH);
		System.arraycopy(tmpTo4, 0, regBytes, lengthOffset, tmpTo4.length);
		versionOffset = lengthOffset + tmpTo4.length;

		tmpTo4 = StcIPCUtilities.intToDWord(QWARQ_EVENT_VERSION);
		System.arraycopy(tmpTo4, 0, regBytes, versionOffset, tmpTo4.length);
		offset = versionOffset + tmpTo4.length;

		// The UUID is passed as its two 64-bit halves; uuidToLittleEndian returns the bytes that
		// are copied after the version.
		tmpTo8 = StcIPCUtilities.uuidToLittleEndian(uuid.getMostSignificantBits(),
				uuid.getLeastSignificantBits());
		System.arraycopy(tmpTo8, 0, regBytes, offset, tmpTo8.length);
		offset += tmpTo8.length;

		try {
			// The whole array is written at once, including any bytes after the UUID, which keep
			// the zero value Java gives new arrays.
			out.write(regBytes);
		} catch(IOException e) {
			throw new StcException("Failed to write RegisterApp message to platform in EventSocket", e, 0);
		}
		
		// Wait for platform to send register application response...
		byte[] regResponseBytes = new byte[REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH];
		int bytesRead = 0;
		
		try {
			// Loops until all 12 bytes have arrived, each read adding to the previous ones; end of
			// stream before that fails the registration.
			while (bytesRead < REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH) {
				int c = in.read(regResponseBytes, bytesRead, regResponseBytes.length - bytesRead);
				if (c == -1) {
					throw new IOException("End of stream before the RegisterApp reply");
				}
				bytesRead += c;
			}
		} catch(IOException e) {
			throw new StcException("Failed to read RegisterApp reply from platform in EventSocket", e, 0);
		}
		int status, instanceId;
		// The status is read from byte 8 of the reply. Any negative value is turned into an
		// exception whose text comes from StcIPCUtilities.parseStatus.
		status = StcIPCUtilities.dWordToInt(regResponseBytes, 8);
		if (status < 0) {
			throw new StcException("Failed on RegisterApp from platform in EventSocket\nError:" + StcIPCUtilities.parseStatus(status), status );
		}
		instanceId = StcIPCUtilities.dWordToInt(regResponseBytes);
	}

    /**
     * Loops for as long as the stream delivers events. Each pass reads one 8-byte header and its
     * payload, then dispatches by event type. Malformed payloads are logged by fieldFits and
     * skipped. End of stream during a header stops the loop without a callback, and end of stream
     * during a payload returns from run at once.
     */
    public void run()
    {
        // The header array is reused for every event and always filled to all 8 bytes before it is
        // parsed.
        byte[] header = new byte[8];
        byte[] buff = null;
        // localSession stays null until a session list event first needs it. It is then looked up
        // once through lib and reused for later events.
        UUID localSession = null;
        StcUserUpdateEvent uUpdateEvent = null;
        // run is cleared by end of stream inside the header loop and by an IOException. Either way
        // the outer while stops.
        boolean run = true;
        int unused = -1;
        DiscoveryNodeUpdateEvent discoveryNodeUpdateEvent = null;
        UriResultEvent uriResultEvent = null;
        RegistrationStatusEvent registrationStatusEvent = null;
        CloudAuthorizationEvent cloudAuthEvent = null;

        
        while (run) {
        	try {
                int headerRead = 0;
                // Reads can return fewer bytes than asked for, so the header loop keeps reading
                // until 8 bytes have accumulated.
                int headerLength = 8;
                do {
                    int c = in.read(header, headerRead, headerLength - headerRead);
                    if (c == -1)
                    {
                        // End of stream: the partial header is dropped and the loop ends.
                        run = false;
                        break;
                    }
                    headerRead += c;
                } while (headerRead < headerLength);
                if (!run) {
                    break;
                }


                // The header is two 4-byte words: the event type at offset 0 and the event's total
                // size at offset 4.
                int eventType = StcIPCUtilities.dWordToInt(header, 0);
                int bufferSize = StcIPCUtilities.dWordToInt(header, 4);
                int cnt = 0;
                // The size counts the 8 header bytes, so the payload is bufferSize - 8. For
                // example, a size of 48 gives a 40-byte payload, which is what an invite request
                // with no extra data needs.
                if (bufferSize > 8) {
                    buff = new byte[bufferSize - 8];
                    // The payload is read until it is whole. End of stream here returns from run
                    // without calling threadError.
                    do {
                        int c = in.read(buff, cnt, buff.length - cnt);
                        if (c == -1) return;
                        cnt += c;
                    } while (cnt < buff.length);
                }

                // offset walks forward through buff as each field is decoded. Every case starts
                // from 0.
                int offset = 0;

                StcLog.log(TAG, TAG, String.format("StcEventSocket run, gotEvent %d", eventType));
                switch (eventType) {
            

                	case QWARQ_EVENT_ID_DISCOVERY_NODE_UPDATE:
                		
                		// The payload must hold 12 + 55 + 64 + 250 = 381 bytes: three 4-byte
                		// integers (type, flag, status) followed by the three fixed-size text
                		// fields.
                		if (!fieldFits(buff, offset, 12 + DISCOVERY_NODE_ID_LENGTH + DISCOVERY_NODE_NAMESPACE_LENGTH + DISCOVERY_NODE_NAME_LENGTH, eventType)) break;
                		int nType = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int nFlag = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int nodeStatus = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		
                		byte[] nodeId = new byte[DISCOVERY_NODE_ID_LENGTH];
                		for (int i = 0; i < nodeId.length; i++) nodeId[i] = 0;
                		System.arraycopy(buff, offset, nodeId, 0, nodeId.length);
                		offset += nodeId.length;

                		byte[] namespace = new byte[DISCOVERY_NODE_NAMESPACE_LENGTH];
                		for (int i = 0; i < namespace.length; i++) namespace[i] = 0;
                		System.arraycopy(buff, offset, namespace, 0, namespace.length);
                		offset += namespace.length;
                		
                		byte[] nodeName = new byte[DISCOVERY_NODE_NAME_LENGTH];
                		for (int i = 0; i < nodeName.length; i++) nodeName[i] = 0;
                		System.arraycopy(buff, offset, nodeName, 0, nodeName.length);
                		offset += nodeName.length;

                		try {                			
                			// Each fixed field is padded with NUL; split("\0", 2)[0] keeps the text
                			// before the first NUL. A field made only of NULs gives an empty
                			// string.
                			discoveryNodeUpdateEvent = new DiscoveryNodeUpdateEvent(this, nType, nFlag, nodeStatus, new String(nodeId).split("\0", 2)[0], new String(namespace).split("\0", 2)[0], new String(nodeName).split("\0", 2)[0]);
                			fireDiscoveryNodeUpdateEvent(discoveryNodeUpdateEvent);
                		} catch (Exception e) {
                			Log.e(TAG, "StcEventSocket: failed to fire discovery node update event", e);                			
                		}

                		break;

                	case QWARQ_EVENT_ID_URI_UPDATE:
                		
                		// The three integers come first: status, reason and the length of the URI
                		// bytes that follow them.
                		if (!fieldFits(buff, offset, 12, eventType)) break;
                		int uriResultStatus = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int uriResultReason = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int uriLength = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;                			
                		
                		
                		// The URI length comes from the payload, so it is checked against the
                		// bytes left. With a 20-byte payload, offset 12 and uriLength 8, the check
                		// passes; a uriLength of 9, or any negative one, makes it fail.
                		if (!fieldFits(buff, offset, uriLength, eventType)) break;
                		byte[] uri = new byte[uriLength];
                		System.arraycopy(buff, offset, uri, 0, uriLength);
                		offset += uriLength;
                	
                		
                		try {
                			// The URI bytes are decoded with the platform default charset, and
                			// unlike the discovery fields they are not cut at a NUL.
                			uriResultEvent = new UriResultEvent(this, uriResultStatus, uriResultReason, new String(uri));
                			fireUriResultEvent(uriResultEvent);
                		} catch (Exception e) {
                			Log.e(TAG, "StcEventSocket: failed to fire uri result event", e);
                		}
                		
                		
                		break;
                	case QWARQ_EVENT_ID_REGISTRATION_STATUS:

                		// Same layout as the URI event: status, reason, an id length, then that
                		// many id bytes.
                		if (!fieldFits(buff, offset, 12, eventType)) break;
                		int regStatus = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int regReason = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int regIdLength = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;                			
                		
                		// The length taken from the payload is bounds-checked before the array is
                		// allocated, so a value that is too large or negative drops the event.
                		if (!fieldFits(buff, offset, regIdLength, eventType)) break;
                		byte[] regId = new byte[regIdLength];
                		System.arraycopy(buff, offset, regId, 0, regIdLength);
                		offset += regIdLength;
                		
                		try {                			
                			registrationStatusEvent = new RegistrationStatusEvent(this, regStatus, regReason, new String(regId));
                			fireRegistrationStatusEvent(registrationStatusEvent);
                		} catch (Exception e) {
                			Log.e(TAG, "StcEventSocket: failed to fire registration status event", e);                			
                		}
                		
                		break;

                	case QWARQ_EVENT_ID_CLOUD_AUTHORIZATION:
                		
                		// Same layout again: status, reason and a URL length, followed by the URL
                		// bytes.
                		if (!fieldFits(buff, offset, 12, eventType)) break;
                		int cloudAuthStatus = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int cloudAuthReason = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		int cloudAuthUrlLength = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;                			
                		
                		// The check covers the declared URL length against what remains after the
                		// 12-byte prefix.
                		if (!fieldFits(buff, offset, cloudAuthUrlLength, eventType)) break;
                		byte[] cloudAuth = new byte[cloudAuthUrlLength];
                		System.arraycopy(buff, offset, cloudAuth, 0, cloudAuthUrlLength);
                		offset += cloudAuthUrlLength;

                		try {                			
                			cloudAuthEvent = new CloudAuthorizationEvent(this, cloudAuthStatus, cloudAuthReason, new String(cloudAuth));
                			fireCloudAuthorizationEvent(cloudAuthEvent);
                		} catch (Exception e) {
                			Log.e(TAG, "StcEventSocket: failed to fire cloud authorization event", e);                			
                		}

                		break;

                	case QWARQ_EVENT_ID_RECEIVE_OOB_SIGNAL:

                		// The first 4-byte integer is read but not passed on. The sender and
                		// signal fields have fixed sizes, so the check covers the full 65668
                		// bytes.
                		if (!fieldFits(buff, offset, 4 + OOB_SIGNAL_SENDER_FULLJID + OOB_SIGNAL_LENGTH, eventType)) break;
                		unused = StcIPCUtilities.dWordToInt(buff, offset);
                		offset += 4;
                		
                		byte[] senderFullJid = new byte[OOB_SIGNAL_SENDER_FULLJID];
                		System.arraycopy(buff, offset, senderFullJid, 0, OOB_SIGNAL_SENDER_FULLJID);
                		offset += OOB_SIGNAL_SENDER_FULLJID;
                		
                		byte[] oobSignal = new byte[OOB_SIGNAL_LENGTH];
                		System.arraycopy(buff, offset, oobSignal, 0, OOB_SIGNAL_LENGTH);
                		offset += OOB_SIGNAL_LENGTH;

                		try {
                			// Both fields are NUL-padded, so only the text before the first NUL is
                			// kept. The sender text is later parsed as a UUID in
                			// fireIncomingOOBSignalEvent.
                			String oobXmlMsg = (new String(oobSignal)).split("\0", 2)[0];
                			String senderJid = (new String(senderFullJid)).split("\0", 2)[0];
                			fireIncomingOOBSignalEvent(senderJid,oobXmlMsg);
                		} catch (Exception e) {
                			Log.e(TAG, "StcEventSocket: failed to fire incoming OOB signal event", e);                			
                		}

                		break;

                    case QWARQ_EVENT_ID_INVITE_REQUEST: {
                        // 40 bytes: two 16-byte UUIDs (sender, then stream), a flags word and a
                        // payload-length word.
                        if (!fieldFits(buff, offset, 40, eventType)) break;
                        UUID fromPeerId = StcIPCUtilities.littleEndianToUuid(buff, offset);
                        offset += 16;
                        UUID streamId = StcIPCUtilities.littleEndianToUuid(buff, offset);
                        offset += 16;
                        int flags = StcIPCUtilities.dWordToInt(buff, offset);
                        offset += 4;
                        byte[] payload = null;
                        int cbPayload = StcIPCUtilities.dWordToInt(buff, offset);
                        offset += 4;
                        // The bounds check applies only to a positive length. A zero or negative
                        // cbPayload skips it and leaves payload null.
                        if (0 < cbPayload && !fieldFits(buff, offset, cbPayload, eventType)) break;
                        if (0 < cbPayload) {
                            payload = new byte[cbPayload];
                            for (int i = 0; i < payload.length; i++) payload[i] = 0;
                            System.arraycopy(buff, offset, payload, 0, payload.length);
                        }
                        offset += cbPayload;
                        // The event is built even when payload is null, so listeners must handle
                        // invitations that carry no extra data.
                        InviteRequestEvent requestEvent = new InviteRequestEvent(this, fromPeerId, flags, streamId, payload);
                        // With no connection listener registered, fireRequestEvent reports a
                        // thread error with code -1 and the loop goes on.
                        fireRequestEvent(requestEvent);
                        break;
                    }
                    case QWARQ_EVENT_ID_INVITE_RESPONSE: {
                        // 24 bytes: a 16-byte UUID followed by the status and reason words.
                        if (!fieldFits(buff, offset, 24, eventType)) break;
                        UUID toUuid = StcIPCUtilities.littleEndianToUuid(buff, offset);
                        offset += 16;
                        int status = StcIPCUtilities.dWordToInt(buff, offset);
                        offset += 4;
                        int reason = StcIPCUtilities.dWordToInt(buff, offset);
                        offset += 4;

                        // The callback sees the response first. Connection listeners are notified
                        // only when it returns true; otherwise the event is logged and reported as
                        // thread error -1.
                        if (callBack.dataStreamResponse(toUuid, status)){
                            fireResponseEvent(new InviteResponseEvent(this, toUuid, status, reason));
                        } else {
                        	StcLog.error(TAG, TAG, "StcEventSocket: failed to fireResponseEvent");      
    						callBack.threadError(-1);
                        }
                        break;
                    }
                    // This event uses no payload fields, so it passes no fieldFits check and is
                    // dispatched without reading buff.
                    case QWARQ_EVENT_ID_PLATFORM_CHANGED:
                        firePlatformEvent();
                        break;
                    case QWARQ_EVENT_ID_STREAM_SUSPENDED:
                        // 5 bytes: a 4-byte stream id and one flag byte.
                        if (!fieldFits(buff, offset, 5, eventType)) break;
                        int streamId = StcIPCUtilities.dWordToInt(buff, offset);
                        offset += 4;
                        // Only a flag byte equal to 1 means suspended; any other value is passed
                        // on as false.
                        boolean suspendsed = buff[offset] == 1;
                        offset += 1;
                        fireStreamEvent(new StreamEvent(this, streamId, suspendsed, false));
                        break;                   
                    case QWARQ_EVENT_ID_SESSION_LIST_CHANGE:                   
                        
                        // The payload is a single 16-byte UUID, that of the session whose state
                        // changed.
                        if (!fieldFits(buff, offset, 16, eventType)) break;
                        UUID changedSession = StcIPCUtilities.littleEndianToUuid(buff, offset);

                        StcLog.log(TAG, TAG, String.format("session = %s", changedSession.toString()));

                        try {
                        	// The local session is queried only while it is still unknown. If the
                        	// query throws, the catch below logs it and the event is dropped; the
                        	// next session event tries the query again.
                        	if (localSession == null && lib != null) {
                        		localSession = lib.queryLocalSession().getSessionUuid();
                        	}
	                        // Sessions equal to the cached local UUID go to the local-session
	                        // listeners. Every other session, and every session while the local
	                        // one is still unknown, goes to the session-list listeners.
	                        if (localSession == null || changedSession.compareTo(localSession) != 0) {
	                        	fireSessionUpdateEvent(new StcSessionUpdateEvent(this, changedSession));
	                        } else {
	                        	// the changed session is the local one
	                        	fireLocalSessionUpdateEvent();
	                        }                            
                        } catch (Exception e) {
                        	StcLog.error(TAG, TAG, "StcEventSocket: failed to fire update event", e);                            
                        }                                                 
                        break;
                    case QWARQ_EVENT_ID_USER_LIST_CHANGE:
                    	// The payload is a single 16-byte UUID identifying the user that changed.
                    	if (!fieldFits(buff, offset, 16, eventType)) break;
                    	UUID user = StcIPCUtilities.littleEndianToUuid(buff, offset);

                        Log.v(TAG, String.format("user = %s", user.toString()));

                        try {
                        	uUpdateEvent = new StcUserUpdateEvent(this, user);
                        	fireUserUpdateEvent(uUpdateEvent);
                        } catch (Exception e) {
                            Log.e(TAG, "StcEventSocket: failed to fire user update event", e);                            
                        }                                                 
                        break;
                    // Unknown types are logged and reported as thread error -1. The payload has
                    // already been consumed, so the loop stays aligned on the next header.
                    default:
                    	StcLog.error(TAG, TAG, String.format("StcEventSocket: failed to handle Event %d", eventType));      
						callBack.threadError(-1);
                    
                }

            } catch (IOException e) {
                // Only IOException is caught at this level. It stops the loop and is reported as
                // thread error 0.
                run = false;
                callBack.threadError(0);
            }
        }
    }

    /**
     * Returns true when length bytes starting at offset lie inside buff; otherwise it logs the
     * event as malformed. Writing the test as length <= buff.length - offset, rather than offset +
     * length <= buff.length, keeps a large length from overflowing the sum. A null buff, a
     * negative offset or a negative length always fails.
     */
    private boolean fieldFits(byte[] buff, int offset, int length, int eventType) {
        if (buff != null && offset >= 0 && length >= 0 && length <= buff.length - offset) {
            return true;
        }
        StcLog.error(TAG, TAG, String.format("StcEventSocket: malformed Event %d", eventType));
        return false;
    }

    /**
     * Disconnects the socket, which also affects the reader thread blocked on in. It then empties
     * only the connection, session-list, platform and stream listener lists. The user,
     * local-session, cloud, discovery and OOB lists keep their listeners.
     */
    public void disconnect() throws StcException {
        m_localSocket.disconnect();

        synchronized (connectionListenerList) {
            this.connectionListenerList.clear();
        }
        synchronized (stcSessionListListenerList) {
            this.stcSessionListListenerList.clear();
        }
        synchronized (platformListenerList) {
            this.platformListenerList.clear();
        }
        synchronized (streamListenerList) {
            this.streamListenerList.clear();
        }
        controlS = null;
    }

    /**
     * Each add and set method follows the same pattern: scan under the list's lock and return
     * early if the same instance is found, otherwise append. Logging the class calls
     * listener.getClass(), so a null listener throws NullPointerException before the lock is
     * taken.
     */
    public void setConnectionListener(StcConnectionListener listener) {
        StcLog.log(TAG, TAG, String.format("setConnectionListener %s", listener.getClass().toString()));
        synchronized (connectionListenerList) {
            for (StcConnectionListener cl : connectionListenerList) {
                if (cl == listener) return;
            }
            connectionListenerList.add(listener);
        }
    }

    /**
     * Adds to the list that fireSessionUpdateEvent reads, meaning sessions other than the cached
     * local one.
     */
    public void setStcSessionListListener(StcSessionUpdateListener listener) {
        StcLog.log(TAG, TAG, String.format("setUserListListener %s", listener.getClass().toString()));
        synchronized (stcSessionListListenerList) {
            for (StcSessionUpdateListener ul : stcSessionListListenerList) {
                if (ul == listener) return;
            }
            stcSessionListListenerList.add(listener);
        }
    }

    /**
     * Listeners here receive USER_LIST_CHANGE events through fireUserUpdateEvent.
     */
    public void addStcUserListListener(StcUserUpdateListener listener) {
        Log.v(TAG, String.format("addStcUserListListener %s", listener.getClass().toString()));
        synchronized (stcUserListListenerList) {
            for (StcUserUpdateListener ul : stcUserListListenerList) {
                if (ul == listener) return;
            }
            stcUserListListenerList.add(listener);
        }
    }

    /**
     * Listeners here are told only that the local session changed; no event object is passed.
     */
    public void addLocalSessionListener(StcLocalSessionUpdateListener listener) {
        StcLog.log(TAG, TAG, String.format("setLocalSessionListenerList %s", listener.getClass().toString()));
        synchronized (localSessionListenerList) {
            for (StcLocalSessionUpdateListener lsl : localSessionListenerList) {
                if (lsl == listener) return;
            }
            localSessionListenerList.add(listener);
        }
    }

    /**
     * Platform listeners are called while fireplatformEvent holds this list's lock, so an add from
     * another thread waits until that dispatch ends.
     */
    public void setPlatformListener(PlatformListener listener) {
        StcLog.log(TAG, TAG, String.format("setPlatformListener %s", listener.getClass().toString()));
        synchronized (platformListenerList) {
            for (PlatformListener pl : platformListenerList) {
                if (pl == listener) return;
            }
            platformListenerList.add(listener);
        }
    }

    public void setStreamListener(StreamListener listener) {
        StcLog.log(TAG, TAG, String.format("setStreamListener %s", listener.getClass().toString()));
        synchronized (streamListenerList) {
            for (StreamListener sl : streamListenerList) {
                if (sl == listener) return;
            }
            streamListenerList.add(listener);
        }
    }

    /**
     * Each remove method scans from the end and removes at most one matching instance, compared by
     * identity. Because add methods reject duplicates, that removes the listener completely. An
     * unknown listener is ignored.
     */
    public void removeConnectionListener(StcConnectionListener listener) {
        StcLog.log(TAG, TAG, String.format("removeConnectionListener %s", listener.getClass().toString()));
        synchronized (connectionListenerList) {
            for (int i = connectionListenerList.size() - 1; i >= 0; --i) {
                if (connectionListenerList.get(i) == listener) {
                    connectionListenerList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes from the session-list listeners; the local-session list has its own remove method.
     */
    public void removeStcSessionListListener(StcSessionUpdateListener listener) {
        StcLog.log(TAG, TAG, String.format("removeUserListListener %s", listener.getClass().toString()));
        synchronized (stcSessionListListenerList) {
            for (int i = stcSessionListListenerList.size() - 1; i >= 0; --i) {
                if (stcSessionListListenerList.get(i) == listener) {
                    stcSessionListListenerList.remove(i);
                    break;
                }
            }
        }
    }

    public void removeStcUserListListener(StcUserUpdateListener listener) {
        Log.v(TAG, String.format("removeStcUserListListener %s", listener.getClass().toString()));
        synchronized (stcUserListListenerList) {
            for (int i = stcUserListListenerList.size() - 1; i >= 0; --i) {
                if (stcUserListListenerList.get(i) == listener) {
                    stcUserListListenerList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Takes the local-session list's lock, so it cannot interleave with the clone taken in
     * fireLocalSessionUpdateEvent.
     */
    public void removeLocalSessionListener(StcLocalSessionUpdateListener listener) {
        StcLog.log(TAG, TAG, String.format("removeLocalSessionListener %s", listener.getClass().toString()));
        synchronized (localSessionListenerList) {
            for (int i = localSessionListenerList.size() - 1; i >= 0; --i) {
                if (localSessionListenerList.get(i) == listener) {
                    localSessionListenerList.remove(i);
                    break;
                }
            }
        }
    }

    public void removePlatformListener(PlatformListener listener) {
        StcLog.log(TAG, TAG, String.format("removePlatformListener %s", listener.getClass().toString()));
        synchronized (platformListenerList) {
            for (int i = platformListenerList.size() - 1; i >= 0; --i) {
                if (platformListenerList.get(i) == listener) {
                    platformListenerList.remove(i);
                    break;
                }
            }
        }
    }

    public void removeStreamListener(StreamListener listener) {
        StcLog.log(TAG, TAG, String.format("removeStreamListener %s", listener.getClass().toString()));
        synchronized (streamListenerList) {
            for (int i = streamListenerList.size() - 1; i >= 0; --i) {
                if (streamListenerList.get(i) == listener) {
                    streamListenerList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * The list is cloned under its lock and the listeners are called outside it. Listeners can
     * therefore add or remove themselves, and other threads are not blocked during callbacks. The
     * event is cast to StcSessionUpdateEvent, so only that type may be passed in.
     */
    private void fireSessionUpdateEvent(EventObject evt) {
        ArrayList<StcSessionUpdateListener> ownListenerList;
        synchronized (stcSessionListListenerList) {
            ownListenerList = (ArrayList<StcSessionUpdateListener>)stcSessionListListenerList.clone();
        }
        // Having no listeners only logs a message, and the event is dropped.
        if (ownListenerList.size() == 0) {
            StcLog.log(TAG, TAG, "There are zero user list event listeners registered");
        }
        for (StcSessionUpdateListener listener : ownListenerList) {
            listener.sessionUpdated((StcSessionUpdateEvent) evt);
        }
    }

    /**
     * Same copy-then-call pattern as fireSessionUpdateEvent, with the event cast to
     * StcUserUpdateEvent.
     */
    private void fireUserUpdateEvent(EventObject evt) {
        ArrayList<StcUserUpdateListener> ownListenerList;
        synchronized (stcUserListListenerList) {
            ownListenerList = (ArrayList<StcUserUpdateListener>)stcUserListListenerList.clone();
        }
        if (ownListenerList.size() == 0) {
            Log.v(TAG, "There are zero session list event listeners registered");
        }
        for (StcUserUpdateListener listener : ownListenerList) {
            listener.userUpdated((StcUserUpdateEvent) evt);
        }
    }
    
    /**
     * Unlike the copying fire methods, this one calls listeners while holding the list lock; it
     * iterates a copy, so a listener may add or remove a cloud listener from inside the callback.
     * Another thread that does so blocks until the callback returns.
     */
    private void fireUriResultEvent(EventObject evt) {
    	synchronized (cloudEventListenerList) {
	    	
	        if (cloudEventListenerList.size() == 0) {
	            Log.v(TAG, "There are zero cloud event listeners registered");
	        }
	        for (CloudEventListener listener : new ArrayList<CloudEventListener>(cloudEventListenerList)) {
	            listener.uriResult((UriResultEvent) evt);
	        }
    	}
    }

    /**
     * Follows the same locking as fireUriResultEvent, calling cloudAuthorization on a copy of the
     * list while holding the cloud list's lock.
     */
    private void fireCloudAuthorizationEvent(EventObject evt) {
    	synchronized (cloudEventListenerList) {
	        if (cloudEventListenerList.size() == 0) {
	            Log.v(TAG, "There are zero cloud event listeners registered");
	        }
	        for (CloudEventListener listener : new ArrayList<CloudEventListener>(cloudEventListenerList)) {
	            listener.cloudAuthorization((CloudAuthorizationEvent) evt);
	        }
        }
    }

    /**
     * Shares the cloud listener list and its locking with the other two cloud fire methods; only
     * the listener method called differs.
     */
    private void fireRegistrationStatusEvent(EventObject evt) {
    	synchronized (cloudEventListenerList) {
	        if (cloudEventListenerList.size() == 0) {
	            Log.v(TAG, "There are zero cloud event listeners registered");
	        }
	        for (CloudEventListener listener : new ArrayList<CloudEventListener>(cloudEventListenerList)) {
	            listener.registrationStatus((RegistrationStatusEvent) evt);
	        }
	    }
    }
    
    /**
     * Calls discovery listeners on a copy while holding the discovery list's lock. A listener may
     * change that list from inside the callback, but other threads wait for it to return.
     */
    private void fireDiscoveryNodeUpdateEvent(EventObject evt) {

		synchronized (stcDiscoveryNodeUpdateEventListenerList) {
			if (stcDiscoveryNodeUpdateEventListenerList.size() == 0) {
				Log.v(TAG, "There are zero cloud event listeners registered");
			}
			for (StcDiscoveryNodeUpdateEventListener listener : new ArrayList<StcDiscoveryNodeUpdateEventListener>(stcDiscoveryNodeUpdateEventListenerList)) {
				listener.discoveryNodeUpdate((DiscoveryNodeUpdateEvent) evt);
			}
		}
		
	}

    /**
     * Copy-then-call like the session fire method. Each listener's localSessionUpdated is called
     * without arguments.
     */
    private void fireLocalSessionUpdateEvent() {
        ArrayList<StcLocalSessionUpdateListener> ownListenerList;
        synchronized(localSessionListenerList) {
            ownListenerList = (ArrayList)localSessionListenerList.clone();
        }
        if (ownListenerList.size() == 0) {
            StcLog.log(TAG, TAG, "There are zero local session update event listeners registered");
        }
        for (StcLocalSessionUpdateListener listener : ownListenerList) {
            listener.localSessionUpdated();
        }
    }
    
    /**
     * Having no connection listener is treated as an error: it is logged to the agent log and
     * reported to the callback as thread error -1.
     */
    private void fireResponseEvent(EventObject evt) {
    	ArrayList<StcConnectionListener> ownListenerList;
    	synchronized (connectionListenerList) {
    		ownListenerList = (ArrayList<StcConnectionListener>)connectionListenerList.clone();
    	}
        if (ownListenerList.size() == 0) {
        	StcLog.WriteAgentLog(lib, "", 16, 3, "Invitation failed because event listener not registered.", 0, null);
            callBack.threadError(-1);
        }
        for (StcConnectionListener listener : ownListenerList) {
            listener.connectionCompleted((InviteResponseEvent)evt);
        }
    }

    /**
     * After an empty list is reported as thread error -1, the loop below has nothing to call, so
     * the invitation goes unanswered.
     */
    private void fireRequestEvent(EventObject evt) {
    	ArrayList<StcConnectionListener> ownListenerList;
    	synchronized (connectionListenerList) {
    		ownListenerList = (ArrayList<StcConnectionListener>)connectionListenerList.clone();
    	}
        if (ownListenerList.size() == 0) {
        	StcLog.WriteAgentLog(lib, "", 16, 3, "Invitation failed because event listener not registered.", 0, null);
            callBack.threadError(-1);
        }
        for (StcConnectionListener listener : ownListenerList) {
            listener.connectionRequest((InviteRequestEvent) evt);
        }
    }

    /**
     * Calls listeners under the list lock, over a copy, and does nothing when the list is empty.
     */
    private void firePlatformEvent() {
    	synchronized (platformListenerList) {
	        for (PlatformListener listener : new ArrayList<PlatformListener>(platformListenerList)) {
	            listener.platformChanged();
	        }
        }
    }

    /**
     * With no stream listeners registered, a warning is logged and the suspend event is dropped.
     */
    private void fireStreamEvent(EventObject evt) {
        ArrayList<StreamListener> ownListenerList;
        synchronized(streamListenerList) {
            ownListenerList = (ArrayList<StreamListener>)streamListenerList.clone();
        }
        if (ownListenerList.size() == 0) {
            StcLog.warn(TAG, TAG, "No Stream listeners registered!");
        }
        for (StreamListener listener : ownListenerList) {
            listener.streamSuspended((StreamEvent)evt);
        }
    }

    /**
     * Cloud listeners receive URI, registration status and authorization events, all from the
     * single cloudEventListenerList.
     */
    public void addCloudEventListener(CloudEventListener listener) {
    	Log.v(TAG, String.format("CloudEventListener %s", listener.getClass().toString()));
		
    	synchronized (cloudEventListenerList) {
			for (CloudEventListener ul : cloudEventListenerList) {
				if (ul == listener)
					return;
			}
			cloudEventListenerList.add(listener);
		}

	}

	/**
	 * Returns after the first identity match found from the end; an unknown listener leaves the
	 * list unchanged.
	 */
	public void removeCloudEventListener(CloudEventListener listener) {
		Log.d(TAG, "StcEventSocket.removeCloudEventListener()");
		
		synchronized (cloudEventListenerList) {
			for (int i = cloudEventListenerList.size() - 1; i >= 0; --i) {
				if (cloudEventListenerList.get(i) == listener) {
					cloudEventListenerList.remove(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Discovery listeners receive the decoded node type, flag, status and NUL-trimmed text fields.
	 */
	public void addStcDiscoveryNodeUpdateEventListener(
			StcDiscoveryNodeUpdateEventListener listener) {

		Log.v(TAG, String.format("addDiscoveryNodeUpdateEventListener %s", listener
				.getClass().toString()));

		synchronized (stcDiscoveryNodeUpdateEventListenerList) {
			for (StcDiscoveryNodeUpdateEventListener ul : stcDiscoveryNodeUpdateEventListenerList) {
				if (ul == listener)
					return;
			}
			stcDiscoveryNodeUpdateEventListenerList.add(listener);
		}
	}
	
	/**
	 * Removal takes the same lock that fireDiscoveryNodeUpdateEvent holds during callbacks, so it
	 * waits for any dispatch in progress.
	 */
	public void removeStcDiscoveryNodeUpdateEventListener(
			StcDiscoveryNodeUpdateEventListener listener) {
		Log.d(TAG, "StcEventSocket.removeStcDiscoveryNodeUpdateEventListener()");

		synchronized (stcDiscoveryNodeUpdateEventListenerList) {
			for (int i = stcDiscoveryNodeUpdateEventListenerList.size() - 1; i >= 0; --i) {
				if (stcDiscoveryNodeUpdateEventListenerList.get(i) == listener) {
					stcDiscoveryNodeUpdateEventListenerList.remove(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Unlike most add methods, this one does not call listener.getClass(), so a null listener is
	 * not rejected here.
	 */
	public void setIncomingOOBSignalListener(StcIncomingOOBSignalListener listener) {
        Log.d(TAG, "StcEventSocket.setIncomingOOBSignalListener()");
        synchronized (incomingOOBSignalListenerList) {
            for (StcIncomingOOBSignalListener cl : incomingOOBSignalListenerList) {
                if (cl == listener) return;
            }
            incomingOOBSignalListenerList.add(listener);
        }
    }
	
	/**
	 * Removes at most one identity match, scanning from the end, then returns.
	 */
	public void removeIncomingOOBSignalListener(StcIncomingOOBSignalListener listener) {
		Log.d(TAG, "StcEventSocket.removeIncomingOOBSignalListener()");

		synchronized (incomingOOBSignalListenerList) {
			for (int i = incomingOOBSignalListenerList.size() - 1; i >= 0; --i) {
				if (incomingOOBSignalListenerList.get(i) == listener) {
					incomingOOBSignalListenerList.remove(i);
					return;
				}
			}
		}
	}
	
	 /**
	  * The listeners are called outside the lock, on a cloned list. For each listener the sender
	  * text is parsed into a UUID and incomingSignal is called. A sender that is not UUID text, or
	  * an exception from a listener, is logged and the next listener is tried.
	  */
	 private void fireIncomingOOBSignalEvent(String fromPeerId, String oobSignal) {
	        ArrayList<StcIncomingOOBSignalListener> ownListenerList;
	        synchronized (incomingOOBSignalListenerList) {
	            ownListenerList = (ArrayList<StcIncomingOOBSignalListener>)incomingOOBSignalListenerList.clone();
	        }
	        if (ownListenerList.size() == 0) {
	            Log.v(TAG, "There are zero session list event listeners registered");
	        }
	        for (StcIncomingOOBSignalListener listener : ownListenerList) {
	        	try {
	        		// The parse is repeated inside the loop for every listener, so text that fails
	        		// to parse logs one error per registered listener.
	        		UUID senderUuid = UUID.fromString(fromPeerId);
	        		listener.incomingSignal(senderUuid,oobSignal);
	        	} catch (Exception e) {
                    Log.e(TAG, "fireIncomingOOBSignalEvent failed:" + e.getMessage()); 
                    continue;
                }
	            
	        }
	    }
	 
}
