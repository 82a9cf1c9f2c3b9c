/*
 * Implements the library API mostly by delegating to an Ipc object built from a SocketFactory on
 * the given path, while keeping a little local state of its own. The constructor wires connection,
 * platform and cloud-authorization listeners into Ipc, reads the platform's availability and error
 * flags, and starts cloud authorization; if that start fails, the callback is told and no
 * exception is thrown. Platform changes arrive through platformChanged, which reads the flags
 * again and notifies registered platform listeners only when a flag changed. Start bundles are
 * turned into activity callbacks or a ParsedBundle value, and cloud pairing works by building
 * intents for an external activity and then completing with the token it returns.
 */
package com.intel.stc.ipc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.GenericIStcActivity;
import com.intel.stc.interfaces.IStcActivity;
import com.intel.stc.interfaces.IStcActivityOOB;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcUserListListener;
import com.intel.stc.lib.NFCSender;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcCloudStatusCode;
import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcExpirationTimes;
import com.intel.stc.utility.StcSocket;
import com.intel.stc.utility.StcUser;
import com.intel.stc.utility.StcLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StcLibImpl implements StcLib, PlatformListener {

    static final String TAG = "STCSDK";
    /**
     * Action of the intent built by both getCloudParingActivityIntent overloads.
     */
    private static final String INTENT_CLOUD_ACTIVITY = "com.intel.central.CloudAuthorizationActivity2";
    /**
     * Pending reauthorization intent, written by setReauthenticationRequired and consumed by
     * getReauthorizationIntent.
     */
    private Intent reAuthIntent = null;
    
    /**
     * Immutable result of parseStartMethod(Bundle). The constructor used decides the mode: server
     * when only userToInvite is set, client when inviterUuid and handle are set, normal when both
     * UUIDs are null. No constructor sets both UUIDs, so isServer and isClient are never both
     * true, and handle stays -1 outside the client case.
     */
    public class ParsedBundle {
	    public final UUID inviterUuid;
	    public final UUID userToInvite;
	    public final int handle;

	    public ParsedBundle() {
		    inviterUuid = null;
		    userToInvite = null;
		    handle = -1;
	    }	
	    public ParsedBundle(UUID userToInvite) {
		    this.userToInvite = userToInvite;
		    inviterUuid = null;
		    handle = -1;
	    }	
	    public ParsedBundle(UUID inviterUuid, int handle) {
		    this.inviterUuid = inviterUuid;
		    this.handle = handle;
		    userToInvite = null;
	    }
	    public UUID getInviterUuid() {
		    return inviterUuid;
	    }
	    public UUID getInvitedUuid() {
		    return userToInvite;
	    }
	    public int getInvitedHandle() {
		    return handle;
	    }	
	    public boolean isServer() {
		    if (userToInvite != null)
			    return true;
		    else
			    return false;
	    }	
	    public boolean isClient() {
		    if (inviterUuid != null)
			    return true;
		    else
			    return false;
	    }	
	    public boolean isNormal() {
		    if ((inviterUuid == null) && (userToInvite == null))
			    return true;
		    else
			    return false;
	    }
    }

    protected Ipc ipc;
    private NFCSender nfcSender;
	private ArrayList<PlatformListener> platformListenerList = new ArrayList<PlatformListener>();

    /**
     * Cached platform flags. Both start false and keep their last values whenever
     * queryPlatformState fails.
     */
    private boolean bPlatformAvailable=false;
    private boolean bPlatformHasError=false;

    final StcApplicationId mAppId;
    final UUID AppUuid;

    public StcLibImpl( StcApplicationId appId, String path, StcConnectionListener connListener, StcCloudAuthorizationListener callBack)
            throws StcException {
        mAppId = appId;
        // Ipc must exist before Init runs, because Init registers every listener on it.
        SocketFactory socketFactory = new SocketFactory( path );
        ipc = new Ipc(this, appId.appUuid, socketFactory );
        Init(appId,connListener, callBack);
        AppUuid = appId.appUuid;

        // Below API 14 nfcSender stays null; enableTapAware returns false on those versions before
        // it would use it.
        if( Build.VERSION.SDK_INT >= 14 )
            nfcSender = new NFCSender(ipc);
    }

	private void Init(StcApplicationId appId, StcConnectionListener connListener,
			StcCloudAuthorizationListener callBack) {
        ipc.setConnectionListener(connListener);
        // The flags are read before this object registers as platform listener, so platformChanged
        // always compares against a real starting state.
        queryPlatformState();
        ipc.setPlatformListener(this);
        ipc.addCloudAuthorizationEventsListener (callBack, appId);
		// A failed start is reported to callBack as STC_STATUS/STC_STATUS_FAILED with a null
		// source, and construction still succeeds.
		try {
			ipc.startCloudAuthorization(appId.appTypeId, appId.apiId, appId.apiKey);
		} catch (StcException exc) { 
			callBack.onCloudAuthorizationRequired(null, new StcCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_STATUS, 
						StcCloudStatusCode.STC_STATUS_FAILED));
		}
	}

	private void queryPlatformState() {
        try {
	        // Byte 0 carries availability and byte 1 carries the error flag; only a positive byte
	        // counts as true. For example, {1, 0} means available with no error.
	        byte [] ret = ipc.queryPlatformState();
            bPlatformAvailable = ret[0] > 0;
            bPlatformHasError = ret[1] > 0;
        }
		catch(StcException e) {Log.e(TAG, "failed queryPlatformState", e);}
	}

	@Override
    public boolean IsPlatformAvailable()
    {
        return bPlatformAvailable;
    }

    @Override
    public boolean PlatformHasError()
    {
        return bPlatformHasError;
    }

    /**
     * Dispatches to onStartNormal, onStartClient(OOB) or onStartServer(OOB) by casting callback to
     * IStcActivity or IStcActivityOOB, depending on mode and invitationType. A null callback
     * returns without any call.
     */
    @Override
    public void parseStartMethod(Context ctx, Bundle bundle, GenericIStcActivity callback) {

	UUID userUuid = null;
	int handle = -1;
	short type = -1;

	
	if (callback == null) {
		return;
	}

	try {
	    if (bundle == null) {
		    IStcActivity istcactivity = (IStcActivity)callback;
		    istcactivity.onStartNormal();
	    }
	    else {
		    // mode: 0 = normal, 1 = client, 2 = server; invitationType: 0 = regular, 1 = out-of-band
		    switch (bundle.getInt("mode")) {		
		    case StcConstants.NORMAL:
			    Log.v(TAG,"starting NORMAL");
			    IStcActivity istcactivity = (IStcActivity)callback;
			    istcactivity.onStartNormal(); 
			    break;	
		    case StcConstants.CLIENT:
			    Log.v(TAG,"starting CLIENT");
			    userUuid = UUID.fromString(bundle.getString("inviterID"));	
			    handle = bundle.getInt("connectionHandle");
			    // getShort gives 0 when the key is absent. A type that is neither
			    // INVITATION_DEFAULT nor INVITATION_NFC matches neither branch, so no start
			    // callback runs at all.
			    type = bundle.getShort("invitationType");
			    if (type == StcConstants.INVITATION_DEFAULT) {
				    IStcActivity clientActivity = (IStcActivity)callback;
				    clientActivity.onStartClient(userUuid,handle);
			    }
			    if (type == StcConstants.INVITATION_NFC) {
				    IStcActivityOOB istcactivityoob = (IStcActivityOOB)callback;
				    istcactivityoob.onStartClientOOB(userUuid,handle);
			    }			
			    break;
		    case StcConstants.SERVER:
			    Log.v(TAG,"starting SERVER");
			    // Server mode reads only the UUID and the invitation type; it takes no connection
			    // handle.
			    userUuid = UUID.fromString(bundle.getString("inviterID"));
			    type = bundle.getShort("invitationType");		
			    if (type == StcConstants.INVITATION_DEFAULT) {
				    IStcActivity serverActivity = (IStcActivity)callback;
				    serverActivity.onStartServer(userUuid);
			    }	
			    if (type == StcConstants.INVITATION_NFC) {
				    IStcActivityOOB istcactivityoob = (IStcActivityOOB)callback;
				    istcactivityoob.onStartServerOOB(userUuid);
			    }
			    break;
		    default:
			    Log.v(TAG,"defaulting, starting NORMAL");
			    IStcActivity defaultActivity = (IStcActivity)callback;
			    defaultActivity.onStartNormal();	
			    break;
		    }
	    }
	 }
	catch (Exception e) {
		Log.v(TAG,"error in parseStartMethod, starting NORMAL");
		IStcActivity fallbackActivity = (IStcActivity)callback;
		fallbackActivity.onStartNormal();	
	}
}

    @Override
    public ParsedBundle parseStartMethod(Bundle bundle) {

	UUID userUuid = null;
	int handle = -1;
	ParsedBundle parsed = null;

	try {
	    if (bundle == null) {
		    parsed = new ParsedBundle();
	    }
	    else {
		    switch (bundle.getInt("mode")) {		
		    case StcConstants.NORMAL:
			    Log.v(TAG,"starting NORMAL");
			    parsed = new ParsedBundle();
			    break;	
		    case StcConstants.CLIENT:
			    Log.v(TAG,"starting CLIENT");
			    userUuid = UUID.fromString(bundle.getString("inviterID"));	
			    handle = bundle.getInt("connectionHandle");
				parsed = new ParsedBundle(userUuid,handle);		
			    break;
		    case StcConstants.SERVER:
			    Log.v(TAG,"starting SERVER");
			    userUuid = UUID.fromString(bundle.getString("inviterID"));
			    // The "inviterID" value is stored as the invited user, so getInvitedUuid returns
			    // it and isServer is true.
			    parsed = new ParsedBundle(userUuid);		
			    break;
		    default:
			    Log.v(TAG,"defaulting, starting NORMAL");
			    parsed = new ParsedBundle();
			    break;
		    }
	    }
	 }
	 catch (Exception e) {
		 parsed = new ParsedBundle();
	 }
	return parsed;
    }	

    @Override
    public List<StcUser> getUserListWithoutAvatar() throws StcException {
        List<StcUser> tempList;
        tempList = ipc.getUserList();
        return tempList;
    }

    @Override
    public List<StcUser> getUserListWithAvatar() throws StcException {

        List<StcUser> userList = ipc.getUserList();
        
        // A null list is turned into an StcException with code 0.
        if(userList == null){
            throw new StcException("Userlist is null", 0);
        }
        
        // Each user costs one avatar query, keyed by the avatar MD5. A failed query sets only that
        // user's avatar to null and the loop continues.
        for (int i = 0; i < userList.size(); i++) {
            try {
                byte[] bytes = ipc.queryUserAvatar(userList.get(i)
                        .getAvatarMD5());
                userList.get(i).setAvatar(bytes);
            } catch (StcException e) {
                userList.get(i).setAvatar(null);
            }
        }
        return userList;
    }

    @Override
    public StcUser queryUser(UUID sessionUuid) throws StcException {
        return ipc.getUser(sessionUuid);
    }

    @Override
    public StcUser queryLocalUser() throws StcException {
        return ipc.queryLocalUser();
    }

    @Override
    public void disconnectFromPlatform() throws StcException {
        // If disconnect throws, removePlatformListener is skipped and this object stays registered
        // with Ipc.
        ipc.disconnect();
		ipc.removePlatformListener(this);
    }

    @Override
    public void setConnectionListener(StcConnectionListener listener) {
        ipc.setConnectionListener(listener);
    }

    @Override
    public void setUserListListener(StcUserListListener listener) {
        ipc.setUserListListener(listener);
    }

	@Override
	public void addPlatformListener(PlatformListener listener) {
		// No null or duplicate check is made; a listener added twice is notified twice per event.
		platformListenerList.add(listener);
	}

	@Override
    public void removeConnectionListener(StcConnectionListener listener) {
        ipc.removeConnectionListener(listener);
    }

    @Override
    public void removeUserListListener(StcUserListListener listener) {
        ipc.removeUserListListener(listener);
    }

	@Override
	public void removePlatformListener(PlatformListener listener) {
		// Scans from the end and removes only the last entry matching by identity, so a listener
		// added twice stays registered once.
		for(int i = platformListenerList.size()-1; i >= 0; i--) {
			if(platformListenerList.get(i) == listener) {
				platformListenerList.remove(i);
				break;
			}
		}
	}

	@Override
    public int inviteUser(UUID sessionUuid, short invitationType)
    throws StcException {
        // Same as the three-argument overload with null invitation options.
        return ipc.connectToUser(sessionUuid, invitationType, null);
    }

    @Override
    public int inviteUser(UUID sessionUuid, short invitationType,
            Bundle invitationOptions) throws StcException {
        return ipc.connectToUser(sessionUuid, invitationType, invitationOptions);
    }

    @Override
    public StcSocket acceptInvitation(UUID sessionUuid, int connectionHandle
    ) throws StcException {
        // Ipc.acceptConnection takes the handle first and the session UUID second, the reverse of
        // this method's parameters.
        return new StcSocket(ipc.acceptConnection(connectionHandle, sessionUuid));
    }

    @Override
    public void rejectInvitation(int handle) throws StcException {
        ipc.rejectConnection(handle);
    }

    @Override
    public StcSocket getPreparedSocket(
        UUID sessionUuid, int connectionHandle) throws StcException {
            return new StcSocket(ipc.getPreparedSocket(sessionUuid,connectionHandle));
    }

	@Override
	public void platformChanged() {		
		boolean bOldAvailable = bPlatformAvailable;
		boolean bOldError =bPlatformHasError;
		queryPlatformState();
		// For example, if availability was false and the new query reports it true, listeners
		// fire. If the query throws, the flags are unchanged and nothing fires.
		if(bOldAvailable != bPlatformAvailable || bOldError !=bPlatformHasError ) {
			firePlatformEvent();
		}
	}

	private void firePlatformEvent() {
		// A copy is iterated, so a listener may add or remove platform listeners during the callback.
		for(PlatformListener listener: new ArrayList<PlatformListener>(platformListenerList)) {
			listener.platformChanged();
		}
	}
	
	/**
	 * Returns false below API 14, when the device has no NFC adapter, or when the local user query
	 * fails. Otherwise it gives NFCSender the app and session UUIDs before registering it for the
	 * activity.
	 */
	@Override
    public boolean enableTapAware( Activity activity ) {
		
		if( Build.VERSION.SDK_INT < 14 )
			return false;
		
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(activity );

		if( mNfcAdapter == null ) 
			return false;

        StcUser stcUser = null;
        try {
            stcUser = queryLocalUser();
        } catch (StcException stcException) {
			Log.e(TAG, "StcException - " + stcException);
            return false;
        }
		
		UUID SessionUuid = stcUser.getSessionUuid();
        nfcSender.setParameters( AppUuid, SessionUuid );
        // The same NFCSender serves both as the NDEF push message source and as the push-complete
        // listener.
        mNfcAdapter.setNdefPushMessageCallback( nfcSender, activity);
        mNfcAdapter.setOnNdefPushCompleteCallback(nfcSender, activity);
		
		return true;
	}

	@Override
	public void registerApplicationWithCloud() throws StcException {
	    ipc.registerApplicationWithCloud(mAppId);
	}

	@Override
	public void addCloudAuthorizationListener(StcCloudAuthorizationListener listener,
			StcApplicationId appId) {
		StcLogger.enter("StcLibImpl", "addCloudAuthorizationListener()");
		try {
			// Registers the listener and starts authorization again. Any failure is reported to
			// this listener with this object as the source instead of being thrown.
			ipc.addCloudAuthorizationEventsListener (listener, appId);
		    ipc.startCloudAuthorization(appId.appTypeId, appId.apiId, appId.apiKey);
		} catch (StcException exc) { 
			Log.e(TAG, exc.getMessage());
			listener.onCloudAuthorizationRequired(this, new StcCloudAuthorizationEvent(StcCloudAuthorizationReason.STC_STATUS,
						StcCloudStatusCode.STC_STATUS_FAILED));
		}
		StcLogger.exit("StcLibImpl", "addCloudAuthorizationListener()");
	}

	public void removeCloudAuthorizationListener(StcCloudAuthorizationListener listener) {
		StcLogger.enter("StcLibImpl", "removeCloudAuthorizationListener()");
		ipc.removeCloudAuthorizationEventListener (listener);
		StcLogger.exit("StcLibImpl", "removeCloudAuthorizationListener()");		
	}

	@Override
	public Intent getCloudParingActivityIntent(
			StcCloudAuthorizationEvent evt) {
		// The event is ignored here; the intent carries only the action.
		Intent i = new Intent(INTENT_CLOUD_ACTIVITY);
		return i;
	}

	@Override
	public Intent getCloudParingActivityIntent(
			StcCloudAuthorizationEvent evt, String serviceIntent) {
		Intent i = new Intent(INTENT_CLOUD_ACTIVITY);
		// NEW_TASK lets the intent be started from outside an activity, such as from the service
		// named in "_startFromService".
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle b=new Bundle();
		b.putString("_startFromService", serviceIntent);
		// Three outcomes: reauthentication adds "_reauthenticate" plus the URLs, a missing cloud
		// connection adds only "_noConnection" and returns early without URLs, and any other
		// reason adds just the URLs.
		if (evt.reasonCode == StcCloudAuthorizationReason.STC_USER_REAUTHENTICATION_REQUIRED)
			b.putBoolean("_reauthenticate", true);
		else 
			if (evt.reasonCode == StcCloudAuthorizationReason.STC_CLOUD_SERVICE_CONNECTION_REQUIRED) {
				b.putBoolean("_noConnection", true);
				i.putExtras(b);
				return i;
			}

		b.putString("_goodUrl", evt.goodOutcomeUrl);
		b.putString("_badUrl", evt.badOutcomeUrl);
		b.putString("_loginUrl", evt.loginPageUrl);
	    StcLogger.print("STCSDK", "getCloudParingActivity()", 
	    		String.format("LoginPageURL: %s, GoodOutcomeURL: %s", evt.loginPageUrl, evt.goodOutcomeUrl));
		i.putExtras(b);		
		return i;
	}

	@Override
	public void completeCloudAuthorization(Bundle result) throws StcException {
		
		// Expects "_secretKey" to be a two-element string array [accessToken, tokenType], both
		// non-null. For example, {"t1", "t2"} is forwarded; a missing key, a wrong length or a
		// null entry throws with the ordinal of STC_ERROR_CLOUD_AUTHORIZATION_FAILED.
		if (result != null && result.containsKey("_secretKey")) {
			String [] token = result.getStringArray("_secretKey");
						
			if (token!= null && token.length==2){
				String accessToken = token[0];
				String tokenType = token[1];
				if(accessToken != null && tokenType != null){
					this.completeCloudAuthorization(accessToken, tokenType);		
					return;
				}
			}
		}
			throw new StcException("Secret Key not found. Invalid Bundle result", StcCloudStatusCode.STC_ERROR_CLOUD_AUTHORIZATION_FAILED.ordinal());		
	}

	@Override
	public void completeCloudAuthorization(String accessToken, String tokenType)
			throws StcException {	
		    ipc.completeCloudAuthorization(mAppId, accessToken, tokenType);
	}

	/**
	 * Synchronized like the getter that consumes the intent, so a new intent is not cleared unseen.
	 */
	public synchronized void setReauthenticationRequired(StcCloudAuthorizationEvent evt, String serviceIntent) {
		// The intent is built at once from the event's reason and URLs, and it replaces any
		// earlier intent that was never consumed.
		reAuthIntent = getCloudParingActivityIntent(evt, serviceIntent);
	}
	
	/**
	 * One-shot: the caller gets a clone and the field is cleared, so a second call returns null
	 * until setReauthenticationRequired runs again.
	 */
	public synchronized Intent getReauthorizationIntent() {
		if (reAuthIntent == null)
			return null;

		Intent ret = (Intent) reAuthIntent.clone();
		reAuthIntent = null;
		return ret;
	}
	
	@Override
	public StcExpirationTimes getExpirationTimes() throws StcException {
		return ipc.getExpirationTimes();
	}

	@Override
	public void writeAgentLog(UUID target, int level, int acl, String appName, int pid, byte[] metadata)
			throws StcException {
		// Arguments are forwarded to Ipc unchanged.
		ipc.writeAgentLog(target, level, acl, appName, pid, metadata);
	}

}
