/*
 * Walks through the library's calls on two linked platform engines, printing each result. run
 * starts the demo app on ann's engine through Host.startApp with a client that queues every
 * callback, and reaches the same app on bob's engine through a Peer. The steps run in order and
 * share state: connect completes cloud sign-in and returns the prepared lib, users and
 * invitationsAndStreams use it against bob's engine, and startModes parses start bundles. Expiry
 * times, an agent log entry and a disconnect follow, and both engines are stopped in finally.
 */
package example;

import static example.Host.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.StcUpdateEvent;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.IStcActivity;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcUserListListener;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.ipc.StcLibImpl;
import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.IStcServInetClient;
import com.intel.stc.slib.StcLibFactory;
import com.intel.stc.slib.StcServiceInet;
import com.intel.stc.utility.StcExpirationTimes;
import com.intel.stc.utility.StcLog;
import com.intel.stc.utility.StcSocket;
import com.intel.stc.utility.StcUser;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.android.controller.ServiceController;

import stubs.PlatformEngine;

/**
 * The library's half of the README example (DESIGN.md jobs 1 to 7 and 10). Two devices run the
 * stand-in platform: Ann's, where the demo app starts through its StcServiceInet, and Bob's, where
 * the same app already runs. Each step prints what the library returned.
 */
public class LibraryExample {

	public static void run(Application app, PrintStream out) throws Exception {
		out.println("== Library (com.intel.stc) ==");
		// Ann has a four-byte avatar, so the list with avatars shows its bytes.
		PlatformEngine ann = Host.device("Ann", "at home", new byte[] { 1, 2, 3, 4 });
		PlatformEngine bob = Host.device("Bob", "on the road", null);
		// Cloud available with token "ann-token" for an hour; completing authorization needs
		// exactly this token.
		ann.setCloud(true, "ann-token", 3600000);
		ann.link(bob);
		Peer bobApp = new Peer(bob);
		final BlockingQueue<Object> client = new LinkedBlockingQueue<Object>();
		try {
			ServiceController<DemoService> controller = Host.startApp(app, ann, new IStcServInetClient() {
				public void libPrepared(StcLib lib) { client.add(lib); }
				public void platformMissing() { client.add("platformMissing"); }
				public void platformError() { client.add("platformError"); }
				public void startRegisterUserForResultIntent(StcLib lib, Intent evtIntent) { client.add(evtIntent); }
			});
			// connect returns the prepared lib, which every later step uses.
			StcLib lib = connect(app, controller, client, ann, out);
			users(lib, ann, bob, out);
			invitationsAndStreams(lib, controller.get(), ann, bob, bobApp, out);
			startModes(lib, out);
			StcExpirationTimes times = lib.getExpirationTimes();
			out.println("getExpirationTimes -> user token " + (times.userCertExp - System.currentTimeMillis()) / 60000
					+ " min left, cloud available " + times.cloudConnectivity);
			// Writes to ann's platform's agent log, naming bob's session.
			StcLog.WriteAgentLog(lib, bob.localUser().session.toString(), 3, 2, "Demo", 4242,
					"hello agent".getBytes(StandardCharsets.UTF_8));
			out.println("StcLog.WriteAgentLog -> Ann's platform logged: " + ann.agentLog);
			StcLibFactory.disconnectFromPlatform(Host.APP_ID.appUuid);
			out.println("disconnectFromPlatform -> getLib " + StcLibFactory.getLib(Host.APP_ID.appUuid));
		} finally {
			ann.stop();
			bob.stop();
		}
	}

