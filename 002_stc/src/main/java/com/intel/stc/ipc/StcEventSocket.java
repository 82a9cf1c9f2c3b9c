/*
 * Connects to the platform over a GenericSocket, registers the application by UUID, then reads
 * framed events on a background thread and passes them to registered listeners.
 * createAndStartStcEventSocket builds the object first, and the constructor opens the socket and
 * runs a blocking register-application handshake. A failed handshake therefore throws StcException
 * before any thread starts. run reads an 8-byte header holding the event id and total length, then
 * the payload, and switches on the id. Each case builds an event for connection, user-list,
 * platform or stream listeners, or drives the cloud authorization flow. Each listener list is
 * guarded by its own monitor and is copied before iteration, and every callback runs on the event
 * thread; cloudEvtReason and controlS carry cloud state between calls.
 */
package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.events.StcUpdateEvent;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.DataStreamCallBack;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcUserListListener;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcCloudData;
import com.intel.stc.utility.StcCloudEnumValueConverter;
import com.intel.stc.utility.StcCloudStatusCode;
import com.intel.stc.utility.StcLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.UUID;

/**
 * StcEventSocket waits for queue events from the IPC channel and fires off appropriate callbacks
 * 
 *
 */

public class StcEventSocket implements Runnable{

	/* register application command sent to the platform	*/
	public static final int QWARQ_EVENT_COMMAND_ID_REGISTER_APPLICATION  = 2001; 	
	/* user list changed	*/
	public static final int QWARQ_EVENT_ID_USER_LIST_CHANGE = 3002,

	/* invite request from a remote user	*/
	QWARQ_EVENT_ID_INVITE_REQUEST = 3003,   

	/* user requested connection accepted or denied	*/
	QWARQ_EVENT_ID_INVITE_RESPONSE =3004,			

	/* this goes with the platformListener	*/
	QWARQ_EVENT_ID_PLATFORM_CHANGED = 3005,

	QWARQ_EVENT_ID_STREAM_SUSPENDED = 3006,
	
	/* msg definitions from Ipc	*/
	STC_EVENT_ID_CLOUD_AUTHORIZATION_EXIT_REQUIRED = 3010,
	STC_EVENT_ID_USER_REGISTRATION_PROCEEDING = 3011,
	STC_EVENT_ID_DEVICE_REGISTRATION_PROCEEDING = 3012,
	STC_EVENT_ID_APPLICATION_REGISTRATION_COMPLETED = 3013,
	STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING = 3014,
	STC_EVENT_ID_AUTHORIZATION_COMPLETED = 3015,
	STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED = 3016,
	STC_EVENT_ID_USER_REAUTHENTICATION_REQUIRED	= 3017,
	STC_EVENT_ID_USER_REGISTRATION_REQUIRED = 3018,
	STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED	= 3019,
	STC_EVENT_ID_APPLICATION_REGISTRATION_REQUIRED = 3020,
	STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED	= 3021,
	STC_EVENT_ID_GET_LOGIN_PAGE_URL	= 3022,	
	STC_EVENT_ID_CLOUD_AUTHORIZATION = 3023,
	STC_EVENT_ID_APPLICATION_REGISTRATION = 3024,
	STC_EVENT_ID_INTERNET_CONNECTION_REQUIRED = 3025,
	STC_EVENT_ID_APPLICATION_INSTANCE_REGISTERED = 3026,
	/* length of Ipc definitions for stc_event_id_xxxxxxx	*/
	STC_EVENT_ID_USER_AUTHORIZATION_PROCESS_EXISTS_LENGTH    = 12,
	
	STC_EVENT_ID_USER_REGISTRATION_PROCEEDING_LENGTH    = 12,

	STC_EVENT_ID_APPLICATION_REGISTRATION_PROCEEDING_LENGTH    = 12,

	STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING_LENGTH = 12,

	STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED_LENGTH = 12,

	STC_EVENT_ID_AUTHORIZATION_COMPLETED_LENGTH = 12,

	STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED_LENGTH = 12,

	STC_EVENT_ID_USER_REAUTHENTICATION_REQUIRED_LENGTH = 12,

	STC_EVENT_ID_USER_REGISTRATION_REQUIRED_LENGTH = 12,

	STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED_LENGTH = 12;
	// end of length of Ipc definitions for stc_event_id_xxxxxxx

	
	/* message lengths	*/
	public static final int REGISTER_APPLICATION_MESSAGE_LENGTH = 44;
	/**
	 * Size of the platform's reply to registration. registerAppEvt reads exactly this many bytes
	 * and takes the status from the word at offset 8.
	 */
	public static final int REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH = 12;
	/**
	 * Version word, written third in the registration message after the command id and the length.
	 */
	public static final int QWARQ_EVENT_VERSION = 1;

