package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;

import com.intel.stc.lib.AppRegisterService;
import com.intel.stc.lib.GadgetRegistration;
import com.intel.stc.lib.StcInvite;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The app's own services and helpers: its register service for two gadgets, answering the
 * platform's register, invite, accept and timeout intents, the invite notice of StcInvite, and the
 * gadget parcel the install intent carries.
 */
public final class AppServicesExample {
	public static final String CHESS = "0b1e2c3d-0000-4000-8000-00000000c4e5";
	public static final String GO = "0B1E2C3D-0000-4000-8000-0000000000C0";
	public static final String INVITER = "6c0ffee0-0000-4000-8000-000000000001";

	/** The app's register service: all it gives is its gadgets (no string resources here). */
	public static class Gadgets extends AppRegisterService {
		@Override
		public List<GadgetRegistration> getGadgetList(Context context) {
			List<GadgetRegistration> gadgets = new ArrayList<GadgetRegistration>();
			gadgets.add(new GadgetRegistration("Chess", android.R.drawable.sym_def_app_icon, CHESS,
					"chess for two", "example.PLAY_CHESS", 2, 0, 0, context));
			gadgets.add(new GadgetRegistration("Go", android.R.drawable.sym_def_app_icon, GO,
					"go for two", "example.PLAY_GO", 2, 0, 0, GadgetRegistration.NO_UI, context));
			return gadgets;
		}
	}

	/** An intent as the platform (or the app's own notice and alarm) sends it to the register service. */
	public static Intent arsIntent(Context ctx, int flag, String gadget, int handle) {
		Intent i = new Intent(ctx.getPackageName() + ".REGISTER_APP");
		i.putExtra("ars_flag", flag);
		i.putExtra("ars_username", "Ann");
		i.putExtra("ars_user_uuid", INVITER);
		i.putExtra("ars_gadget_uuid", gadget);
		i.putExtra("ars_conn_handle", handle);
		return i;
	}

	/** Delivers one intent to a new instance of the register service through its ServiceController. */
	public static Gadgets start(Intent intent, int startId) {
		return Robolectric.buildService(Gadgets.class, intent).create().startCommand(0, startId).get();
	}

	public static void run(Application app, PrintStream out) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		Gadgets service = Robolectric.buildService(Gadgets.class).create().get();
		GadgetRegistration chess = service.getGadgetList(app).get(0);
		Parcel p = Parcel.obtain();
		chess.writeToParcel(p, 0);
		p.setDataPosition(0);
		GadgetRegistration back = GadgetRegistration.CREATOR.createFromParcel(p);
		p.recycle();
		out.println("GadgetRegistration parcel: " + back.gadgetName + " " + back.gadgetUuid + " "
				+ back.gadgetLauncherActivity + ", icon " + back.gadgetIconBytes.length + " bytes, Chess vs Go "
				+ Integer.signum(chess.compareTo(service.getGadgetList(app).get(1))));

		start(arsIntent(app, 2, CHESS, 300), 2);
		Notification note = shadowOf(nm).getNotification(300 % 256 + 16);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		out.println("ars_flag 2 (invite): notice " + (300 % 256 + 16) + " taps to ars_flag "
				+ shadowOf(note.contentIntent).getSavedIntent().getIntExtra("ars_flag", -1) + ", alarm in "
				+ (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms sends ars_flag "
				+ shadowOf(alarm.operation).getSavedIntent().getIntExtra("ars_flag", -1));

		start(arsIntent(app, 4, CHESS, 300), 4);
		Intent game = shadowOf(app).getNextStartedActivity();
		out.println("ars_flag 4 (accept): notices " + shadowOf(nm).size() + ", alarms "
				+ shadowOf(am).getScheduledAlarms().size() + ", started " + game.getAction() + " mode "
				+ game.getIntExtra("mode", -1) + " handle " + game.getIntExtra("connectionHandle", -1) + " inviter "
				+ game.getStringExtra("inviterID") + " invitationType " + game.getShortExtra("invitationType", (short) -1));

		Intent nfcInvite = arsIntent(app, 2, GO, 301);
		nfcInvite.putExtra("invitationType", 1);
		service = start(nfcInvite, 5);
		game = shadowOf(app).getNextStartedActivity();
		out.println("ars_flag 2, invitationType 1: notices " + shadowOf(nm).size() + ", started " + game.getAction()
				+ " invitationType " + game.getShortExtra("invitationType", (short) -1) + ", stopped "
				+ shadowOf(service).isStoppedBySelf());

		Bundle invite = new Bundle();
		invite.putString("inviterID", INVITER);
		invite.putInt("connectionHandle", 7);
		invite.putString("username", "Ann");
		StcInvite stcInvite = StcInvite.getInstance();
		stcInvite.HandleInvite(app, Activity.class, invite, "example.PLAY_CHESS", "%s invites you to chess",
				"Chess", android.R.drawable.sym_def_app_icon);
		note = shadowOf(nm).getNotification(7);
		alarm = shadowOf(am).peekNextScheduledAlarm();
		out.println("StcInvite.HandleInvite: notice 7 \"" + shadowOf(note).getContentText() + "\", alarm in "
				+ (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms to "
				+ shadowOf(alarm.operation).getSavedIntent().getAction() + ", pending " + stcInvite.IsPending(7));
		stcInvite.StopTimeout(app, 7);
		boolean pendingAfterStop = stcInvite.IsPending(7);
		stcInvite.CloseHandle(7);
		out.println("StcInvite.StopTimeout: alarms " + shadowOf(am).getScheduledAlarms().size() + ", pending "
				+ pendingAfterStop + "; CloseHandle: pending " + stcInvite.IsPending(7));
	}
}
