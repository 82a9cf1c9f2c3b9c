/*
 * Holds an application identifier together with its cloud authorization listener. Both fields are
 * set only by the constructor, which takes the listener first and the id second.
 */
package com.intel.stc.utility;

import com.intel.stc.interfaces.StcCloudAuthorizationListener;

public class StcCloudData {
	private StcApplicationId appId;
	private StcCloudAuthorizationListener authorizationListener;
	
	public StcCloudData(StcCloudAuthorizationListener listener, StcApplicationId appId){
		this.appId = appId;
		this.authorizationListener = listener;
	}
	
	public StcCloudAuthorizationListener getAuthorizationListener(){
		return this.authorizationListener;
	}
	public StcApplicationId getAppId(){
		return this.appId;
	}
}