	/** Job 1 with job 6: a first start where the app is not installed and nobody is signed in. */
	private static StcLib connect(Application app, ServiceController<DemoService> controller, BlockingQueue<Object> client,
			PlatformEngine ann, PrintStream out) throws Exception {
		DemoService service = controller.get();
		// The first cloud event is taken before the client's intent, in the order both arrive.
		StcCloudAuthorizationEvent evt = next(service.cloudEvents);
		out.println("register application on Ann's platform -> " + ann.registrations);
		out.println("platform service got -> " + ann.serviceIntents);
		out.println("cloud event -> " + evt.reasonCode + ", login page " + evt.loginPageUrl);
		out.println("startRegisterUserForResultIntent -> " + ((Intent) next(client)).getAction());
		// The service's own class name, from getServiceIntent, is the service named in the pairing
		// intent.
		Intent page = service.cloudLib.getCloudParingActivityIntent(evt, service.getServiceIntent());
		out.println("getCloudParingActivityIntent -> good outcome " + page.getStringExtra("_goodUrl") + ", bad outcome "
				+ page.getStringExtra("_badUrl"));

		// Completes authorization through the Bundle form, with _secretKey holding the engine's
		// token and "bearer".
		Bundle result = new Bundle();
		result.putStringArray("_secretKey", new String[] { "ann-token", "bearer" });
		service.cloudLib.completeCloudAuthorization(result);
		out.println("completeCloudAuthorization -> " + next(service.cloudEvents).statusCode);
		// As in CloudTest, the requested restart is only recorded, so the last started-service
		// intent is delivered by hand with startId 2.
		StcServiceInet.cloudRegistrationComplete(app, DemoService.class);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		controller.withIntent(started.get(started.size() - 1)).startCommand(0, 2);
		// Two events follow in this order: registration required, then registration completed.
		out.println("cloudRegistrationComplete, library again -> " + next(service.cloudEvents).reasonCode);
		out.println("registerApplicationWithCloud -> " + next(service.cloudEvents).statusCode);
		StcLib lib = next(service.prepared);
		// Compares by identity: the client must get the very lib the service got.
		out.println("libPrepared -> " + lib.getClass().getSimpleName() + ", client told: " + (next(client) == lib));
		return lib;
	}

	/** Jobs 2 and 3. */
	private static void users(StcLib lib, PlatformEngine ann, PlatformEngine bob, PrintStream out) throws Exception {
		out.println("IsPlatformAvailable -> " + lib.IsPlatformAvailable() + ", PlatformHasError -> " + lib.PlatformHasError());
		final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		lib.addPlatformListener(new PlatformListener() {
			public void platformChanged() { changes.add("platformChanged"); }
		});
		// setPlatformState(true, true) reports an error and (true, false) clears it; each change
		// fires platformChanged once.
		ann.setPlatformState(true, true);
		out.println("Ann's platform reports an error -> " + next(changes) + ", PlatformHasError -> " + lib.PlatformHasError());
		ann.setPlatformState(true, false);
		out.println("and recovers -> " + next(changes) + ", PlatformHasError -> " + lib.PlatformHasError());

		// Each user is printed once from the list without avatars and once from the list with
		// them.
		for (StcUser u : lib.getUserListWithoutAvatar())
			out.println("getUserListWithoutAvatar -> " + u.getUserName() + " \"" + u.getStatus() + "\" self " + u.isSelf()
					+ " apps " + u.getAppList().length + " avatar " + u.getAvatarBytes());
		for (StcUser u : lib.getUserListWithAvatar())
			out.println("getUserListWithAvatar -> " + u.getUserName() + " avatar "
					+ (u.getAvatarBytes() == null ? "none" : u.getAvatarBytes().length + " bytes"));
		UUID bobSession = bob.localUser().session;
		out.println("queryUser(Bob's session) -> " + lib.queryUser(bobSession).getUserName());
		out.println("queryLocalUser -> " + lib.queryLocalUser().getUserName());
		final BlockingQueue<StcUpdateEvent> updates = new LinkedBlockingQueue<StcUpdateEvent>();
		lib.setUserListListener(new StcUserListListener() {
			public void userListUpdated(StcUpdateEvent event) { updates.add(event); }
		});
		// The new local user keeps session, guid, name and security code, changes the status and
		// drops the avatar; the update event must name bob's session.
		PlatformEngine.User was = bob.localUser();
		bob.setLocalUser(new PlatformEngine.User(was.session, was.userGuid, was.name, "in a meeting", was.securityCode, null));
		out.println("Bob changes his status -> userListUpdated for Bob: " + next(updates).getSessionUuid().equals(bobSession)
				+ ", now \"" + lib.queryUser(bobSession).getStatus() + "\"");
	}

