/*
 * Stand-in for Android's delivery of implicit service intents as the library's Android versions
 * (before 5.0) did it: an implicit startService or bindService goes to the service that answers
 * its action, and gets null or false when none does (Robolectric's ContextImpl refuses implicit
 * service intents outright). A service answers an action in an app's process through answer(); its
 * onStartCommand runs on the caller's thread, and Robolectric records the intent as it records
 * started services. Explicit intents stay Robolectric's.
 */
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceIntents extends ShadowContextImpl {
	private static final Map<String, Consumer<Intent>> services = new HashMap<String, Consumer<Intent>>();
	private static Application process;

	/** The service that answers that action in this app's process (a new app starts with none). */
	public static synchronized void answer(Application app, String action, Consumer<Intent> onStartCommand) {
		if (app != process) {
			services.clear();
			process = app;
		}
		services.put(action, onStartCommand);
	}

	private static boolean implicit(Intent intent) {
		return intent.getComponent() == null && intent.getPackage() == null;
	}

	private static synchronized Consumer<Intent> service(Intent intent) {
		if (process != RuntimeEnvironment.getApplication() || !implicit(intent))
			return null;
		return services.get(intent.getAction());
	}

	@Override
	protected void validateServiceIntent(Intent intent) {
		if (service(intent) == null)
			super.validateServiceIntent(intent);
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		Consumer<Intent> service = service(intent);
		if (service == null && implicit(intent))
			return null;
		ComponentName name = super.startService(intent);
		if (service != null)
			service.accept(intent);
		return name;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (service(intent) == null && implicit(intent))
			return false;
		return super.bindService(intent, connection, flags);
	}
}
