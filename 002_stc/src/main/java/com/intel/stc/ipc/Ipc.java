package com.intel.stc.ipc;

import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.DataStreamCallBack;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcUserListListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcConstants;
import com.intel.stc.utility.StcExpirationTimes;
import com.intel.stc.utility.StcUser;

import java.util.List;
import java.util.UUID;

/**
 * One application's connection to the platform: the control socket for requests, the event socket
 * (on its own thread) for the platform's events, and a data socket for each accepted or prepared
 * invitation.
 */
public class Ipc implements DataStreamCallBack {
	private static final String TAG = "STCSDK";

	private final UUID appUuid;
	private final SocketFactory socketFactory;
	private final StcControlSocket controlS;
	private final StcEventSocket eventS;

	/**
	 * Registers the application on the control socket first, so that an application the platform
	 * does not know fails here with the platform's status, then starts the event socket.
	 */
	public Ipc(StcLib lib, UUID appUuid, SocketFactory socketFactory) throws StcException {
		this.appUuid = appUuid;
		this.socketFactory = socketFactory;
		controlS = new StcControlSocket(lib, appUuid, socketFactory.createControlSocket());
		// The event thread reports back to this object as its DataStreamCallBack.
		eventS = StcEventSocket.createAndStartStcEventSocket(lib, appUuid, this, socketFactory.createEventSocket());
	}

	/**
	 * Availability flag, then error flag.
	 */
	public byte[] queryPlatformState() throws StcException {
		byte[] state = controlS.queryPlatformState();
		// A missing state is an error, so callers never see null.
		if (state == null) {
			throw new StcException("No platform state in the platform's reply", 0);
		}
		return state;
	}

	public List<StcUser> getUserList() throws StcException {
		// Queried fresh on each call, with nothing cached.
		return controlS.queryUsers(appUuid);
	}

	public byte[] queryUserAvatar(String md5) throws StcException {
		return controlS.queryUserAvatar(md5);
	}

	/**
	 * The user of that session in the platform's user list.
	 */
	public StcUser getUser(UUID sessionUuid) throws StcException {
		List<StcUser> users = controlS.queryUsers(appUuid);
		// A null list counts as no match, and both end in STC_STATUS_INVALID_USER.
		if (users != null) {
			for (StcUser user : users) {
				// The first user with that session wins.
				if (user.getSessionUuid().equals(sessionUuid)) {
					return user;
				}
			}
		}
		// The status goes into the message as text and is also the exception's code.
		throw new StcException("No user with session " + sessionUuid + ": " + StcIPCUtilities.parseStatus(StcConstants.STC_STATUS_INVALID_USER), StcConstants.STC_STATUS_INVALID_USER);
	}

	/**
	 * The platform names the local user's session; the user itself is taken from the user list.
	 */
	public StcUser queryLocalUser() throws StcException {
		return getUser(controlS.queryLocalUser());
	}

	public void disconnect() throws StcException {
		// The control socket goes first, and an exception from it skips eventS.disconnect().
		controlS.disconnect();
		eventS.disconnect();
	}

	public void setConnectionListener(StcConnectionListener listener) {
		eventS.setConnectionListener(listener);
	}

	public void removeConnectionListener(StcConnectionListener listener) {
		eventS.removeConnectionListener(listener);
	}

	public void setUserListListener(StcUserListListener listener) {
		eventS.setUserListListener(listener);
	}

	public void removeUserListListener(StcUserListListener listener) {
		eventS.removeUserListListener(listener);
	}

	public void setPlatformListener(PlatformListener listener) {
		eventS.setPlatformListener(listener);
	}

	public void removePlatformListener(PlatformListener listener) {
		eventS.removePlatformListener(listener);
	}

	/**
	 * Returns the invitation's connection handle, or -1 when the platform's reply has no handle.
	 */
	public int connectToUser(UUID sessionUuid, short appIndex, Bundle options) throws StcException {
		return controlS.connectToUser(sessionUuid, appIndex, options);
	}

