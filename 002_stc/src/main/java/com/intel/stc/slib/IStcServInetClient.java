/*
 * Callbacks telling a client the library is ready, the platform is missing or failed, or
 * registration needs starting.
 */
package com.intel.stc.slib;

import android.content.Intent;

import com.intel.stc.lib.StcLib;

public interface IStcServInetClient
{
	public void libPrepared(StcLib lib);
	public void platformMissing();
	public void platformError();
	public void startRegisterUserForResultIntent(StcLib lib, Intent evtIntent);
}
