/*
 * Exercises StcLibImpl end to end with two PlatformEngine stubs. Ann's runs the demo app and Bob's
 * is driven through a Peer. Each test waits for events on blocking queues with Host.next. The
 * tests cover platform state changes, user lists with and without avatars, and invitations with
 * the sockets they give. They also cover stream suspension and close, listeners that remove
 * themselves while being called, start bundles parsed into start calls, and logs sent to the
 * platform or the Android log.
 */
package com.intel.stc.ipc;

import static example.Host.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.StcCloudAuthorizationEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.events.StcUpdateEvent;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.IStcActivity;
import com.intel.stc.interfaces.IStcActivityOOB;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcCloudAuthorizationListener;
import com.intel.stc.interfaces.StcUserListListener;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcCloudStatusCode;
import com.intel.stc.utility.StcLog;
import com.intel.stc.utility.StcLogger;
import com.intel.stc.utility.StcSocket;
import com.intel.stc.utility.StcUser;

import example.DemoService;
import example.Host;
import example.Peer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.PlatformEngine;

/** Jobs 2 to 5, 7 and 10 on a library prepared through StcServiceInet, with a second device in reach. */
@RunWith(RobolectricTestRunner.class)
public class StcLibImplTest {
	/**
	 * Ann's avatar. Bob has none, so his avatar reads null even in the list with avatars.
	 */
	private static final byte[] AVATAR = { 1, 2, 3, 4 };

	private final Application app = RuntimeEnvironment.getApplication();
	private PlatformEngine ann, bob;
	private DemoService annApp;
	private StcLib annLib;
	private Peer bobApp;
	private UUID annSession, bobSession;

	@Before
	public void twoDevices() throws Exception {
		// Each test builds two linked platform stubs, readies Ann's, starts the demo app on it and
		// waits for its prepared library; Bob gets a plain peer on his own platform.
		ann = Host.device("Ann", "at home", AVATAR);
		bob = Host.device("Bob", "on the road", null);
		ann.link(bob);
		annSession = ann.localUser().session;
		bobSession = bob.localUser().session;
		Host.ready(ann);
		annApp = Host.startApp(app, ann, null).get();
		annLib = next(annApp.prepared);
		bobApp = new Peer(bob);
	}

	@After
	public void stop() {
		ann.stop();
		bob.stop();
	}

	@Test
	public void platformStateAndItsChange() throws Exception {
		assertTrue(annLib.IsPlatformAvailable());
		assertFalse(annLib.PlatformHasError());
		final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		annLib.addPlatformListener(new PlatformListener() {
			public void platformChanged() {
				changes.add("changed");
			}
		});
		// Marking Ann's platform unavailable and in error sends a change event; waiting for that
		// event keeps the next asserts from running before the state has changed.
		ann.setPlatformState(false, true);
		next(changes);
		assertFalse(annLib.IsPlatformAvailable());
		assertTrue(annLib.PlatformHasError());
	}

	@Test
	public void usersWithAndWithoutAvatarsAndTheirChange() throws Exception {
		List<StcUser> users = annLib.getUserListWithoutAvatar();
		// The list holds the local user first, then Bob; in the list without avatars, Ann's bytes
		// read null.
		assertEquals(2, users.size());
		assertEquals("Ann", users.get(0).getUserName());
		assertTrue(users.get(0).isSelf());
		assertEquals("on the road", users.get(1).getStatus());
		assertArrayEquals(new UUID[] { Host.APP_ID.appUuid }, users.get(1).getAppList());
		assertNull(users.get(0).getAvatarBytes());

		users = annLib.getUserListWithAvatar();
		assertArrayEquals(AVATAR, users.get(0).getAvatarBytes());
		assertNull(users.get(1).getAvatarBytes());

		assertEquals("Bob", annLib.queryUser(bobSession).getUserName());
		assertEquals(annSession, annLib.queryLocalUser().getSessionUuid());
		try {
			// An unknown session is refused with error code -4.
			annLib.queryUser(UUID.randomUUID());
			fail();
		} catch (StcException e) {
			assertEquals(-4, e.errorCode);
		}

		final BlockingQueue<StcUpdateEvent> updates = new LinkedBlockingQueue<StcUpdateEvent>();
		annLib.setUserListListener(new StcUserListListener() {
			public void userListUpdated(StcUpdateEvent event) {
				updates.add(event);
			}
		});
		PlatformEngine.User was = bob.localUser();
		// Bob changes only his status; Ann hears an update for his session, and a later query
		// shows the new status.
		bob.setLocalUser(new PlatformEngine.User(was.session, was.userGuid, was.name, "busy", was.securityCode, null));
		assertEquals(bobSession, next(updates).getSessionUuid());
		assertEquals("busy", annLib.queryUser(bobSession).getStatus());
	}

