/*
 * Declares the library contract an application uses with the platform: reading its launch bundle,
 * querying users, registering and removing listeners, cloud authorization, inviting, accepting or
 * rejecting sessions, and writing agent logs. CloudRegistrationDelegate drives the authorization
 * part by starting the pairing intent and completing authorization from its result, and
 * Registration calls disconnectFromPlatform when an application's registration is removed.
 */
package com.intel.stc.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.GenericIStcActivity;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcUserListListener;
import com.intel.stc.ipc.StcLibImpl;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcExpirationTimes;
import com.intel.stc.utility.StcSocket;
import com.intel.stc.utility.StcUser;

import java.util.List;
import java.util.UUID;

public interface StcLib {
    
	public void parseStartMethod(Context context, Bundle myBundle, GenericIStcActivity theC4MActivity); 
	//Used to determine the reason behind a call to the OnCreate method.
	public StcLibImpl.ParsedBundle parseStartMethod(Bundle theBundle);
	
	//C4M Methods
	public List<StcUser> getUserListWithoutAvatar() throws StcException;
	/**
	 * Same query as getUserListWithoutAvatar but the returned users carry avatar data.
	 */
	public List<StcUser> getUserListWithAvatar() throws StcException;
	/**
	 * Looks up one user by its UUID; getting the local user needs no id.
	 */
	public StcUser queryUser(UUID userId) throws StcException;
	public StcUser queryLocalUser() throws StcException;
	
	//Connection Methods
	public void disconnectFromPlatform() throws StcException;
	
	//Register activity methods
	public void setConnectionListener(StcConnectionListener listener); //register a connection listener	
	public void setUserListListener(StcUserListListener listener); //register a user list listener
	public void addPlatformListener(PlatformListener listener);
	
	//Security
	public void registerApplicationWithCloud() throws StcException;
	public void addCloudAuthorizationListener(StcCloudAuthorizationListener listener, StcApplicationId appId);
	/**
	 * Returns an intent that CloudRegistrationDelegate starts for a result when user
	 * authentication or reauthentication is required.
	 */
	public Intent getCloudParingActivityIntent(StcCloudAuthorizationEvent evt);
	public Intent getCloudParingActivityIntent(StcCloudAuthorizationEvent evt, String soughtActivityName);
  /**
   * CloudRegistrationDelegate passes the returned extras here only when they contain "_secretKey".
   */
  public void completeCloudAuthorization(Bundle bundle) throws StcException;
  public void completeCloudAuthorization(String secretKey, String state) throws StcException;
	/**
	 * Throws StcException on failure, like the other platform calls here.
	 */
	public StcExpirationTimes getExpirationTimes() throws StcException;
	
	//Remove listener methods
	public void removeConnectionListener(StcConnectionListener listener); //remove a connection listener
	/**
	 * Counterpart of setUserListListener.
	 */
	public void removeUserListListener(StcUserListListener listener);
	public void removePlatformListener(PlatformListener listener);
	
   //Invite
  public int inviteUser(UUID appUuid,  short localSessionId) throws StcException;
  /**
   * Same as the two-argument form, with extra bundle data sent along with the invitation.
   */
  public int inviteUser(UUID appUuid, short localSessionId, Bundle extraBundleData) throws StcException;
  /**
   * Takes the socket handle of a received invitation and yields the socket for the session.
   */
  public StcSocket acceptInvitation(UUID appUuid, int socketHandle) throws StcException;
  public void rejectInvitation(int socketHandle) throws StcException;
  /**
   * Like acceptInvitation, yields a socket for the given handle and application UUID.
   */
  public StcSocket getPreparedSocket(UUID appUuid, int socketHandle) throws StcException;
	public boolean IsPlatformAvailable();
	public boolean PlatformHasError();
	/**
	 * Takes the activity to enable tap awareness on and reports the outcome as a boolean.
	 */
	public boolean enableTapAware(Activity activity);

	/**
	 * Writes a line to the platform's agent log; a null target means no target session.
	 */
	public void writeAgentLog(UUID target, int level, int acl, String appName, int pid, byte[] metadata) throws StcException;
	
}
