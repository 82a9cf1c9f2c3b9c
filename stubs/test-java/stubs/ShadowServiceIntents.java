/*
 * Stand-in for Android's delivery of implicit service intents as the library's Android versions
 * (before 5.0) did it: an implicit startService or bindService goes to the service that answers
 * its action, and gets null or false when none does (Robolectric's ContextImpl refuses implicit
 * service intents outright). A service answers an action through answer(); its onStartCommand runs
 * on the caller's thread. Explicit intents stay Robolectric's.
 */
package stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceIntents extends ShadowContextImpl {
	private static final Map<String, Consumer<Intent>> services = new ConcurrentHashMap<String, Consumer<Intent>>();

	public static void answer(String action, Consumer<Intent> onStartCommand) {
		services.put(action, onStartCommand);
	}

	@Resetter
	public static void reset() {
		services.clear();
		ShadowContextImpl.reset();
	}

	private static Consumer<Intent> service(Intent intent) {
		boolean implicit = intent.getComponent() == null && intent.getPackage() == null && intent.getAction() != null;
		return implicit ? services.get(intent.getAction()) : null;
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
		if (service == null)
			return intent.getComponent() == null && intent.getPackage() == null ? null : super.startService(intent);
		service.accept(intent);
		return new ComponentName("standin", intent.getAction());
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (service(intent) == null && intent.getComponent() == null && intent.getPackage() == null)
			return false;
		return super.bindService(intent, connection, flags);
	}
}