	/** Jobs 4 and 5. */
	private static void invitationsAndStreams(StcLib lib, DemoService annApp, PlatformEngine ann, PlatformEngine bob, Peer bobApp,
			PrintStream out) throws Exception {
		UUID bobSession = bob.localUser().session;
		// Invitation type 0; the handle returned here is the one bob's request carries.
		int handle = lib.inviteUser(bobSession, (short) 0);
		out.println("inviteUser(Bob) -> handle " + handle);
		InviteRequestEvent request = (InviteRequestEvent) next(bobApp.connections);
		out.println("Bob's connectionRequest -> from Ann: " + request.getSessionUuid().equals(ann.localUser().session)
				+ ", handle " + request.getConnectionHandle() + ", type " + request.getInvitationType());
		// Accepting returns bob's socket; ann gets hers from getPreparedSocket with bob's session
		// and the same handle.
		StcSocket bobSocket = bobApp.lib.acceptInvitation(request.getSessionUuid(), request.getConnectionHandle());
		InviteResponseEvent response = (InviteResponseEvent) next(annApp.connections);
		out.println("Bob accepts; Ann's connectionCompleted -> status " + response.getStatus() + ", handle "
				+ response.getConnectionHandle());
		StcSocket annSocket = lib.getPreparedSocket(bobSession, handle);

		annSocket.getOutputStream().write("hello Bob".getBytes(StandardCharsets.UTF_8));
		// read takes exactly 9 bytes, the length of "hello Bob"; 6 below is the length of "hi
		// Ann".
		out.println("Ann writes, Bob reads -> " + read(bobSocket.getInputStream(), 9));
		bobSocket.getOutputStream().write("hi Ann".getBytes(StandardCharsets.UTF_8));
		out.println("Bob writes, Ann reads -> " + read(annSocket.getInputStream(), 6));
		final BlockingQueue<StreamEvent> suspended = new LinkedBlockingQueue<StreamEvent>();
		annSocket.addStreamListener(new StreamListener() {
			public void streamSuspended(StreamEvent event) { suspended.add(event); }
		});
		// Unlinking suspends the stream; relinking fires a second streamSuspended event.
		ann.unlink(bob);
		StreamEvent e = next(suspended);
		out.println("devices out of reach -> streamSuspended(stream " + e.getStreamId() + ", " + e.isSuspended() + ")");
		ann.link(bob);
		e = next(suspended);
		out.println("back in reach -> streamSuspended(stream " + e.getStreamId() + ", " + e.isSuspended() + ")");
		annSocket.close();
		out.println("Ann closes; Bob reads -> " + bobSocket.getInputStream().read());

		// An invitation of type 1 with a nonce in its Bundle; bob rejects it and ann's
		// connectionCompleted reports the status.
		Bundle nfc = new Bundle();
		nfc.putString("nonce", "tap1");
		handle = lib.inviteUser(bobSession, (short) 1, nfc);
		request = (InviteRequestEvent) next(bobApp.connections);
		out.println("inviteUser(Bob, NFC nonce) -> handle " + handle + "; Bob's request type " + request.getInvitationType());
		bobApp.lib.rejectInvitation(request.getConnectionHandle());
		out.println("Bob rejects; Ann's connectionCompleted -> status " + ((InviteResponseEvent) next(annApp.connections)).getStatus());
	}

	/** Job 7. */
	private static void startModes(StcLib lib, PrintStream out) {
		// Records which IStcActivity callback fired; cleared before each bundle.
		final StringBuilder started = new StringBuilder();
		IStcActivity activity = new IStcActivity() {
			public void onStartNormal() { started.append("onStartNormal"); }
			public void onStartClient(UUID inviter, int handle) { started.append("onStartClient(handle " + handle + ")"); }
			public void onStartServer(UUID user) { started.append("onStartServer"); }
		};
		Bundle client = new Bundle();
		client.putInt("mode", 1);
		client.putString("inviterID", UUID.randomUUID().toString());
		client.putInt("connectionHandle", 7);
		Bundle server = new Bundle();
		server.putInt("mode", 2);
		server.putString("inviterID", UUID.randomUUID().toString());
		// The copy keeps client unchanged while its inviterID is replaced by text that is not a
		// uuid.
		Bundle broken = new Bundle(client);
		broken.putString("inviterID", "not-a-uuid");
		String[] names = { "no bundle", "client", "server", "bad inviterID" };
		Bundle[] bundles = { null, client, server, broken };
		// Each bundle goes through both parseStartMethod forms: the one that calls the activity
		// and the one that returns a ParsedBundle.
		for (int i = 0; i < bundles.length; i++) {
			started.setLength(0);
			lib.parseStartMethod(null, bundles[i], activity);
			StcLibImpl.ParsedBundle parsed = lib.parseStartMethod(bundles[i]);
			out.println("parseStartMethod(" + names[i] + ") -> " + started + "; parsed: normal " + parsed.isNormal()
					+ ", client " + parsed.isClient() + ", server " + parsed.isServer());
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked; returns once length bytes have
	 * arrived.
	 */
	private static String read(InputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		for (int n = 0; n < length;)
			n += in.read(bytes, n, length - n);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
