/*
 * Walks through the app-side helpers on two linked platform engines, printing each result. run
 * registers one engine's platform service and routes the app's REGISTER_APP action to a fresh
 * Gadgets instance, then runs four steps in order: the register service's flags with notices and
 * alarms, StcInvite, tap-aware NFC, and CloudRegistrationDelegate on a third engine. The public
 * helpers build the register-service intents, deliver them, and wait on engines or activities for
 * up to ten seconds. Both linked engines are stopped in finally, whatever step fails.
 */
package example;

import static example.Host.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.ipc.StcLibImpl;
import com.intel.stc.lib.GadgetRegistration;
import com.intel.stc.lib.StcInvite;
import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.CloudRegistrationDelegate;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.PlatformEngine;
import stubs.PlatformService;
import stubs.ShadowServiceIntents;

/**
 * The app's own services and helpers (DESIGN.md jobs 6, 8, 9): its register service answering the
 * install, invite, accept and timeout intents, StcInvite's notice, tap-aware NFC and the cloud
 * delegate in an activity. Ann's and Bob's devices run the stand-in platform; the demo app runs on
 * both. Each step prints what came back.
 */
public final class AppServicesExample {
	/**
	 * The demo app's uuid as text, used as its gadget uuid in register-service intents.
	 */
	public static final String DEMO = Host.APP_ID.appUuid.toString();
	/**
	 * Uuid of the second gadget that Gadgets adds.
	 */
	public static final String GO = "0B1E2C3D-0000-4000-8000-0000000000C0";
	/**
	 * User uuid put into register-service intents as the inviter, unless invited replaces it with
	 * a real session.
	 */
	public static final String INVITER = "6c0ffee0-0000-4000-8000-000000000001";
	private static final long HOUR = 3600000;

	/** The app's register service with a second gadget besides the demo app itself. */
	public static class Gadgets extends DemoRegisterService {
		@Override
		public List<GadgetRegistration> getGadgetList(Context context) {
			// Copied because DemoRegisterService returns Collections.singletonList, which cannot
			// be added to.
			List<GadgetRegistration> gadgets = new ArrayList<GadgetRegistration>(super.getGadgetList(context));
			// The added gadget carries GadgetRegistration.NO_UI and the launcher action
			// example.PLAY_GO.
			gadgets.add(new GadgetRegistration("Go", android.R.drawable.sym_def_app_icon, GO, "go for two",
					"example.PLAY_GO", 2, 0, 0, GadgetRegistration.NO_UI, context));
			return gadgets;
		}
	}

	/** The app's activity that runs the cloud sign-in through a CloudRegistrationDelegate. */
	public static class PairingHost extends Activity implements CloudRegistrationDelegate.FailListener {
		/**
		 * Created in onCreate, so it exists only after the activity has been set up.
		 */
		public CloudRegistrationDelegate delegate;
		/**
		 * One entry per onActivityResult call: whether the delegate handled that result.
		 */
		public final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		/**
		 * Set by the delegate through FailListener; volatile so a polling thread sees the write.
		 */
		public volatile boolean failed;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			delegate = new CloudRegistrationDelegate(this, this, Host.APP_ID);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Every result goes to the delegate, whatever the request code.
			results.add(delegate.onActivityResult(requestCode, resultCode, data));
		}

