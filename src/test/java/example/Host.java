package example;

import android.app.Application;
import android.content.Intent;

import com.intel.stc.slib.IStcServInetClient;
import com.intel.stc.slib.Registration;
import com.intel.stc.slib.StcLibFactory;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcCloudAppRole;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.PlatformEngine;
import stubs.PlatformService;
import stubs.ShadowServiceIntents;

/** The host's part: devices running the stand-in platform, and the demo app's process on one. */
public final class Host {
	/**
	 * Every app instance in these examples uses these ids: appUuid for install and registration,
	 * apiId for cloud registration.
	 */
	public static final StcApplicationId APP_ID = new StcApplicationId(UUID.fromString("6c0e7e4a-33f1-4d55-9c2d-1f0a6b6d2e11"),
			UUID.fromString("a1b2c3d4-0000-4000-8000-00000000d3e0"), "demo-api-key", "demo-app-type", "example.DemoService",
			StcCloudAppRole.BOTH);

	private Host() {
	}

	/** A device whose platform's local user has that name; its ids are derived from the name. */
	public static PlatformEngine device(String user, String status, byte[] avatar) throws Exception {
		// Each device gets a newly created temporary directory, so two devices never share a
		// platform path.
		File dir = Files.createTempDirectory("stc").toFile();
		byte[] name = user.getBytes(StandardCharsets.UTF_8);
		// Name-based UUIDs give the same ids for the same user on every run. For "Ann", hashCode
		// is 65985, so the security code is "65985".
		return new PlatformEngine(dir, new PlatformEngine.User(UUID.nameUUIDFromBytes(name),
				UUID.nameUUIDFromBytes((user + "@user").getBytes(StandardCharsets.UTF_8)), user, status,
				Integer.toString(Math.abs(user.hashCode()) % 100000000), avatar)).start();
	}

	/**
	 * Starts the demo app's process on a device: a new process holds none of the library's static
	 * state; the platform service answers there, and the app's own REGISTER_APP action reaches its
	 * DemoRegisterService. The DemoService is created, with the client (if one is given) already
	 * waiting for it, and bound to the platform.
	 */
	public static ServiceController<DemoService> startApp(Application app, PlatformEngine device, IStcServInetClient client)
			throws Exception {
		// Resets the library's static state so each start behaves like a new process, whatever an
		// earlier start left behind.
		for (String field : new String[] { "staticCtx", "stcServ", "path" })
			set(StcLibFactory.class, field, null);
		set(StcLibFactory.class, "doneWithCtx", false);
		set(StcLibFactory.class, "retCode", StcLibFactory.ScheduleCode.error);
		set(Registration.class, "path", null);
		// Empties the registered-apps list so an earlier start's registrations are not carried
		// over.
		Field apps = Registration.class.getDeclaredField("curResgiseredApps");
		apps.setAccessible(true);
		((List<?>) apps.get(null)).clear();
		// With a null device, no platform service is registered for this process.
		if (device != null)
			new PlatformService(device).register(app);
		// The app's own REGISTER_APP intent is answered by building DemoRegisterService with that
		// intent and running one start command.
		ShadowServiceIntents.answer(app, app.getPackageName() + ".REGISTER_APP", (Intent intent) ->
				Robolectric.buildService(DemoRegisterService.class, intent).create().startCommand(0, 1));
		ServiceController<DemoService> service = Robolectric.buildService(DemoService.class);
		// The callback is set before create(), so it is already in place when the service starts.
		if (client != null)
			service.get().setLibPreparedCallback(client, null);
		return service.create();
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The next item, waiting up to ten seconds; fails if none comes. */
	public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		// A BlockingQueue holds no nulls, so a null from poll can only mean the timeout passed.
		T item = queue.poll(10, TimeUnit.SECONDS);
		if (item == null)
			throw new AssertionError("nothing came within 10 s");
		return item;
	}

	/** The demo app installed and registered with the cloud on that device, its user signed in. */
	public static void ready(PlatformEngine device) {
		device.install(APP_ID.appUuid);
		// Both expiry times are one hour (3600000 ms) from now.
		device.signIn(System.currentTimeMillis() + 3600000, System.currentTimeMillis() + 3600000);
		device.cloudRegistered(APP_ID.apiId);
	}
}
