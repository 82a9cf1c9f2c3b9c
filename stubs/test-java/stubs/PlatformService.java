/*
 * Stand-in for the platform service (action com.intel.mw.StcServ, inside the platform app, not to
 * be had here): its IMiddleWareBinder tells the library the engine's directory, and its
 * onStartCommand takes the intents the library sends it: an app install (startFlag 1 with the
 * gadget_ parcel) installs the gadget in the engine, a rejection (startFlag 4 with rejHandle)
 * rejects that invitation in the engine, and _showCloudNote is recorded. Intents
 * cross into it through a Parcel, as they cross into the platform's process.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.intel.mw.IMiddleWareBinder;
import com.intel.stc.lib.GadgetRegistration;

import java.util.UUID;

public class PlatformService extends IMiddleWareBinder.Stub {
	public static final String ACTION = "com.intel.mw.StcServ";

	private final PlatformEngine engine;

	public PlatformService(PlatformEngine engine) {
		this.engine = engine;
	}

	/** Answers the platform service's action, for binding and for started intents, in this app. */
	public PlatformService register(Application app) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION),
				new ComponentName("com.intel.mw", ACTION), this);
		ShadowServiceIntents.answer(app, ACTION, this::onStartCommand);
		return this;
	}

	@Override
	public String getPath() {
		return engine.dir.getPath();
	}

	private void onStartCommand(Intent sent) {
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		intent.setExtrasClassLoader(GadgetRegistration.class.getClassLoader());
		Bundle extras = intent.getExtras();
		if (extras == null) {
			engine.serviceIntents.add("start");
		} else if (extras.getInt("startFlag") == 1) {
			GadgetRegistration gadget = extras.getParcelable("gadget_");
			engine.serviceIntents.add("install " + gadget.gadgetUuid + " " + gadget.gadgetName + " "
					+ extras.getString("invite_activity"));
			engine.install(UUID.fromString(gadget.gadgetUuid));
		} else if (extras.getInt("startFlag") == 4) {
			engine.serviceIntents.add("reject " + extras.getInt("rejHandle"));
			engine.reject(extras.getInt("rejHandle"));
		} else if (extras.getBoolean("_showCloudNote")) {
			engine.serviceIntents.add("showCloudNote");
		}
	}
}