	/**
	 * Transport owned by this object. It is created in the constructor, its streams are cached in
	 * in and out, and disconnect closes it.
	 */
	final GenericSocket m_localSocket; 
	final StcLib lib;
	/**
	 * Taken once from m_localSocket after create(); registerAppEvt reads its reply here and run
	 * reads every event from it.
	 */
	final InputStream in;
	/**
	 * Used only by registerAppEvt to send the registration message; run never writes.
	 */
	final OutputStream out;
	/**
	 * Application identity; its most and least significant halves are packed after the version
	 * word in the registration message.
	 */
	final UUID uuid;
	/**
	 * Gate and error sink for the event thread. dataStreamResponse decides whether invite
	 * responses reach listeners. threadError(0) reports an IOException that ends the loop, and
	 * threadError(-1) reports dispatch problems while the loop continues.
	 */
	final DataStreamCallBack callBack;
	/**
	 * Each listener list is also its own lock, so registration on another thread waits while
	 * events are being fired to that list.
	 */
	final ArrayList<StcConnectionListener> connectionListenerList = new ArrayList<StcConnectionListener>();
	final ArrayList<StcUserListListener> userListListenerList = new ArrayList<StcUserListListener>();
	final ArrayList<PlatformListener> platformListenerList = new ArrayList<PlatformListener>();
	final ArrayList<StreamListener> streamListenerList = new ArrayList<StreamListener>();
	/**
	 * Pairs each cloud authorization listener with its application id. The authentication-required
	 * branch of run uses only the first entry's id to request the login page.
	 */
	final ArrayList<StcCloudData> cloudAuthorizationListenerList = new ArrayList<StcCloudData>();

	/**
	 * Log tag shared by every Log call in this class.
	 */
	private final String TAG="STCSDK";

	
	/**
	 * Creates a new StcEventSocket
	 * Opens the EventChannel socket, sends a registration message and starts the thread waiting for messages
	 * @throws StcException 
	 */
	public static StcEventSocket createAndStartStcEventSocket
						(StcLib lib, UUID uuid, DataStreamCallBack callBack,GenericSocket local) throws StcException
	{
		// The constructor completes the handshake synchronously, so a StcException escapes here
		// and no thread is started.
		StcEventSocket ses = new StcEventSocket(lib,uuid,callBack,local);
		// The thread executes run until the stream ends or a read throws.
		new Thread(ses, "SDK Event thread").start();
		// Events can already be dispatched when this returns. Listeners added later miss anything
		// read before they were registered.
		return ses;
	}
	
	
	private StcEventSocket(StcLib _lib, UUID _uuid,DataStreamCallBack _callBack,GenericSocket genericSocket) throws StcException
	{
		// All fields are final, so they are assigned here before the handshake that depends on
		// uuid and the streams.
		this.lib=_lib;
		this.callBack=_callBack;
		this.uuid=_uuid;
		m_localSocket=genericSocket;
        /* create socket	*/
		m_localSocket.create();
		this.in=m_localSocket.getIn();
		this.out=m_localSocket.getOut();

		
		/* register app */
		registerAppEvt();
	}
	
