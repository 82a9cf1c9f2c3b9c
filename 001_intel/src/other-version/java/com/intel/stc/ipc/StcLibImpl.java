/*
 * Adapts the StcLib interface onto an Ipc channel to the platform, with most methods forwarding
 * straight to ipc and some acting only when the factory schedule reports an in-process platform.
 * The constructor builds the Ipc, reads the platform availability and error flags, then registers
 * itself as the Ipc's platform listener. When the platform signals a change, platformChanged
 * re-reads those flags and passes the event on to the listeners added here, but only if either
 * flag moved. Start bundles are decoded into activity callbacks or StcParsedBundle values, and
 * discovery-node calls derive a hashed node id from a namespace UUID and a node name.
 */
package com.intel.stc.ipc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.CloudEventListener;
import com.intel.stc.interfaces.GenericIStcActivity;
import com.intel.stc.interfaces.IStcActivity;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcDiscoveryNodeUpdateEventListener;
import com.intel.stc.interfaces.StcIncomingOOBSignalListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.interfaces.StcUserUpdateListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.lib.StcParsedBundle;
import com.intel.stc.slib.StcLibFactory;
import com.intel.stc.utility.LoginURIProperties;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcSession;
import com.intel.stc.utility.StcSocket;
import com.intel.stc.utility.StcUser;
import com.intel.stc.utility.StcLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class StcLibImpl implements StcLib, PlatformListener {

	/**
	 * Channel to the platform that nearly every method delegates to; it is created once in the
	 * constructor and never replaced.
	 */
	protected Ipc ipc;
	/**
	 * Listeners notified by firePlatformEvent; this list is kept here, separate from the listener
	 * lists held inside ipc.
	 */
	private ArrayList<PlatformListener> platformListenerList = new ArrayList<PlatformListener>();
	final static String TAG = "STCSDK";
	/**
	 * Application identity: allowCloudTransport decides whether the constructor registers with the
	 * cloud, and clientId is passed to the cloud authorization and registration calls below.
	 */
	final StcApplicationId mAppId;
	
	private static final String INTENT_CLOUD_ACTIVITY = "com.intel.central.CloudAuthorizationActivity";
	private Intent reAuthIntent = null;
	
	public StcLibImpl(StcApplicationId appId, String address,
			StcConnectionListener connectionListener) throws StcException {

		mAppId = appId;
		ipc = new Ipc(this, appId.appId, new SocketFactory(address));
		ipc.setConnectionListener(connectionListener);
		// The flags are read before this object becomes the platform listener, so the first
		// platformChanged comparison has real starting values to compare against.
		queryPlatformState();
		
		ipc.setPlatformListener(this);
		
		// IF CLOUD TRANSPORT ... REGISTER THE APP WITH PLATFORM
		if (mAppId.allowCloudTransport)
		{
			ipc.cloudRegisterApplication(mAppId.clientId, mAppId.clientSecret,
					mAppId.allowCloudTransport);
		}
	}

	@Override
	public CurPlatformType getCurPlatformType() {
		// The result comes from the factory's current schedule code, not from ipc; any code other
		// than the two started states counts as uninitialized.
		StcLibFactory.ScheduleCode s = StcLibFactory.getCurScheduleCode();

		switch (s) {
		case outOfProcStarted:
			return CurPlatformType.OUT_OF_PROC;
		case inProcStarted:
			return CurPlatformType.IN_PROC;
		default:
			return CurPlatformType.UNINITIALIZED;
		}
	}

	// Platform availability flag
	private boolean bPlatformAvailable = false;

	// Platform error flag
	private boolean bPlatformHasError = false;

	/**
	 * Reads a reply of at least two bytes: byte 0 above zero means available, byte 1 above zero
	 * means error. On StcException both flags keep their previous values, so platformChanged then
	 * sees no change and fires nothing.
	 */
	private void queryPlatformState() {
		try {
			byte[] res = ipc.queryPlatformState();
			bPlatformAvailable = (res[0] > 0);
			bPlatformHasError = (res[1] > 0);
		} catch (StcException e) {
			StcLog.error(TAG, TAG, "failed queryPlatformState", e);
		}
	}

	@Override
	public boolean IsPlatformAvailable() {
		return bPlatformAvailable;
	}

	@Override
	public boolean PlatformHasError() {
		return bPlatformHasError;
	}

	@Override
	public void parseStartMethod(Context context, Bundle ibundle,
			GenericIStcActivity activity) {
		// With no activity there is nothing to call back, so the bundle is ignored.
		if (activity == null)
			return;

		UUID inviter = null;
		int connectionHandle = -1;

		int mode = -1;
		try {
			// A null bundle is treated as a plain launch.
			if (ibundle == null) {
				((IStcActivity) activity).onStartNormal();
			} else {
				// Bundle.getInt yields 0 when "mode" is absent, and any value matching none of the
				// three constants falls to the default normal start.
				mode = ibundle.getInt("mode");
				switch (mode) {
				case StcConstants.NORMAL:
					// normal mode
					StcLog.log(TAG, TAG, "starting NORMAL");
					((IStcActivity) activity).onStartNormal();
					break;
				case StcConstants.CLIENT:
					StcLog.log(TAG, TAG, "starting CLIENT");
					// UUID.fromString throws on a missing or malformed inviterID; the catch below
					// then turns the launch into a normal start.
					inviter = UUID.fromString(ibundle.getString("inviterID"));
					connectionHandle = ibundle.getInt("connectionHandle");
					((IStcActivity) activity).onStartClient(inviter,
							connectionHandle);
					break;
				case StcConstants.SERVER:
					// server mode
					StcLog.log(TAG, TAG, "starting SERVER");
					inviter = UUID.fromString(ibundle.getString("inviterID"));
					((IStcActivity) activity).onStartServer(inviter);
					break;
				default:
					StcLog.log(TAG, TAG, "defaulting, starting NORMAL");
					((IStcActivity) activity).onStartNormal();
				}
			}
		} catch (Exception ex) {
			// Any exception in the try block, including one thrown by a client or server callback
			// that has already run, leads to onStartNormal, so the activity can receive two start
			// callbacks.
			StcLog.log(TAG, TAG, "error in parseStartMethod, starting NORMAL");
			((IStcActivity) activity).onStartNormal();
		}
	}

	/**
	 * Decodes the same keys as the callback version but returns a value: a no-argument
	 * StcParsedBundle for a null, normal, unknown or unparsable bundle, one with inviter and
	 * handle for CLIENT, and one with only the inviter for SERVER. Every path assigns a bundle, so
	 * null is never returned.
	 */
	@Override
	public StcParsedBundle parseStartMethod(Bundle ibundle) {

		UUID inviter = null;
		int connectionHandle = -1;

		int mode = -1;

		StcParsedBundle parsedBundle = null;

		try {
			if (ibundle == null) {
				parsedBundle = new StcParsedBundle();
			} else {
				mode = ibundle.getInt("mode");
				switch (mode) {
				case StcConstants.NORMAL:
					// normal mode
					StcLog.log(TAG, TAG, "starting NORMAL");
					parsedBundle = new StcParsedBundle();
					break;
				case StcConstants.CLIENT:
					StcLog.log(TAG, TAG, "starting CLIENT");
					inviter = UUID.fromString(ibundle.getString("inviterID"));
					connectionHandle = ibundle.getInt("connectionHandle");
					parsedBundle = new StcParsedBundle(inviter, connectionHandle);
					break;
				case StcConstants.SERVER:
					// server mode
					StcLog.log(TAG, TAG, "starting SERVER");
					inviter = UUID.fromString(ibundle.getString("inviterID"));
					parsedBundle = new StcParsedBundle(inviter);
					break;
				default:
					StcLog.log(TAG, TAG, "defaulting, starting NORMAL");
					parsedBundle = new StcParsedBundle();
				}
			}
		} catch (Exception ex) {
			parsedBundle = new StcParsedBundle();
		}

		return parsedBundle;
	}

	@Override
	public boolean setUserName(String userName) throws StcException {
		// The command is sent only when the platform runs in process; otherwise, or for a null
		// name, false is returned without contacting ipc.
		if (getCurPlatformType() != CurPlatformType.IN_PROC || userName == null)
			return false;

		ipc.qcCommandSetUserName(userName);
		return true;
	}

	@Override
	public boolean setAvatar(Bitmap bm) throws StcException {
		if (getCurPlatformType() != CurPlatformType.IN_PROC || bm == null)
			return false;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect; if compression fails,
			// false is returned before anything is sent.
			if (!bm.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
				return false;
			}
			byte[] array = stream.toByteArray();

			ipc.qcCommandSetAvatar(array);

		} catch (OutOfMemoryError ex) {
			// Any failure, including running out of memory on a large bitmap or an StcException
			// from ipc, is reported as false rather than thrown.
			return false;
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	private boolean bIsUnboxed = false;

	@Override
	public boolean isUnboxed() throws StcException {
		// Only a true answer is cached: once the platform reports unboxed, ipc is no longer asked,
		// while a false answer is asked for again on every call.
		if (!bIsUnboxed)
			bIsUnboxed = ipc.isUnboxed();
		return bIsUnboxed;
	}

	@Override
	public String queryPlatformVersion() throws StcException {
		return ipc.queryPlatformVersion();
	}

	@Override
	public List<StcSession> getSessionListWithoutAvatar() throws StcException {
		List<StcSession> userlist = ipc.getSessionList();
		// Walks from the end so that removing an offline entry does not shift the indexes still to
		// be visited; the list from ipc is filtered in place and returned.
		for (int i = userlist.size() - 1; i >= 0; i--) {
			if (!userlist.get(i).isOnline()) {
				userlist.remove(i);
			}
		}
		return userlist;
	}

	@Override
	public List<StcSession> getSessionListWithAvatar() throws StcException {
		List<StcSession> userlist = getSessionListWithoutAvatar();

		if (userlist == null)
			throw new StcException("Userlist is null", 0);

		// Each session's avatar is fetched by its hash; a failed fetch leaves that one session
		// with a null avatar instead of failing the whole list.
		for (int i = 0; i < userlist.size(); i++) {
			try {
				byte[] avatar = ipc.queryUserAvatar(userlist.get(i)
						.getAvatarHash(), false);
				userlist.get(i).setAvatar(avatar);
			} catch (StcException e) {
				userlist.get(i).setAvatar(null);
			}
		}
		return userlist;
	}

	@Override
	public StcSession querySession(UUID userId) throws StcException {
		return ipc.getSession(userId, false);
	}

	@Override
	public StcSession queryLocalSession() throws StcException {
		return ipc.queryLocalSession();
	}

	@Override
	public void disconnectFromPlatform() throws StcException {
		ipc.disconnect();
		// ipc is disconnected first, and only then is this object removed as its platform
		// listener.
		ipc.removePlatformListener(this);
	}

	@Override
	public void setConnectionListener(
			StcConnectionListener ConnectionListener) {
		ipc.setConnectionListener(ConnectionListener);
	}

	@Override
	public void setStcSessionListListener(
			StcSessionUpdateListener StcUserUpdateListener) {
		ipc.setStcSessionListListener(StcUserUpdateListener);
	}

	@Override
	public void addLocalSessionListener(
			StcLocalSessionUpdateListener StcLocalUserUpdateListener) {
		ipc.addLocalSessionListener(StcLocalUserUpdateListener);
	}

	@Override
	public void addStcUserListListener(
			StcUserUpdateListener StcUserUpdateListener) {
		ipc.addUserUpdateListener(StcUserUpdateListener);
	}

	@Override
	public void removeStcUserListListener(
			StcUserUpdateListener StcUserUpdateListener) {
		ipc.removeUserUpdateListener(StcUserUpdateListener);
	}

	@Override
	public void addPlatformListener(PlatformListener PlatformListener) {
		platformListenerList.add(PlatformListener);
	}

	@Override
	public void removeConnectionListener(
			StcConnectionListener ConnectionListener) {
		ipc.removeConnectionListener(ConnectionListener);
	}

	@Override
	public void removeStcSessionListListener(
			StcSessionUpdateListener StcUserUpdateListener) {
		ipc.removeStcSessionListListener(StcUserUpdateListener);

	}

	@Override
	public void removeLocalSessionListener(
			StcLocalSessionUpdateListener StcLocalUserUpdateListener) {
		ipc.removeLocalSessionListener(StcLocalUserUpdateListener);
	}

	@Override
	public void removePlatformListener(PlatformListener PlatformListener) {
		// Matches by identity and removes only the last matching entry, so a listener added twice
		// needs two removals; an unknown listener is ignored.
		for (int i = platformListenerList.size() - 1; i >= 0; i--) {
			if (platformListenerList.get(i) == PlatformListener) {
				platformListenerList.remove(i);
				break;
			}
		}
	}

	@Override
	public int inviteSession(UUID userId, short port) throws StcException {
		return ipc.connectToSession(userId, port);
	}

	/**
	 * Forwards to the same connectToSession call as inviteSession, so the two methods behave
	 * identically.
	 */
	@Override
	public int inviteUser(UUID userId, short port) throws StcException {
		return ipc.connectToSession(userId, port);
	}


	@Override
	public int inviteSession(UUID userId, byte[] buffer, short port) throws StcException {
		return ipc.connectToSession(userId, buffer, port);
	}

	@Override
	public StcSocket acceptInvitation(UUID sessionId, int handle)	throws StcException {

		// The connection accepted by ipc for this handle is wrapped in an StcSocket for the
		// caller.
		return new StcSocket(ipc.acceptConnection(handle, sessionId));
	}

	@Override
	public void rejectInvitation(int handle) throws StcException {

		ipc.rejectConnection(handle);
	}

	@Override
	public StcSocket getPreparedSocket(UUID sessionId, int handle) throws StcException {
		return new StcSocket(ipc.getPreparedSocket(sessionId, handle));
	}

	/**
	 * Called by ipc when the platform reports a change. For example, availability going from false
	 * to true with the error flag unchanged fires every listener once; a report that leaves both
	 * flags as they were fires nothing.
	 */
	@Override
	public void platformChanged() {
		boolean prevPlatformAvailable = bPlatformAvailable;
		boolean prevPlatformHasError = bPlatformHasError;

		queryPlatformState();

		if ((prevPlatformAvailable != bPlatformAvailable)
				|| (prevPlatformHasError != bPlatformHasError)) {
			firePlatformEvent();
		}
	}

	private void firePlatformEvent() {
		// Listeners run in the order they were added, over a copy, so a listener may remove itself.
		for (PlatformListener l : new ArrayList<PlatformListener>(platformListenerList)) {
			l.platformChanged();
		}
	}

	@Override
	public int setSessionName(String sessionName) throws StcException {
		// -1 means the command was not sent, either because the platform is not in process or
		// because the name is null.
		if (getCurPlatformType() != CurPlatformType.IN_PROC
				|| sessionName == null)
			return -1;

		return ipc.qcCommandSetSessionName(sessionName);
	}

	@Override
	public StcUser queryRegisteredUser(UUID userId) throws StcException {
		// null is returned without contacting ipc when the platform is not in process or the id is
		// null.
		if (getCurPlatformType() != CurPlatformType.IN_PROC || userId == null)
			return null;

		return ipc.qcCommandQueryUser(userId);
	}

	@Override
	public List<StcUser> queryRegisteredUsers() throws StcException {
		if (getCurPlatformType() != CurPlatformType.IN_PROC)
			return null;

		return ipc.qcCommandQueryUsers();

	}

	@Override
	public int setCloudTransportEnabled(boolean bEnabled) throws StcException {
		if (getCurPlatformType() != CurPlatformType.IN_PROC)
		{
			return -1;
		}
		return ipc.qcCommandSetCloudTransportEnabled(bEnabled);
	}

	@Override
	public int queryCloudTransportEnabled() throws StcException {
		if (getCurPlatformType() != CurPlatformType.IN_PROC)
		{
			return -1;
		}

		return ipc.qcCommandQueryCloudTransportEnabled();
	}

	@Override
	public int queryLoginURI(LoginURIProperties loginURIProperties) throws StcException {
		// The properties travel to the platform as their XML form.
		return ipc.queryLoginURI(loginURIProperties.getXML());
	}

	@Override
	public int checkCloudAuthorization() throws StcException {
		return ipc.checkCloudAuthorization(mAppId.clientId);
	}

	@Override
	public int queryRegistrationStatus() throws StcException {
		return ipc.queryRegistrationStatus();
	}

	@Override
	public int registerWithCloud(String authorizationCode) throws StcException {
		return ipc.registerWithCloud(mAppId.clientId, authorizationCode);

	}

	@Override
	public int registerWithCloudAsync(String authorizationCode) throws StcException {
		return ipc.registerWithCloudAsync(mAppId.clientId, authorizationCode);
	}

	@Override
	public int setHttpProxy() throws StcException {
		StcLog.WriteAgentLog(this, "",
			2, 
			7,
			"setHttpProxy method is not implemented.", 0, null);

		throw new UnsupportedOperationException();
	}

	@Override
	public void addCloudEventListener(CloudEventListener CloudEventListener) {
		ipc.addCloudEventListener(CloudEventListener);		
	}

	@Override
	public void removeCloudEventListener(CloudEventListener CloudEventListener) {
		ipc.removeCloudEventListener(CloudEventListener);
	}
	
	/**
	 * Upper-cases the UUID text and wraps it in braces; this exact string is also passed to ipc as
	 * the namespace.
	 */
	private static String getNameSpace(UUID nsid){
		StringBuilder nsb = new StringBuilder("{");
		nsb.append(nsid.toString().toUpperCase());
		nsb.append("}");
		return nsb.toString();
	}
	
	/**
	 * Builds "CCF" + namespace + "-" + name with both parts upper-cased, hashes its UTF-8 bytes
	 * with SHA-256, and returns "CCFv1-" followed by the Base64 of the 32-byte digest (44
	 * characters, with no line breaks because of NO_WRAP). Names that differ only in case give the
	 * same id, and the flags do not enter the hash.
	 */
	private static String getNodeId(String ns, String nn, EnumSet<NodeFlags> flags){
		StringBuilder gID = new StringBuilder("");
		gID.append("CCF");
		gID.append(ns.toUpperCase());
		gID.append("-");
		gID.append(nn.toUpperCase());
		
		byte[] bHash;
		MessageDigest eDigest = null;
		try {
			 eDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		eDigest.reset();
		try {
			bHash = eDigest.digest(gID.toString().getBytes("UTF-8"));
			String base64V = Base64.encodeToString(bHash, Base64.NO_WRAP);
			StringBuilder ret = new StringBuilder("");
			ret.append("CCFv1");
			ret.append("-");
			ret.append(base64V);
			return ret.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Adds up getValue for each flag in the set; an empty set gives 0, and because an EnumSet
	 * holds each constant at most once, no value is counted twice.
	 */
	private static int getSubFlags(EnumSet<NodeFlags> flags){
		int iSubFlags = 0;
		for (NodeFlags iterator : flags) {
			iSubFlags += iterator.getValue();
		}
		return iSubFlags;
	}

	@Override
	public int createDiscoveryNode(
			UUID nsUuid,
			String nodeName,
			EnumSet<NodeFlags> sub) throws StcException {

		StcLog.debug(TAG, "createDiscoveryNode", "Creating DN " + nodeName);
		
		// Create, join and leave all derive the namespace, node id and flag sum in the same way,
		// so calls with equal arguments address the same node.
		String ns = getNameSpace(nsUuid);
		String nid = getNodeId(ns, nodeName, sub);
		int iSubFlags = getSubFlags(sub);
		return ipc.createDiscoveryNode(nid, ns, nodeName, iSubFlags);
	}

	@Override
	public int joinDiscoveryNode(
			UUID nsUuid, 
			String nodeName,
			EnumSet<NodeFlags> sub) throws StcException {
		StcLog.debug(TAG, "joinDiscoveryNode", "Joining DN " + nodeName);
		
		String ns = getNameSpace(nsUuid);
		String nid = getNodeId(ns, nodeName, sub);
		int iSubFlags = getSubFlags(sub);
		return ipc.joinDiscoveryNode(nid, ns, nodeName, iSubFlags);
	}

	@Override
	public int leaveDiscoveryNode(
			UUID nsUuid, 
			String nodeName,
			EnumSet<NodeFlags> sub) throws StcException {
		StcLog.debug(TAG, "leaveDiscoveryNode", "Leaving DN " + nodeName);
		
		String ns = getNameSpace(nsUuid);
		String nid = getNodeId(ns, nodeName, sub);
		int iSubFlags = getSubFlags(sub);
		// Leaving sends only the flag sum and the node id; the namespace and name are used only to
		// derive the id.
		return ipc.leaveDiscoveryNode(iSubFlags, nid);
	}

	@Override
	public int queryDiscoveryNodeServiceStatus() throws StcException {
		
		return ipc.queryDiscoveryNodeServiceStatus();
	}
	
	@Override
	public void addStcDiscoveryNodeUpdateEventListener(
			StcDiscoveryNodeUpdateEventListener eventListener) {
		ipc.addStcDiscoveryNodeUpdateEventListener(eventListener);
	}
	
	@Override
	public void removeStcDiscoveryNodeUpdateEventListener(
			StcDiscoveryNodeUpdateEventListener eventListener) {
		ipc.removeStcDiscoveryNodeUpdateEventListener(eventListener);
	}

	@Override
	public String querySDKVersion() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean startAgent(UUID uuid, String imageName, int port,
			String instanceInfo, int type, int lib, boolean wait) throws StcException {
		// The agent UUID is sent as lower-case text, and true is returned whenever ipc does not
		// throw.
		String uuidStr = uuid.toString().toLowerCase();
		ipc.qcCommandStartAgent(uuidStr, 
				 imageName, port, instanceInfo, type, lib, wait);
		return true;
	}

	@Override
	public boolean stopAgent(UUID uuid) throws StcException {
		String uuidStr = uuid.toString().toLowerCase();
		ipc.qcCommandStopAgent(uuidStr);
		return true;
	}

	@Override
	public boolean writeAgentLog(UUID uuid, int iLogLevel, int iLogCategory,
			String clientSource, int iLineNumber, byte[] exception) throws StcException {
		String uuidStr = "";
		// A null UUID is sent as an empty string instead of being rejected.
		if ( uuid != null ) {
			uuidStr = uuid.toString().toLowerCase();
		}
		ipc.qcCommandWriteAgentLog(uuidStr, iLogLevel, iLogCategory, 
			clientSource, "", iLineNumber, exception);
		return true;
	}

	@Override
	public void StcSetAllowedTransports(int mask) throws StcException {
		ipc.qcCommandStcSetAllowedTransports(mask);
	}

	@Override
	public int StcGetAllowedTransports() throws StcException {
		return ipc.qcCommandStcGetAllowedTransports();
	}

	@Override
	public int SendSignalData(UUID uuid, String in_signalData)
			throws StcException {
		// uuid must be non-null because its toString is called directly.
		return ipc.SendSignalData(uuid.toString(), in_signalData);
	}

	@Override
	public void setIncomingOOBSignalListener(
			StcIncomingOOBSignalListener OOBSignalListener) {
		ipc.setIncomingOOBSignalListener(OOBSignalListener);		
	}

	@Override
	public void removeIncomingOOBSignalListener(
			StcIncomingOOBSignalListener OOBSignalListener) {
		ipc.removeIncomingOOBSignalListener(OOBSignalListener);		
	}

}