	/** Ann invites Bob; Bob's answer reaches Ann, and an accepted invitation gives both a socket. */
	private StcSocket[] invite(boolean accept) throws Exception {
		// The handle returned here is the one Ann's response event carries; Bob learns of the
		// invitation through his app's connection queue.
		int handle = annLib.inviteUser(bobSession, (short) 0);
		InviteRequestEvent request = (InviteRequestEvent) next(bobApp.connections);
		assertEquals(annSession, request.getSessionUuid());
		StcSocket bobSocket = null;
		if (accept)
			bobSocket = bobApp.lib.acceptInvitation(request.getSessionUuid(), request.getConnectionHandle());
		else
			bobApp.lib.rejectInvitation(request.getConnectionHandle());
		InviteResponseEvent response = (InviteResponseEvent) next(annApp.connections);
		assertEquals(bobSession, response.getSessionUuid());
		assertEquals(handle, response.getConnectionHandle());
		// Status 0 means accepted and -1 rejected. Only an accepted invitation gives a pair: Ann's
		// socket from getPreparedSocket and Bob's from acceptInvitation.
		assertEquals(accept ? 0 : -1, response.getStatus());
		return accept ? new StcSocket[] { annLib.getPreparedSocket(bobSession, handle), bobSocket } : null;
	}

	@Test
	public void invitationsAcceptedRejectedAndRefused() throws Exception {
		assertEquals(2, invite(true).length);
		assertNull(invite(false));

		Bundle nfc = new Bundle();
		nfc.putString("nonce", "n0nce");
		// A type-1 invitation with extras reaches Bob with that type.
		annLib.inviteUser(bobSession, (short) 1, nfc);
		assertEquals(1, ((InviteRequestEvent) next(bobApp.connections)).getInvitationType());

		try {
			// An unknown session fails with -4 and a message ending in parseStatus's text;
			// rejecting an unknown handle fails with -6.
			annLib.inviteUser(UUID.randomUUID(), (short) 0);
			fail();
		} catch (StcException e) {
			assertEquals(-4, e.errorCode);
			assertTrue(e.getMessage(), e.getMessage().endsWith("Error, invalid user, status:-4"));
		}
		try {
			bobApp.lib.rejectInvitation(9999);
			fail();
		} catch (StcException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Error, invalid handle, status:-6"));
		}
	}