		public void destroyLibRegistrationFailed() {
			failed = true;
		}
	}

	/** An intent as the platform (or the app's own notice and alarm) sends it to the register service. */
	public static Intent arsIntent(Context ctx, int flag, String gadget, int handle) {
		// The action is the package name plus ".REGISTER_APP", the same action onDevice and
		// Host.startApp route to a register service.
		Intent i = new Intent(ctx.getPackageName() + ".REGISTER_APP");
		i.putExtra("ars_flag", flag);
		i.putExtra("ars_username", "Bob");
		i.putExtra("ars_user_uuid", INVITER);
		i.putExtra("ars_gadget_uuid", gadget);
		i.putExtra("ars_conn_handle", handle);
		return i;
	}

	/** Delivers one intent to a new instance of the register service through its ServiceController. */
	public static Gadgets start(Intent intent, int startId) {
		// The instance is returned so a caller can check afterwards whether it stopped itself.
		return Robolectric.buildService(Gadgets.class, intent).create().startCommand(0, startId).get();
	}

	/** The device's platform service answers in this app, and the app's REGISTER_APP action reaches Gadgets. */
	public static void onDevice(Application app, PlatformEngine device) {
		// Each REGISTER_APP intent starts a new Gadgets with startId 1.
		new PlatformService(device).register(app);
		ShadowServiceIntents.answer(app, app.getPackageName() + ".REGISTER_APP", (Intent intent) -> start(intent, 1));
	}

	/** Waits up to ten seconds for the platform to record that many service intents. */
	public static List<String> serviceIntents(PlatformEngine device, int count) throws InterruptedException {
		// Returns the live list even if the count was not reached within the time.
		for (int i = 0; i < 100 && device.serviceIntents.size() < count; i++)
			Thread.sleep(100);
		return device.serviceIntents;
	}

	/** The device has NFC, switched on. */
	public static void nfcOn(Application app) {
		// Both the adapter's hardware flag and the package manager's NFC feature are set.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	public static void run(Application app, PrintStream out) throws Exception {
		out.println("== App services (com.intel.stc.lib, slib) ==");
		PlatformEngine ann = Host.device("Ann", "at home", null);
		PlatformEngine bob = Host.device("Bob", "on the road", null);
		// Linking lets invitations and streams travel between the two engines.
		ann.link(bob);
		try {
			// Must run first, so the steps below reach ann's platform service and the Gadgets
			// service.
			onDevice(app, ann);
			registerAndInvite(app, ann, bob, out);
			stcInvite(app, out);
			tapAware(app, ann, out);
			delegate(out);
		} finally {
			ann.stop();
			bob.stop();
		}
	}

	/** Job 9: AppRegisterService's flags 1, 2, 4 and 2|8, with the gadget parcel. */
	private static void registerAndInvite(Application app, PlatformEngine ann, PlatformEngine bob, PrintStream out)
			throws Exception {
		// Alarms and notices posted by the register service are inspected through these managers'
		// shadows.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<GadgetRegistration> gadgets = new Gadgets().getGadgetList(app);
		// Round-trips the second gadget through a Parcel; setDataPosition(0) rewinds before
		// reading, since writing leaves the position at the end.
		Parcel p = Parcel.obtain();
		gadgets.get(1).writeToParcel(p, 0);
		p.setDataPosition(0);
		GadgetRegistration back = GadgetRegistration.CREATOR.createFromParcel(p);
		p.recycle();
		List<GadgetRegistration> sorted = new ArrayList<GadgetRegistration>(gadgets);
		// Sorted by GadgetRegistration's natural order; the first two names show that order.
		Collections.sort(sorted);
		out.println("GadgetRegistration parcel -> " + back.gadgetName + " " + back.gadgetUuid + " "
				+ back.gadgetLauncherActivity + " flags " + back.flags + ", icon " + back.gadgetIconBytes.length
				+ " bytes; in order: " + sorted.get(0).gadgetName + ", " + sorted.get(1).gadgetName);

		// Flag 1 for the demo gadget; the wait is for the platform's second service intent.
		start(arsIntent(app, 1, DEMO, 0), 1);
		out.println("ars_flag 1 -> Ann's platform service got " + serviceIntents(ann, 2));

		// Bob invites Ann's demo app; Ann's platform tells the app's register service (ars_flag 2)
		Peer annApp = new Peer(ann), bobApp = new Peer(bob);
		int handle = invited(app, ann, annApp, bobApp, 2);
		// The register service is expected to post its notice under this id: for example, handle
		// 300 gives 300 % 256 + 16 = 60.
		int id = handle % 256 + 16;
		// The printed delay is the alarm's trigger time minus the current elapsed realtime.
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		out.println("ars_flag 2 (invite on handle " + handle + ") -> notice " + id + " taps to ars_flag "
				+ shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getIntExtra("ars_flag", -1)
				+ ", alarm in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms sends ars_flag "
				+ shadowOf(alarm.operation).getSavedIntent().getIntExtra("ars_flag", -1));
		// Firing the alarm delivers its ars_flag 10 intent: the platform records a third service
		// intent, the inviting side hears a status, and the notice now opens a timed-out intent.
		shadowOf(am).fireAlarm(alarm);
		Intent timedOut = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
		out.println("alarm fires, ars_flag 10 -> Ann's platform got \"" + ann.serviceIntents.get(2) + "\", Bob hears status "
				+ ((InviteResponseEvent) next(bobApp.connections)).getStatus() + "; timed-out notice opens " + timedOut.getAction()
				+ " mode " + timedOut.getIntExtra("mode", -1));

		// A second invitation with startId 3; tapping its notice sends the flag 4 intent, which
		// removes the notice and starts the game activity with the invitation's extras.
		handle = invited(app, ann, annApp, bobApp, 3);
		id = handle % 256 + 16;
		shadowOf(nm).getNotification(id).contentIntent.send();
		Intent game = shadowOf(app).getNextStartedActivity();
		out.println("Ann taps notice " + id + ", ars_flag 4 -> notice " + id + " gone " + (shadowOf(nm).getNotification(id) == null)
				+ ", alarms " + shadowOf(am).getScheduledAlarms().size() + ", started " + game.getAction() + " mode "
				+ game.getIntExtra("mode", -1) + " handle " + game.getIntExtra("connectionHandle", -1)
				+ " invitationType " + game.getShortExtra("invitationType", (short) -1));
		// Accepts with the inviter and handle taken from the started activity's extras.
		annApp.lib.acceptInvitation(UUID.fromString(game.getStringExtra("inviterID")), game.getIntExtra("connectionHandle", -1));
		out.println("the game accepts -> Bob hears status " + ((InviteResponseEvent) next(bobApp.connections)).getStatus());

		// Flag 2 with invitationType 1 for the second gadget on handle 301; the printout shows the
		// notice count, the activity started and whether the service stopped itself.
		Intent nfcInvite = arsIntent(app, 2, GO, 301);
		nfcInvite.putExtra("invitationType", 1);
		Gadgets service = start(nfcInvite, 4);
		game = shadowOf(app).getNextStartedActivity();
		out.println("ars_flag 2, invitationType 1 -> notices " + shadowOf(nm).size() + ", started " + game.getAction()
				+ " invitationType " + game.getShortExtra("invitationType", (short) -1) + ", service stopped "
				+ shadowOf(service).isStoppedBySelf());
		annApp.lib.disconnectFromPlatform();
		bobApp.lib.disconnectFromPlatform();
	}

	/** Bob invites the demo app on Ann's device, and Ann's platform tells its register service; the handle. */
	public static int invited(Application app, PlatformEngine ann, Peer annApp, Peer bobApp, int startId) throws Exception {
		// The request seen on ann's side supplies the handle, and its session uuid replaces
		// INVITER in the intent sent to the register service.
		bobApp.lib.inviteUser(ann.localUser().session, (short) 0);
		InviteRequestEvent request = (InviteRequestEvent) next(annApp.connections);
		Intent invite = arsIntent(app, 2, DEMO, request.getConnectionHandle());
		invite.putExtra("ars_user_uuid", request.getSessionUuid().toString());
		start(invite, startId);
		return request.getConnectionHandle();
	}

	/** Job 9: StcInvite. */
	private static void stcInvite(Application app, PrintStream out) {
		// HandleInvite posts notice 7 from the "%s invites you" format and schedules a timeout
		// alarm.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Bundle invite = new Bundle();
		invite.putString("inviterID", INVITER);
		invite.putInt("connectionHandle", 7);
		invite.putString("username", "Bob");
		StcInvite stcInvite = StcInvite.getInstance();
		stcInvite.HandleInvite(app, Activity.class, invite, "example.DEMO", "%s invites you", "Demo",
				android.R.drawable.sym_def_app_icon);
		Notification note = shadowOf(nm).getNotification(7);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		out.println("StcInvite.HandleInvite -> notice 7 \"" + shadowOf(note).getContentText() + "\", alarm in "
				+ (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms to "
				+ shadowOf(alarm.operation).getSavedIntent().getAction() + ", IsPending " + stcInvite.IsPending(7));
		// The pending state is read between StopTimeout and CloseHandle, so the printout shows it
		// before and after closing.
		stcInvite.StopTimeout(app, 7);
		boolean pending = stcInvite.IsPending(7);
		stcInvite.CloseHandle(7);
		out.println("StopTimeout -> alarms " + shadowOf(am).getScheduledAlarms().size() + ", IsPending " + pending
				+ "; CloseHandle -> IsPending " + stcInvite.IsPending(7));
	}

	/** Job 8: enableTapAware, the NDEF message and the completed push. */
	private static void tapAware(Application app, PlatformEngine ann, PrintStream out) throws Exception {
		// NFC must be on before enableTapAware runs.
		nfcOn(app);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StcLib lib = new Peer(ann).lib;
		out.println("enableTapAware -> " + lib.enableTapAware(activity));
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// The first record's payload is a short length followed by entries, each a short type, a
		// short value length and the value bytes.
		ByteBuffer payload = ByteBuffer.wrap(nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0].getPayload());
		StringBuilder tlv = new StringBuilder("length " + payload.getShort());
		while (payload.hasRemaining()) {
			int type = payload.getShort();
			byte[] value = new byte[payload.getShort()];
			payload.get(value);
			// The 0x104A entry's value is printed as a short, every other value as UTF-8 text.
			tlv.append(String.format(", 0x%04x: %s", type, type == 0x104A ? Short.toString(ByteBuffer.wrap(value).getShort())
					: new String(value, StandardCharsets.UTF_8)));
		}
		out.println("NDEF message -> " + tlv + " (Ann's session " + ann.localUser().session + ")");
		// Completing the push hands the out-of-band data to ann's platform.
		nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		out.println("push complete -> Ann's platform holds OOB data " + ann.oobData);
		lib.disconnectFromPlatform();
	}

	/**
	 * The demo app's library on a device where it is installed and nobody is signed in (the cloud
	 * account's token is "cat-token"); its cloud events go to the activity's delegate.
	 */
	public static StcLib withDelegate(PlatformEngine device, PairingHost host) throws Exception {
		// Installs the app and makes the cloud available with the token "cat-token" for an hour.
		device.install(Host.APP_ID.appUuid);
		device.setCloud(true, "cat-token", HOUR);
		shadowOf(host).clearNextStartedActivities(); // the app's earlier launches
		// The connection listener ignores events; cloud events go to host.delegate, which must
		// already exist.
		return new StcLibImpl(Host.APP_ID, device.dir.getPath(), new StcConnectionListener() {
			public void connectionRequest(InviteRequestEvent event) {}
			public void connectionCompleted(InviteResponseEvent event) {}
		}, host.delegate);
	}

	/** The activity the delegate started for a result, waiting up to ten seconds. */
	public static IntentForResult pairingPage(PairingHost host) throws InterruptedException {
		IntentForResult page = null;
		// Sleeps after each miss; returns null if no activity was started for a result within ten
		// seconds.
		for (int i = 0; i < 100 && page == null; i++, Thread.sleep(100))
			page = shadowOf(host).getNextStartedActivityForResult();
		return page;
	}

	/** Job 6: CloudRegistrationDelegate in an activity, on a device where nobody is signed in. */
	private static void delegate(PrintStream out) throws Exception {
		// A separate engine, stopped in finally whatever happens.
		PlatformEngine cat = Host.device("Cat", "new here", null);
		try {
			// setup runs onCreate, so host.delegate exists before withDelegate uses it.
			PairingHost host = Robolectric.buildActivity(PairingHost.class).setup().get();
			StcLib lib = withDelegate(cat, host);
			IntentForResult page = pairingPage(host);
			out.println("authentication required -> started " + page.intent.getAction() + " for result " + page.requestCode);
			// RESULT_OK with the matching token; the printout shows the delegate's answer and
			// whether the cloud became available.
			shadowOf(host).receiveResult(page.intent, Activity.RESULT_OK,
					new Intent().putExtra("_secretKey", new String[] { "cat-token", "bearer" }));
			out.println("result with _secretKey -> " + next(host.results) + ", Cat's cloud available "
					+ lib.getExpirationTimes().cloudConnectivity);
			// A second result with code 6649835 and no data; the printout shows the delegate's
			// answer, the failed flag and whether the host is finishing.
			shadowOf(host).receiveResult(page.intent, 6649835, null);
			out.println("fail code 6649835 -> " + next(host.results) + ", failed " + host.failed + ", finishing "
					+ host.isFinishing());
			lib.disconnectFromPlatform();
		} finally {
			cat.stop();
		}
	}
}