	public StcDataSocket acceptConnection(int connectionHandle, UUID sessionUuid) throws StcException {
		// The platform hears of the acceptance before the data socket connects.
		controlS.inviteResponseAccept(connectionHandle);
		return openDataSocket(connectionHandle, sessionUuid);
	}

	public void rejectConnection(int connectionHandle) throws StcException {
		controlS.inviteResponseReject(connectionHandle);
	}

	/**
	 * The inviter's end of an invitation that the other side accepted.
	 */
	public StcDataSocket getPreparedSocket(UUID sessionUuid, int connectionHandle) throws StcException {
		StcDataSocket socket = openDataSocket(connectionHandle, sessionUuid);
		// Marked prepared because it is the inviter's end, unlike the socket acceptConnection
		// opens.
		socket.setPrepared(true);
		return socket;
	}

	private StcDataSocket openDataSocket(int connectionHandle, UUID sessionUuid) throws StcException {
		StcDataSocket socket = new StcDataSocket(connectionHandle, sessionUuid, socketFactory.createDataSocket());
		// Registered so the event socket can report this stream's suspend and resume.
		eventS.setStreamListener(socket);
		return socket;
	}

	public void setOOBPendingInvtationData(UUID appUuid, String nonce) throws StcException {
		controlS.setOOBPendingInvtationData(appUuid, nonce);
	}

	public void registerApplicationWithCloud(StcApplicationId appId) throws StcException {
		controlS.registerApplicationWithCloud(appId);
	}

	/**
	 * Cloud events come both as replies on the control socket and as events on the event socket.
	 */
	public void addCloudAuthorizationEventsListener(StcCloudAuthorizationListener listener, StcApplicationId appId) {
		controlS.setCloudAuthorizationListener(listener, appId);
		// Undo this with removeCloudAuthorizationEventListener, which clears both sockets.
		eventS.setCloudAuthorizationListener(listener, appId, controlS);
	}

	public void removeCloudAuthorizationEventListener(StcCloudAuthorizationListener listener) {
		controlS.removeCloudAuthorizationListener(listener);
		eventS.removeCloudAuthorizationListener(listener);
	}

	public void startCloudAuthorization(String appTypeId, UUID apiId, String apiKey) throws StcException {
		controlS.startCloudAuthorization(appTypeId, apiId, apiKey);
	}

	/**
	 * Answers the user sign-in that the platform asked for with the token it gave.
	 */
	public void completeCloudAuthorization(StcApplicationId appId, String accessToken, String tokenType) throws StcException {
		// The reason is fixed, so this only answers a user-authentication request.
		controlS.completeCloudAuthorization(StcCloudAuthorizationReason.STC_USER_AUTHENTICATION_REQUIRED, appId, accessToken, tokenType);
	}

	public StcExpirationTimes getExpirationTimes() throws StcException {
		return controlS.getExpirationTimes();
	}

	/**
	 * An empty agent id when there is no target session; the payload goes whole.
	 */
	public void writeAgentLog(UUID target, int level, int acl, String appName, int pid, byte[] metadata) throws StcException {
		// With no target, an empty agent id is sent instead of failing on null.
		String agentId = (target == null) ? "" : target.toString().toLowerCase();
		// Null metadata goes out as length 0.
		int dataLength = (metadata == null) ? 0 : metadata.length;
		// Two string fields are always sent empty; the thread id is the calling thread's, while
		// pid comes from the caller.
		controlS.qcCommandWriteAgentLog(agentId, level, "", acl, appName, "", pid, Process.myTid(), dataLength, metadata);
	}

	/**
	 * The other side answered an invitation; its stream is taken by getPreparedSocket.
	 */
	@Override
	public boolean dataStreamResponse(UUID sessionUuid, int connectionHandle) {
		// Always ready, since nothing here waits for or checks the stream.
		return true;
	}

	@Override
	public void threadError(int error) {
		// The error is only logged, and the event socket's state is not touched here.
		Log.e(TAG, "Ipc: error " + error + " on the event thread");
	}
}
