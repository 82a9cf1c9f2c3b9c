package example;

import android.content.Context;

import com.intel.stc.lib.AppRegisterService;
import com.intel.stc.lib.GadgetRegistration;

import java.util.Collections;
import java.util.List;

/** The demo app's AppRegisterService: its one gadget is the demo app itself. */
public class DemoRegisterService extends AppRegisterService {
	@Override
	protected List<GadgetRegistration> getGadgetList(Context context) {
		// The gadget id is the app UUID from Host.APP_ID, the same id DemoService returns from
		// getAppId.
		return Collections.singletonList(new GadgetRegistration("Demo", android.R.drawable.sym_def_app_icon,
				Host.APP_ID.appUuid.toString(), "A demo of the library", "example.DEMO", 2, 0, 0, context));
	}
}
