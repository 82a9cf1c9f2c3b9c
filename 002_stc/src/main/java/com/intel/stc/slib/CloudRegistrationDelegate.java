/*
 * Handles cloud authorization callbacks for one activity. When an event reports that user
 * authentication is needed it starts the library's pairing activity for a result, and when
 * application registration is needed it asks the library to register. The host activity must
 * forward onActivityResult here so the returned secret key can complete authorization; the library
 * is captured from the callback and must be present before results are used. Failures are reported
 * through FailListener.
 */
package com.intel.stc.slib;

import android.app.Activity;
import android.content.Intent;

import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAuthorizationReason;

public class CloudRegistrationDelegate implements StcCloudAuthorizationListener
{
	final Activity mActivity;
	final FailListener mFailListener;
	final StcApplicationId mAppId;
	StcLib mLib;
	/**
	 * Request code that marks the pairing activity's result in onActivityResult.
	 */
	final int REQUEST_PAGE = 9012;
	
	public interface FailListener
	{
		public void destroyLibRegistrationFailed();
	}
	
	/**
	 * All three arguments are required; any null throws at construction.
	 */
	public CloudRegistrationDelegate(Activity activity, FailListener failListener, StcApplicationId appId)
	{
		if (null == activity || null == failListener || null == appId)
		{
			throw new RuntimeException("Null input for Delegate.");
		}
		
		mActivity = activity;
		mFailListener = failListener;
		mAppId = appId;
	}
	
	/**
	 * Returns true only when authorization completed without an exception.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean retVal = false;
		// This result code is checked before the request code, so it notifies the listener and
		// finishes the activity for any request.
		if (resultCode == 6649835)
		{
			mFailListener.destroyLibRegistrationFailed();
			mActivity.finish();
		}
		
		else if(null != mLib && requestCode == REQUEST_PAGE)
		{
	        if (null != data && data.hasExtra("_secretKey")) 
	        {
	            try 
	            {
					// A failure here is swallowed and the method returns false.
					mLib.completeCloudAuthorization(data.getExtras());
					retVal = true;
				} 
	            catch (StcException e) {}
	        }
		}
		
		return retVal;
	}
	
	@Override
	public boolean onCloudAuthorizationRequired(StcLib lib, StcCloudAuthorizationEvent evt)
	{
		// Stored on every callback, including status events, for later use in onActivityResult.
		mLib = lib;
		// Status events only store the library; every status code falls through.
		if (StcCloudAuthorizationReason.STC_STATUS == evt.reasonCode) 
        {
            switch (evt.statusCode) 
            {
                default:
                    break;
            }
        }
        else 
        {
            try 
            {
                switch (evt.reasonCode) 
                {
                    case STC_USER_AUTHENTICATION_REQUIRED:
                    case STC_USER_REAUTHENTICATION_REQUIRED:
                        if (null != lib) 
                        {
                            Intent i = lib.getCloudParingActivityIntent(evt);
                            mActivity.startActivityForResult(i, REQUEST_PAGE);
                        }
                        break;
                    case STC_APPLICATION_REGISTRATION_REQUIRED:
                        if (null != mLib) 
                        {
                        	mLib.registerApplicationWithCloud();
                        }
                        break;
                    default:
                        break;
                }
            } 
            catch (StcException e) {
                // An exception from building the pairing intent or from registration notifies
                // FailListener; the activity is not finished here.
                mFailListener.destroyLibRegistrationFailed();
            }
        }
		// Returns true for every event.
		return true;
	}
}