	/**
	 * Sends the register-application message and waits for the reply. The message holds the
	 * command id, total length and version as 4-byte words, then the UUID. If the UUID takes 16
	 * bytes, as the offsets in run assume for decoded UUIDs, the fields fill 28 of the 44 bytes
	 * and the remaining 16 stay zero.
	 */
	private void registerAppEvt() throws StcException{
		byte[] msg = new byte[REGISTER_APPLICATION_MESSAGE_LENGTH];
		// Next write position in msg. It advances by each piece's actual length, so the fields
		// pack back to back.
		int offset = 0;
				
		/* write message first 4 bytes would be message id	*/
		byte[] tmp = StcIPCUtilities.intToDWord(QWARQ_EVENT_COMMAND_ID_REGISTER_APPLICATION);
		// Command id occupies the first word so the platform can recognise the message.
		System.arraycopy(tmp,0, msg,offset, tmp.length);
		offset += tmp.length;
				
		/* next 4 bytes of message contain sizeof(REGISTER_APPLICATION_EVENT_STRUCT)	*/
		tmp = StcIPCUtilities.intToDWord(REGISTER_APPLICATION_MESSAGE_LENGTH);
		// The length word declares the whole 44-byte message, including this header.
		System.arraycopy(tmp,0, msg,offset, tmp.length);
		offset += tmp.length;
				
		/* next 4 bytes provide event version - QWARQ_EVENT_VERSION	*/
		tmp = StcIPCUtilities.intToDWord(QWARQ_EVENT_VERSION);
		System.arraycopy(tmp,0, msg,offset, tmp.length);
		offset += tmp.length;
				
				
		/* the uuid is split into 2 longs*/
		tmp = StcIPCUtilities.uuidToLittleEndian(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
		// UUID bytes follow the version word immediately.
		System.arraycopy(tmp,0, msg,offset, tmp.length);
		offset += tmp.length;
				
		              
		/* write message to platform	*/
		try {
			// A single write of the whole buffer. Any IOException is wrapped with code 0.
			out.write(msg);
		} catch (IOException e) {
			throw new StcException("Failed to write RegisterApp message to platform in EventSocket",e,0);
		}           

		             
		/* read the returned REGISTER_APPLICATION_RESPONSE structure	*/
		int read=0;
		// Fresh buffer for the fixed-size reply, replacing the one used while building the
		// message.
		tmp = new byte[REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH];
		try {
			// read can return fewer bytes than requested, so the loop accumulates until all 12
			// reply bytes arrive.
			while(read<REGISTER_APPLICATION_RESPONSE_MESSAGE_LENGTH){
				int got=in.read(tmp, read, tmp.length - read);
				// -1 means the peer closed the stream. It is turned into an IOException so the one
				// catch below wraps every failure the same way.
				if(got == -1){
					throw new IOException("End of stream before the RegisterApp reply");
				}
				read+=got;
			}
		} catch (IOException e) {
			throw new StcException("Failed to read RegisterApp reply from platform in EventSocket",e,0);
		}              
		// The status is the third word of the reply, bytes 8 to 11.
		int status = StcIPCUtilities.dWordToInt(tmp, 8);
		// First bit being set indicates error
		if(status < 0){
			throw new StcException("Failed on RegisterApp from platform in EventSocket\n" +
					"Error:" + StcIPCUtilities.parseStatus(status), status);
		}
		
		/* retrieve return code	*/
		status = StcIPCUtilities.dWordToInt(tmp);
	}


	/** The guts of the class  which reads event from the psc library and fire appropriate events*/
	@Override
	public void run() {
		// Header layout: event id at offset 0 and total message length at offset 4. The length
		// includes these 8 bytes.
		byte[] header = new byte[8];
		// Holds the payload of the most recent event that had one. It is null until the first such
		// event arrives.
		byte[] buf = null;
		// Loop-wide scratch values, reset where each read or parse begins.
		int gotEvent=-1, got=0, totalRead = 0, offset=0, length=0;
		EventObject event = null;
		boolean running = true;

        // statusCode and reason are declared outside the loop and overwritten by each cloud case
        // before use.
        int statusCode = -1;
        int reason = -1;
        
		// Exits when the header read hits end of stream or when an IOException is caught below.
		while(running){
			/** we first read the 8 byte header which will say what kinda event it is, 
			 * 	next 4 tells us if its worth reading a payload
			 */
			totalRead=0;
			try {
				// Reads until all 8 header bytes are in, tolerating short reads. End of stream
				// stops the inner loop, and the check after it leaves the outer loop without
				// parsing a partial header.
				do{
                    got = in.read(header, totalRead, header.length - totalRead);
                    if (got == -1) {
                        running = false;
                        break;
                    }
					totalRead+= got;
				}
				while(totalRead<header.length);
				if(!running){
					break;
				}
                // Both header words are decoded with the same 4-byte helper used for payload
                // fields.
                gotEvent = StcIPCUtilities.dWordToInt(header, 0);
				length = StcIPCUtilities.dWordToInt(header, 4);
				
				/** If the payload has info we read it */
				if(length>8){
					buf = new byte[length-8];
					totalRead=0;
					do{
                        // End of stream in the middle of a payload returns from run at once. The
                        // partial event is dropped and threadError is not called.
                        if (-1 == (got = in.read(buf, totalRead, buf.length - totalRead))) {
                            running = false;
                            return;
                        }
                        totalRead+= got;
					}
					while(totalRead<buf.length);
				}
				// Every handler parses its fields from the start of the payload.
				offset = 0;
				Log.v(TAG, String.format("StcEventSocket run, gotEvent %d", gotEvent));
				switch(gotEvent){
                    // The payload begins with a 16-byte session UUID, which is the only field read
                    // for a user-list change.
                    case QWARQ_EVENT_ID_USER_LIST_CHANGE:
                        UUID session = StcIPCUtilities.littleEndianToUuid(buf, offset);
                        Log.v(TAG, String.format("session = %s",session.toString()));
                        fireUpdateEvent(new StcUpdateEvent(this, session));
                        break;
                    // Layout: session UUID (16), instance UUID (16), connection handle (4),
                    // invitation type (4). That is 40 payload bytes, so the header length would be
                    // 48.
                    case QWARQ_EVENT_ID_INVITE_REQUEST:
                        session = StcIPCUtilities.littleEndianToUuid(buf, offset);
                        offset += 16;
                        UUID instance =StcIPCUtilities.littleEndianToUuid(buf, offset);
                        offset += 16;
                        int connHandle = StcIPCUtilities.dWordToInt(buf, offset);
                        offset += 4;
                        
                        int invitationTypeInJava = StcIPCUtilities.dWordToInt(buf,offset);
                        offset += 4;
                        Log.v(TAG, "Invitation type in java is "+invitationTypeInJava);
                        
                        event = new InviteRequestEvent(this,session, connHandle, instance,invitationTypeInJava);
                        fireRequestEvent(event);
                        break;
                    // Layout: session UUID (16), connection handle (4), status (4). Listeners are
                    // told only if callBack.dataStreamResponse accepts the session and handle;
                    // otherwise the error is reported through threadError(-1).
                    case QWARQ_EVENT_ID_INVITE_RESPONSE:
                        session = StcIPCUtilities.littleEndianToUuid(buf, offset);
                        offset += 16;
                        connHandle = StcIPCUtilities.dWordToInt(buf, offset);
                        offset += 4;
                        int status = StcIPCUtilities.dWordToInt(buf, offset);
                        offset += 4;
                        if(callBack.dataStreamResponse(session, connHandle))
                        {
                            event = new InviteResponseEvent(this,session, connHandle, status);
                            fireResponseEvent(event);
                        }else{
                            Log.e(TAG, "StcEventSocket: failed to fireResponseEvent");
                            callBack.threadError(-1);
                        }
                        break;
                    // Carries no fields. Any payload bytes were already consumed, so the stream
                    // stays aligned.
                    case QWARQ_EVENT_ID_PLATFORM_CHANGED:
                        firePlatformEvent();
                        break;
                    // Layout: stream id (4) followed by one flag byte. Only the value 1 means
                    // suspended; any other byte yields false.
                    case QWARQ_EVENT_ID_STREAM_SUSPENDED:
                        int stream = StcIPCUtilities.dWordToInt(buf, offset);
                        offset += 4;
                        boolean bSuspended = (buf[offset] == 1) ? true : false;
                        offset += 1;
                        event = new StreamEvent(this,stream,bSuspended);
                        fireStreamEvent(event);
                        break;

                    // A single status word is forwarded with the exit-required reason, which
                    // invokeRegisteredCloudServiceListener passes straight to the listener.
                    case STC_EVENT_ID_CLOUD_AUTHORIZATION_EXIT_REQUIRED:
                        
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_CLOUD_AUTHORIZATION_EXIT_REQUIRED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_EXISTING_CLOUD_AUTHORIZATION_EXIT_REQUIRED,statusCode,"n/a");
                        Log.e(TAG,"StcEventSocket - invoked fireCloudAuthorizationEvent() for STC_EVENT_ID_CLOUD_AUTHORIZATION_EXIT_REQUIRED");
                        break;                    
                    // Four progress events share one parse of the status word. All are forwarded
                    // under STC_STATUS, so listeners see them only for the status codes accepted
                    // in invokeRegisteredCloudServiceListener.
                    case STC_EVENT_ID_USER_REGISTRATION_PROCEEDING:
                    case STC_EVENT_ID_DEVICE_REGISTRATION_PROCEEDING:                    
                    case STC_EVENT_ID_APPLICATION_REGISTRATION_COMPLETED:                    
                    case STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING:
                        if(gotEvent == STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_CREATE_SESSION_CERTIFCATE_PROCEEDING");
                        }

                        if(gotEvent == STC_EVENT_ID_USER_REGISTRATION_PROCEEDING){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_USER_REGISTRATION_PROCEEDING");
                        }

                        if(gotEvent == STC_EVENT_ID_DEVICE_REGISTRATION_PROCEEDING){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_DEVICE_REGISTRATION_PROCEEDING");
                        }

                        // Registration-completed parses and logs its status but forwards the fixed
                        // code 6 instead of the parsed value.
                        if(gotEvent == STC_EVENT_ID_APPLICATION_REGISTRATION_COMPLETED){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_APPLICATION_REGISTRATION_COMPLETED");
                            statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                            StcLogger.print("StcEventSocket","RegisterAppEvt",String.format("statusCode=%d",statusCode));
                            fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_STATUS,6,"n/a");
                        }else{
                            statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                            StcLogger.print("StcEventSocket","RegisterAppEvt",String.format("statusCode=%d",statusCode));
                            fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_STATUS,statusCode,"n/a");
                        }
                        break;

                    case STC_EVENT_ID_AUTHORIZATION_COMPLETED:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_AUTHORIZATION_COMPLETED");
                        break;
                    // Starts a two-step exchange. The reason is saved in cloudEvtReason, then the
                    // control socket is asked for the login page URL. The URLs arrive later as
                    // STC_EVENT_ID_GET_LOGIN_PAGE_URL, which fires with the saved reason.
                    case STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED:
                    case STC_EVENT_ID_USER_REAUTHENTICATION_REQUIRED:
                        Log.e(TAG,"StcEventSocket - Received either STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED/STC_EVENT_ID_USER_REAUTHENTICATION_REQUIRED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        offset += 4;

                        if(STC_EVENT_ID_USER_AUTHENTICATION_REQUIRED == gotEvent){
                            cloudEvtReason = StcCloudEnumValueConverter.reason2Int(StcCloudAuthorizationReason.STC_USER_AUTHENTICATION_REQUIRED);
                        }else{
                            cloudEvtReason = StcCloudEnumValueConverter.reason2Int(StcCloudAuthorizationReason.STC_USER_REAUTHENTICATION_REQUIRED);
                        }

                        // Only the first registration's application id is used; the list is read
                        // under its lock and then released before the network call.
                        StcCloudData cloudData = null;
                        synchronized (cloudAuthorizationListenerList) {
                            if(!cloudAuthorizationListenerList.isEmpty()){
                                cloudData = cloudAuthorizationListenerList.get(0);
                            }
                        }
                        // With no registration there is no application id to request a URL for, so
                        // nothing is sent.
                        if(cloudData == null){
                            Log.e(TAG,"StcEventSocket - no cloud authorization listener registered");
                            break;
                        }
                        try {
                            // controlS is assigned only by setCloudAuthorizationListener. Because
                            // a registration exists here, that method has run at least once.
                            controlS.getLoginPageUrlFromCloud(cloudData.getAppId());
                        } catch (StcException e) {
                            Log.e("STCSDK", e.getMessage());
                            // A failed request is reported only to the first registration's
                            // listener, as STC_STATUS with STC_STATUS_FAILED.
                            cloudData.getAuthorizationListener().onCloudAuthorizationRequired(lib, new StcCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_STATUS, StcCloudStatusCode.STC_STATUS_FAILED));
                        }
                        break;

                    // The next three cases each forward one status word with their matching
                    // reason. invokeRegisteredCloudServiceListener then completes authorization on
                    // the control socket instead of calling the listener for registration and
                    // certificate reasons.
                    case STC_EVENT_ID_USER_REGISTRATION_REQUIRED:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_USER_REGISTRATION_REQUIRED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_USER_REGISTRATION_REQUIRED,statusCode,"n/a");
                        Log.e(TAG,"StcEventSocket - invoked fireCloudAuthorizationEvent() for STC_EVENT_ID_USER_REGISTRATION_REQUIRED");
                        break;
                    case STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_DEVICE_REGISTRATION_REQUIRED,statusCode,"n/a");
                        Log.e(TAG,"StcEventSocket - invoked fireCloudAuthorizationEvent() for STC_EVENT_ID_DEVICE_REGISTRATION_REQUIRED");
                        break;
                    // Application-registration-required goes straight to the listener, unlike the
                    // user and device registration cases.
                    case STC_EVENT_ID_APPLICATION_REGISTRATION_REQUIRED:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_APPLICATION_REGISTRATION_REQUIRED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_APPLICATION_REGISTRATION_REQUIRED,statusCode,"n/a");
                        Log.e(TAG,"StcEventSocket - invoked fireCloudAuthorizationEvent() for STC_EVENT_ID_APPLICATION_REGISTRATION_REQUIRED");
                        break;
                    case STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED:
                        Log.e(TAG,"StcEventSocket - Received either STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        fireCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_SESSION_CERTIFICATE_REQUIRED,statusCode,"n/a");
                        Log.e(TAG,"StcEventSocket - invoked fireCloudAuthorizationEvent() for STC_EVENT_ID_SESSION_CERTIFICATE_REQUIRED");
                        break;
                    // Layout: status (4), a 2-byte URL length at offset 4, then URL bytes starting
                    // at offset 10. For example, a length of 30 copies payload bytes 10 to 39, so
                    // at least 40 bytes must be present.
                    case STC_EVENT_ID_GET_LOGIN_PAGE_URL:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_GET_LOGIN_PAGE_URL");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        offset += 4;
                        int urlDataLength = StcIPCUtilities.wordToInt(buf,offset);

                        String allUrls;
                        // A zero or negative URL length ends the case without notifying anyone.
                        if(urlDataLength > 0){
                            // Moves past the 2-byte length and four further bytes to reach the URL
                            // text.
                            offset += 6;// to account for the additional 6 bytes of contents

                            // Rejects a missing payload or a length running past its end. The
                            // break leaves the switch, so the loop continues with the next event.
                            if(buf == null || urlDataLength > buf.length - offset){
                                Log.e(TAG, "StcEventSocket: STC_EVENT_ID_GET_LOGIN_PAGE_URL Event - unexpected URL data length");
                                callBack.threadError(-1);
                                break;
                            }

                            byte[] threeUrlBuffer = new byte[urlDataLength];
                            System.arraycopy(buf, offset, threeUrlBuffer, 0, urlDataLength);
                            // Decodes with the platform default charset.
                            allUrls = new String(threeUrlBuffer);
                            // Uses the int overload with the reason saved by the last
                            // authentication-required event. Before any such event, cloudEvtReason
                            // holds the int default 0.
                            fireCloudAuthorizationEvent(cloudEvtReason,statusCode,allUrls);
                            Log.e(TAG,"StcEventSocket - invoked fireCloudAuthorizationEvent() for STC_EVENT_ID_GET_LOGIN_PAGE_URL");
                        }
                        break;
                    // Both events forward one status word under STC_STATUS. The id-specific log
                    // lines are written both before and after firing.
                    case STC_EVENT_ID_CLOUD_AUTHORIZATION:
                    case STC_EVENT_ID_APPLICATION_REGISTRATION:
                        if(gotEvent == STC_EVENT_ID_APPLICATION_REGISTRATION){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_APPLICATION_REGISTRATION");
                        }

                        if(gotEvent == STC_EVENT_ID_CLOUD_AUTHORIZATION){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_CLOUD_AUTHORIZATION");
                        }
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        reason = StcCloudEnumValueConverter.reason2Int(StcCloudAuthorizationReason.STC_STATUS);
                        fireCloudAuthorizationEvent(reason,statusCode,"n/a");
                        if(gotEvent == STC_EVENT_ID_APPLICATION_REGISTRATION){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_APPLICATION_REGISTRATION");
                        }

                        if(gotEvent == STC_EVENT_ID_CLOUD_AUTHORIZATION){
                            Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_CLOUD_AUTHORIZATION");
                        }
                        break;
                    // Carries no status; 0 is passed as the status code with the
                    // connection-required reason.
                    case STC_EVENT_ID_INTERNET_CONNECTION_REQUIRED:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_INTERNET_CONNECTION_REQUIRED");
                        reason = StcCloudEnumValueConverter.reason2Int(StcCloudAuthorizationReason.STC_CLOUD_SERVICE_CONNECTION_REQUIRED);
                        fireCloudAuthorizationEvent(reason,0,"n/a");
                        break;
                    // Forwards its status word under STC_STATUS, like the application-registration
                    // case.
                    case STC_EVENT_ID_APPLICATION_INSTANCE_REGISTERED:
                        Log.e(TAG,"StcEventSocket - Received STC_EVENT_ID_APPLICATION_INSTANCE_REGISTERED");
                        statusCode = StcIPCUtilities.dWordToInt(buf,offset);
                        reason = StcCloudEnumValueConverter.reason2Int(StcCloudAuthorizationReason.STC_STATUS);
                        fireCloudAuthorizationEvent(reason,statusCode,"n/a");
                        break;

                    // Unknown ids are logged and reported with threadError(-1). Their payload was
                    // already consumed, so the next header read stays aligned.
                    default:
                    {
                        Log.e(TAG,String.format("StcEventSocket: failed to handle Event %d",gotEvent));
                        callBack.threadError(-1);
                    }
                    break;
				}
			} catch (IOException e) {
				// Any IOException in reading or dispatch ends the loop and is reported as
				// threadError(0).
				running = false;
				callBack.threadError(0);
			}
		
		}
	}

    /**
     * Control socket for cloud requests, null until setCloudAuthorizationListener first adds an
     * entry. The authentication branch of run and the registration and certificate reasons use it.
     */
    private StcControlSocket controlS = null;

    /**
     * @param listener Register an {@link StcCloudAuthorizationListener}.
     * WARNING: the listener will be retained in a list and not
     * garbage collected unless it is explicitly removed through
     * {@link removeCloudAuthorizationListener}
     */
    public void setCloudAuthorizationListener(StcCloudAuthorizationListener listener,StcApplicationId appId,StcControlSocket cntrlS){
        // getClass is called on the listener, so a null listener throws NullPointerException
        // before anything is stored.
        Log.v(TAG, String.format("setCloudAuthorizationListener %s",listener.getClass().toString()));

        synchronized (cloudAuthorizationListenerList) {
            // Duplicates are detected by identity. A duplicate returns before controlS is updated,
            // so the earlier control socket is kept.
            for(StcCloudData cloudData: cloudAuthorizationListenerList){
                if(cloudData.getAuthorizationListener() == listener){
                    return;
                }
            }
            StcCloudData cloudData = new StcCloudData(listener, appId);
            cloudAuthorizationListenerList.add(cloudData);
            // Each new registration replaces controlS for all entries, since a single field is
            // shared.
            controlS = cntrlS;
        }
    }

    /**
     * Delivers an int reason and status to every registration with a non-null listener. The lock
     * is held for the whole loop, including the callbacks, while iteration runs over a copy. A
     * listener that registers or removes on this thread therefore does not disturb the loop.
     */
    private void fireCloudAuthorizationEvent(int reason, int status, String urls){
        Log.d(TAG,"StcEventSocket.fireCloudAuthorizationEvent()");
        synchronized (cloudAuthorizationListenerList) {
            for(StcCloudData cloudData: new ArrayList<StcCloudData>(cloudAuthorizationListenerList)){
                StcCloudAuthorizationListener listener = cloudData.getAuthorizationListener();
                StcApplicationId appIdRecd = cloudData.getAppId();
                if(null != listener){
                    // Conversion happens per entry inside the loop, giving each listener its own
                    // enum values from the same ints.
                    StcCloudAuthorizationReason evtReason = StcCloudEnumValueConverter.int2Reason(reason);
                    StcCloudStatusCode statusCode = StcCloudEnumValueConverter.int2StatusCode(status);
                    invokeRegisteredCloudServiceListener(appIdRecd,evtReason,statusCode,urls,listener);
                    Log.d(TAG,"StcEventSocket.fireCloudAuthorizationEvent() - called invokeRegisteredCloudServiceListener");
                }
            }
        }
    }

    /** Removes the listener from the list maintained */
    public void removeCloudAuthorizationListener (StcCloudAuthorizationListener  listener){
        Log.d(TAG,"StcEventSocket.removeCloudAuthorizationListener()");
        synchronized (cloudAuthorizationListenerList) {
            // Searches from the end and removes at most one match; setCloudAuthorizationListener
            // allows only one entry per listener.
            for(int i = cloudAuthorizationListenerList.size() - 1; i >= 0; i--){
                StcCloudData cloudData = cloudAuthorizationListenerList.get(i);
                if(cloudData.getAuthorizationListener() == listener){
                    cloudAuthorizationListenerList.remove(i);
                    break;
                }
            }
        }

    }

    /**
     * Turns one cloud reason and status into an action for one listener. The action is either a
     * direct callback, URL splitting, or a completion request on controlS.
     */
    private void invokeRegisteredCloudServiceListener(StcApplicationId appIdRecd,
                                                      StcCloudAuthorizationReason evtReason,
                                                      StcCloudStatusCode statusCode,
                                                      String allUrls,
                                                      StcCloudAuthorizationListener listener){
        StcLogger.enter("STCSDK","StcEventSocket",String.format("status=%s reason=%s",statusCode,evtReason));
        try{

            switch(evtReason){

                case STC_STATUS:
                    StcCloudAuthorizationEvent evt;
                    // Under STC_STATUS only the listed progress and success codes reach the
                    // listener; every other status code is dropped here.
                    switch(statusCode){
                        case STC_PROGRESS_APPLICATION_REGISTRATION_COMPLETED:
                        case STC_PROGRESS_AUTHORIZATION_COMPLETED:
                        case STC_PROGRESS_APPLICATION_REGISTRATION:
                        case STC_STATUS_OK:
                        case STC_PROGRESS_CREATE_SESSION_CERTIFCATE:
                        case STC_APPLICATION_ALREADY_REGISTERED:
                            evt = new StcCloudAuthorizationEvent(evtReason,statusCode);
                            listener.onCloudAuthorizationRequired(lib, evt);
                            break;

                        default:
                            break;
                    }
                    break;

                case STC_SESSION_CERTIFICATE_REQUIRED:
                case STC_DEVICE_REGISTRATION_REQUIRED:
                case STC_USER_REGISTRATION_REQUIRED:
                    // Certificate and registration reasons are not shown to the listener. The
                    // control socket is asked to complete authorization with fixed token and type
                    // strings, and a StcException is caught below.
                    controlS.completeCloudAuthorization(evtReason,appIdRecd,"dummyaccesstoken","dummyaccesstype");
                    Log.d(TAG,"StcEventSocket.invokeRegisteredCloudServiceListener() - STC_USER_REGISTRATION_REQUIRED/STC_DEVICE_REGISTRATION_REQUIRED/STC_SESSION_CERTIFICATE_REQUIRED");
                    break;
                case STC_USER_AUTHENTICATION_REQUIRED:
                case STC_USER_REAUTHENTICATION_REQUIRED:
                    // allUrls holds three URLs joined by this separator. For example,
                    // "A[***]B[***]C" gives login "A", good "B" and bad "C". The first and last
                    // separators are used, so further separators inside the middle part stay in
                    // the good URL.
                    String urlSeparator = "[***]";
                    String loginPageUrl, goodOutcomeUrl, badOutcomeUrl;
                    int idxLoginPageUrlEnd, idxGoodUrlBegin, idxGoodUrlEnd, idxBadUrlBegin;
                    // 1. Extract the login page URL
                    idxLoginPageUrlEnd = allUrls.indexOf(urlSeparator);

                    // No separator means the text cannot be split, so the error is reported and
                    // the listener is not called.
                    if(idxLoginPageUrlEnd < 0){
                        Log.e(TAG, "StcEventSocket: STC_EVENT_ID_GET_LOGIN_PAGE_URL Event - unexpected URLs");
                        callBack.threadError(-1);
                        break;
                    }

                    idxGoodUrlBegin = idxLoginPageUrlEnd + urlSeparator.length();

                    // 2. Extract the good outcome URL. It ends at the last occurrence of the separator
                    idxGoodUrlEnd = allUrls.lastIndexOf(urlSeparator);

                    // Guards the last-separator search that bounds the good and bad URLs.
                    if(idxGoodUrlEnd < 0){
                        Log.e(TAG, "StcEventSocket: STC_EVENT_ID_GET_LOGIN_PAGE_URL Event - unexpected URLs");
                        callBack.threadError(-1);
                        break;
                    }

                    idxBadUrlBegin = idxGoodUrlEnd +  urlSeparator.length();

                    loginPageUrl = allUrls.substring(0, idxLoginPageUrlEnd);
                    goodOutcomeUrl = allUrls.substring(idxGoodUrlBegin,idxGoodUrlEnd);
                    badOutcomeUrl = allUrls.substring(idxBadUrlBegin);

                    // Only this path gives the listener the three URLs; every other event built
                    // here carries just a reason and status.
                    evt = new StcCloudAuthorizationEvent(evtReason,statusCode,loginPageUrl,goodOutcomeUrl,badOutcomeUrl);
                    listener.onCloudAuthorizationRequired(lib, evt);
                    Log.d(TAG,"StcEventSocket.invokeRegisteredCloudServiceListener() - STC_USER_AUTHENTICATION_REQUIRED/STC_USER_REAUTHENTICATION_REQUIRED occured");
                    break;

                // These reasons carry no extra data and are passed to the listener unchanged.
                case STC_APPLICATION_REGISTRATION_REQUIRED:
                case STC_CLOUD_SERVICE_CONNECTION_REQUIRED:
                case STC_EXISTING_CLOUD_AUTHORIZATION_EXIT_REQUIRED:
                    evt = new StcCloudAuthorizationEvent(evtReason,statusCode);
                    listener.onCloudAuthorizationRequired(lib, evt);
                    Log.d(TAG,"StcEventSocket.invokeRegisteredCloudServiceListener() - STC_APPLICATION_REGISTRATION_REQUIRED/STC_CLOUD_SERVICE_CONNECTION_REQUIRED/STC_EXISTING_CLOUD_AUTHORIZATION_EXIT_REQUIRED");
                    break;

                // Other reasons are ignored.
                default:

                    break;
            }
        }catch(StcException exc){
            Log.e(TAG,exc.getMessage());
            listener.onCloudAuthorizationRequired(lib, new StcCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_STATUS, StcCloudStatusCode.STC_STATUS_FAILED));
        }
    }

    /**
     * Int form of the reason saved by the latest authentication-required event; the login-URL
     * event uses it to choose between authentication and reauthentication.
     */
    private int cloudEvtReason;
    /**
     * Works like the int overload but takes the reason as an enum, and logs an error for an entry
     * whose listener is null.
     */
    private void fireCloudAuthorizationEvent(StcCloudAuthorizationReason evtReason, int status, String url){
        synchronized (cloudAuthorizationListenerList) {
            for(StcCloudData cloudData: new ArrayList<StcCloudData>(cloudAuthorizationListenerList)){
                StcCloudAuthorizationListener listener = cloudData.getAuthorizationListener();
                StcApplicationId appIdRecd = cloudData.getAppId();
                if(null != listener){
                    StcCloudStatusCode statusCode = StcCloudEnumValueConverter.int2StatusCode(status);
                    invokeRegisteredCloudServiceListener(appIdRecd,evtReason,statusCode,url,listener);
                    Log.d(TAG,"StcEventSocket.fireCloudAuthorizationEvent() -- called invokeRegisteredCloudServiceListener");
                }else{
                    StcLogger.error("StcEventSocket","fireCloudAuthorizationEvent()","listener is null");
                }
            }
        }


    }

    /**
     * Closes the transport shared with the event thread.
     */
    public void disconnect() throws StcException{
		m_localSocket.disconnect();
	}

	/**
	 * @param listener Register an {@link StcConnectionListener}. 
	 * WARNING: the listener will be retained in a list and not 
	 * garbage collected unless it is explicitly removed through
	 * {@link removeConnectionListener}
	 */
	public void setConnectionListener(StcConnectionListener listener){
		// Calls getClass for logging, so a null listener throws NullPointerException before the
		// list is touched.
		Log.v(TAG, String.format("setConnectionListener %s",listener.getClass().toString()));
		synchronized (connectionListenerList) {
			// Identity check, so registering the same object twice leaves one entry and one
			// notification per event.
			for(StcConnectionListener tempListener: connectionListenerList){
				if(tempListener == listener){
					// Connection Listener already registered
					return;
				}
			}
			connectionListenerList.add(listener);
		}
	}
	
	/**
	 * Same duplicate rule as setConnectionListener, applied to user-list listeners.
	 */
	public void setUserListListener(StcUserListListener listener){
		Log.v(TAG, String.format("setUserListListener %s",listener.getClass().toString()));
		synchronized (userListListenerList) {
			for(StcUserListListener tempListener: userListListenerList){
				if(tempListener == listener){
					// User List already set
					return;
				}
			}
			userListListenerList.add(listener);
		}
	}
	
	/**
	 * Same duplicate rule, applied to platform listeners.
	 */
	public void setPlatformListener(PlatformListener listener){
		Log.v(TAG, String.format("setPlatformListener %s",listener.getClass().toString()));
		synchronized (platformListenerList) {
			for(PlatformListener tempListener: platformListenerList){
				if(tempListener == listener){
					// Platform Listener already set
					return;
				}
			}
			platformListenerList.add(listener);
		}
	}

	/**
	 * Same duplicate rule, applied to stream listeners.
	 */
	public void setStreamListener(StreamListener listener){
		Log.v(TAG, String.format("setStreamListener %s",listener.getClass().toString()));
		synchronized (streamListenerList) {
			for(StreamListener tempListener: streamListenerList){
				if(tempListener == listener){
					// Stream Listener already set
					return;
				}
			}
			streamListenerList.add(listener);
		}
	}	
	
	/** Removes the listener from the list maintained */
	public void removeConnectionListener (StcConnectionListener listener){
		// A null argument throws from getClass. Otherwise at most one matching entry is removed,
		// searching from the end.
		Log.v(TAG, String.format("removeConnectionListener %s",listener.getClass().toString()));
		synchronized (connectionListenerList) {
			for(int i = connectionListenerList.size() - 1; i >= 0; i--){
				if(connectionListenerList.get(i) == listener){
					connectionListenerList.remove(i);
					break;
				}
			}
		}
	}

	/** Removes the listener from the list maintained */
	public void removeUserListListener (StcUserListListener listener){
		// Removes at most one entry, matched by identity.
		Log.v(TAG, String.format("removeUserListListener %s",listener.getClass().toString()));
		synchronized (userListListenerList) {
			for(int i = userListListenerList.size() - 1; i >= 0; i--){
				if(userListListenerList.get(i) == listener){
					userListListenerList.remove(i);
					break;
				}
			}
		}
	}	
	
	
	/** Removes the listener from the list maintained */
	public void removePlatformListener (PlatformListener listener){
		// Removes at most one entry, matched by identity.
		Log.v(TAG, String.format("removePlatformListener %s",listener.getClass().toString()));
		synchronized (platformListenerList) {
			for(int i = platformListenerList.size() - 1; i >= 0; i--){
				if(platformListenerList.get(i) == listener){
					platformListenerList.remove(i);
					break;
				}
			}
		}
	}
	
	/** Removes the listener from the list maintained */
	public void removeStreamListener (StreamListener listener){
		// Removes at most one entry, matched by identity.
		Log.v(TAG, String.format("removeStreamListener %s",listener.getClass().toString()));
		synchronized (streamListenerList) {
			for(int i = streamListenerList.size() - 1; i >= 0; i--){
				if(streamListenerList.get(i) == listener){
					streamListenerList.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * All the following functions will be invoked on our collector thread all listener implementations must be synchronized and must know that.
	 */
	private void fireUpdateEvent(EventObject event){
		// Runs on the event thread with the list locked. An empty list is only logged, and the
		// event is dropped.
		synchronized (userListListenerList) {
			if(userListListenerList.size() == 0){
				Log.v(TAG,"There are zero user list event listeners registered");
			}
			// Iterates a copy so a listener can add or remove itself during its callback without
			// breaking the loop.
			for(StcUserListListener listener : new ArrayList<StcUserListListener>(userListListenerList)){
				//firing Users changed event
				listener.userListUpdated((StcUpdateEvent)event);
			}
		}
	}
	
	private void fireResponseEvent(EventObject event){
		synchronized (connectionListenerList) {
			// Unlike user-list events, having no connection listener is reported through
			// threadError(-1).
			if(connectionListenerList.size() == 0){
				Log.e(TAG,"No Connection listeners registered!");
				callBack.threadError(-1);
			}
			// The cast matches the InviteResponseEvent built in run for this path.
			for(StcConnectionListener listener : new ArrayList<StcConnectionListener>(connectionListenerList)){
				listener.connectionCompleted((InviteResponseEvent)event);
			}
		}
	}
	
	private void fireRequestEvent(EventObject event){
		synchronized (connectionListenerList) {
			// Same empty-list reporting as fireResponseEvent, applied to invite requests.
			if(connectionListenerList.size() == 0){
				Log.e(TAG,"No Connection listeners registered!");
				callBack.threadError(-1);
			}
			// The cast matches the InviteRequestEvent built in run.
			for(StcConnectionListener listener : new ArrayList<StcConnectionListener>(connectionListenerList)){
				listener.connectionRequest((InviteRequestEvent)event);
			}
		}
	}

	/**
	 * No empty-list check; with no listeners the platform change is silently dropped.
	 */
	private void firePlatformEvent(){
		synchronized (platformListenerList) {
			for(PlatformListener listener : new ArrayList<PlatformListener>(platformListenerList)){
				// All listeners registered to be notified of the Platform Event 
				listener.platformChanged();
			}
		}
	}

	private void fireStreamEvent(EventObject event)
	{
		synchronized (streamListenerList) {
			// A missing stream listener is only logged as a warning, with no threadError call.
			if(streamListenerList.size() == 0){
				Log.w(TAG,"No Stream listeners registered!");
			}
			for(StreamListener listener : new ArrayList<StreamListener>(streamListenerList)){
				// The cast matches the StreamEvent built from the stream id and suspended flag.
				listener.streamSuspended((StreamEvent)event);
			}
		}
	}

}