	private static String read(InputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		// read may return fewer bytes than asked for, so the loop repeats until length bytes have
		// arrived.
		for (int n = 0; n < length;)
			n += in.read(bytes, n, length - n);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void streamsBothWaysSuspendedAndClosed() throws Exception {
		StcSocket[] sockets = invite(true);
		// Each side's output reaches the other side's input.
		sockets[0].getOutputStream().write("hello Bob".getBytes(StandardCharsets.UTF_8));
		assertEquals("hello Bob", read(sockets[1].getInputStream(), 9));
		sockets[1].getOutputStream().write("hi Ann".getBytes(StandardCharsets.UTF_8));
		assertEquals("hi Ann", read(sockets[0].getInputStream(), 6));

		final BlockingQueue<StreamEvent> suspended = new LinkedBlockingQueue<StreamEvent>();
		sockets[0].addStreamListener(new StreamListener() {
			public void streamSuspended(StreamEvent event) {
				suspended.add(event);
			}
		});
		// Unlinking the devices suspends the stream and relinking resumes it, each reported as one
		// event.
		ann.unlink(bob);
		assertTrue(next(suspended).isSuspended());
		ann.link(bob);
		assertFalse(next(suspended).isSuspended());

		assertFalse(sockets[0].isClosed());
		// Closing shuts both directions, and the peer's read then returns -1.
		sockets[0].close();
		assertTrue(sockets[0].isClosed() && sockets[0].isInputShutdown() && sockets[0].isOutputShutdown());
		assertEquals(-1, sockets[1].getInputStream().read());
	}

	/** A listener that hears one event (a cloud event only with that status) and then removes itself. */
	private class Leaver implements PlatformListener, StcUserListListener, StreamListener, StcCloudAuthorizationListener {
		/**
		 * Events from every listener kind go into one shared queue.
		 */
		final BlockingQueue<Object> heard;
		final StcCloudStatusCode leaveOn;
		StcSocket socket;

		Leaver(BlockingQueue<Object> heard, StcCloudStatusCode leaveOn) {
			this.heard = heard;
			this.leaveOn = leaveOn;
		}

		public void platformChanged() {
			heard.add("platform");
			annLib.removePlatformListener(this);
		}

		public void userListUpdated(StcUpdateEvent event) {
			heard.add("users");
			annLib.removeUserListListener(this);
		}

		public void streamSuspended(StreamEvent event) {
			heard.add("stream");
			socket.removeStreamListener(this);
		}

		public boolean onCloudAuthorizationRequired(StcLib lib, StcCloudAuthorizationEvent evt) {
			heard.add(evt.statusCode);
			if (evt.statusCode == leaveOn)
				((StcLibImpl) annLib).removeCloudAuthorizationListener(this);
			return true;
		}
	}

	@Test
	public void listenersMayRemoveThemselvesInTheirCallbacks() throws Exception {
		BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
		Leaver cloud = new Leaver(heard, StcCloudStatusCode.STC_ERROR_CLOUD_AUTHORIZATION_FAILED);
		annLib.addCloudAuthorizationListener(cloud, Host.APP_ID);
		// Adding a cloud listener at once delivers STC_APPLICATION_ALREADY_REGISTERED; the first
		// Leaver stays registered because it only leaves on AUTHORIZATION_FAILED.
		assertEquals(StcCloudStatusCode.STC_APPLICATION_ALREADY_REGISTERED, next(heard));
		annLib.completeCloudAuthorization("not-the-token", "bearer"); // the control socket's reply
		// That failure removes the first Leaver, so only the second one hears the next event, and
		// it then leaves too.
		assertEquals(StcCloudStatusCode.STC_ERROR_CLOUD_AUTHORIZATION_FAILED, next(heard));
		annLib.addCloudAuthorizationListener(new Leaver(heard, StcCloudStatusCode.STC_APPLICATION_ALREADY_REGISTERED), Host.APP_ID);
		assertEquals(StcCloudStatusCode.STC_APPLICATION_ALREADY_REGISTERED, next(heard)); // an event

		StcSocket[] sockets = invite(true);
		// Two leavers of each kind: each hears one event and removes itself during dispatch,
		// giving two entries per kind. The two "users" entries also show that setUserListListener
		// keeps both listeners.
		Leaver[] leavers = { new Leaver(heard, null), new Leaver(heard, null) };
		for (Leaver leaver : leavers) {
			annLib.addPlatformListener(leaver);
			annLib.setUserListListener(leaver);
			leaver.socket = sockets[0];
			sockets[0].addStreamListener(leaver);
		}
		// The platform change and the unlink produce platform, user-list and stream events.
		ann.setPlatformState(false, true);
		ann.unlink(bob);
		// the data socket and the event socket are read on their own threads: any order
		String[] events = new String[6];
		for (int i = 0; i < events.length; i++)
			events[i] = (String) next(heard);
		Arrays.sort(events);
		assertArrayEquals(new String[] { "platform", "platform", "stream", "stream", "users", "users" }, events);
	}

	@Test
	public void startModesAndTheirFallbacks() throws Exception {
		final StringBuilder starts = new StringBuilder();
		class Activity implements IStcActivity, IStcActivityOOB {
			public void onStartNormal() { starts.append("normal "); }
			public void onStartClient(UUID inviter, int handle) { starts.append("client " + handle + " "); }
			public void onStartServer(UUID user) { starts.append("server "); }
			public void onStartClientOOB(UUID inviter, int handle) { starts.append("clientOOB "); }
			public void onStartServerOOB(UUID user) { starts.append("serverOOB "); }
		}
		Bundle client = new Bundle();
		client.putInt("mode", 1);
		client.putString("inviterID", bobSession.toString());
		client.putInt("connectionHandle", 7);
		Bundle server = new Bundle();
		server.putInt("mode", 2);
		server.putString("inviterID", bobSession.toString());
		server.putShort("invitationType", (short) 1);
		Bundle broken = new Bundle(client);
		broken.putString("inviterID", "not a uuid");
		Bundle unknown = new Bundle();
		unknown.putInt("mode", 5);
		// A null bundle, an unreadable inviter ID and the unknown mode 5 all fall back to a normal
		// start. Mode 1 calls onStartClient with handle 7, and mode 2 with invitationType 1 calls
		// onStartServerOOB.
		for (Bundle b : new Bundle[] { null, client, server, broken, unknown })
			annLib.parseStartMethod(app, b, new Activity());
		assertEquals("normal client 7 serverOOB normal normal ", starts.toString());

		// The overload that takes only the bundle returns the same parse as a ParsedBundle.
		StcLibImpl.ParsedBundle parsed = annLib.parseStartMethod(client);
		assertTrue(parsed.isClient());
		assertEquals(7, parsed.getInvitedHandle());
		assertEquals(bobSession, annLib.parseStartMethod(server).getInvitedUuid());
		assertTrue(annLib.parseStartMethod(broken).isNormal());
		assertTrue(annLib.parseStartMethod(unknown).isNormal());
		assertTrue(annLib.parseStartMethod((Bundle) null).isNormal());
	}

	@Test
	public void logsAndAgentLogReachThePlatform() throws Exception {
		StcLog.WriteAgentLog(annLib, bobSession.toString(), 3, 2, "Demo", 1234, "meta".getBytes(StandardCharsets.UTF_8));
		StcLog.WriteAgentLog(annLib, "", 4, 0, "Demo", 1, null);
		// A null library writes nothing, so only two entries are recorded.
		StcLog.WriteAgentLog(null, "", 4, 0, "Demo", 1, null);
		assertEquals(2, ann.agentLog.size());
		// An entry holds the agent, the level, the tag with its name, the message, the pid, the
		// calling thread's tid and the data as text.
		assertEquals("agent=" + bobSession + " level=3/ tag=2/Demo message= pid=1234 tid=" + android.os.Process.myTid()
				+ " data=meta", ann.agentLog.get(0));
		assertTrue(ann.agentLog.get(1).startsWith("agent= level=4/"));

		ShadowLog.clear();
		// With logging disabled the Demo line is dropped, so only the enabled line is logged under
		// that tag; StcLogger.error writes two lines under STCSDK.
		StcLog.setLoggingEnabled(false);
		StcLog.log("Demo", "run", "hidden");
		StcLog.setLoggingEnabled(true);
		StcLog.log("Demo", "run", "shown");
		StcLogger.error("Demo", "run", "failed");
		assertEquals(1, ShadowLog.getLogsForTag("Demo").size());
		int errorLines = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("STCSDK"))
			if (item.msg.equals("**ERROR**") || item.msg.equals("Demo - run - failed"))
				errorLines++;
		assertEquals(2, errorLines);
	}
}
