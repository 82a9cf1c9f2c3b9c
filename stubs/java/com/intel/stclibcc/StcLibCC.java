package com.intel.stclibcc;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.ipc.StcLibImpl;
import com.intel.stc.utility.StcApplicationId;

import java.util.UUID;

/**
 * Stand-in for another library, com.intel.stclibcc, that Registration builds for its own
 * application id when the platform says it can serve it. Only the constructor Registration calls.
 * Compiled with the library so that Registration compiles, and left out of the library's jar, so
 * that StcLibFactory finds no such class where the other library is absent.
 */
public class StcLibCC extends StcLibImpl {
	public StcLibCC(String path, StcConnectionListener connListener, StcCloudAuthorizationListener cloudListener)
			throws StcException {
		super(new StcApplicationId(UUID.fromString("2D0DEB80-565D-4DA9-BB19-265896B50189"), null, null, null, null, null),
				path, connListener, cloudListener);
	}
}
