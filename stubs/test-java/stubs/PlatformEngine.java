/*
 * Stand-in for the platform's native engine (it runs inside the platform service and is not to be
 * had here). One engine is one device: it listens on the Unix domain sockets qwarq_control,
 * qwarq_event and qwarq_data in the directory it is given and answers the wire protocol as the
 * library's ipc/StcControlSocket, StcEventSocket and StcDataSocket write and parse it (little-endian
 * words, 8-byte header of command id and total length, UUIDs as StcIPCUtilities lays them out).
 * Its caller sets its state (local user, installed apps, cloud, platform state) and links engines as
 * devices in reach of each other; every reply is computed from that state and the request, and what
 * reached it (registrations, agent log lines, OOB data, service intents) is recorded in the public
 * lists.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformEngine {
	// control commands (StcControlSocket)
	static final int REGISTER = 0x3E9, INVITE = 0x3EA, INVITE_RESPONSE = 0x3EB, QUERY_USERS = 0x3EC,
			QUERY_AVATAR = 0x3ED, UNREGISTER = 0x3EE, LOCAL_USER = 0x3EF, PLATFORM_STATE = 0x3F0, SET_OOB = 0x3F1,
			DUMP_SESSIONS = 1999, START_AUTH = 0x41B, COMPLETE_AUTH = 0x41D, LOGIN_URL = 0x41F,
			CLOUD_REGISTER = 0x421, EXPIRATION = 0x427, AGENT_LOG = 4024;
	// events (StcEventSocket)
	static final int EVENT_REGISTER = 2001, USER_LIST_CHANGE = 3002, INVITE_REQUEST = 3003,
			INVITE_RESPONSE_EVENT = 3004, PLATFORM_CHANGED = 3005, STREAM_SUSPENDED = 3006,
			USER_AUTHENTICATION_REQUIRED = 3016, USER_REAUTHENTICATION_REQUIRED = 3017,
			APPLICATION_REGISTRATION_REQUIRED = 3020, LOGIN_PAGE_URL = 3022, INTERNET_CONNECTION_REQUIRED = 3025,
			APPLICATION_INSTANCE_REGISTERED = 3026;
	// status codes (StcIPCUtilities.parseStatus)
	static final int OK = 0, VERSION_NOT_SUPPORTED = -2, INVALID_USER = -4, INTERNAL_ERROR = -5,
			INVALID_HANDLE = -6, INVALID_AVATAR = -7, NOT_REGISTERED = -9, NOT_INSTALLED = -11;
	// cloud reason STC_STATUS and status codes: ordinals of StcCloudAuthorizationReason, StcCloudStatusCode
	static final int STATUS = 0, AUTHORIZATION_COMPLETED = 5, APP_REGISTRATION_COMPLETED = 6,
			AUTHORIZATION_FAILED = 8, APP_REGISTRATION_FAILED = 13, APP_ALREADY_REGISTERED = 14;
	static final int SELF = 0x8000, AVAILABLE = 0x0010;
	static final String URL_SEPARATOR = "[***]", CLOUD = "https://cloud.standin";

	/** A user as a device knows it: its own local user, or the local user of a linked device. */
	public static class User {
		public final UUID session, userGuid;
		public final String name, status, securityCode;
		public final byte[] avatar;

		public User(UUID session, UUID userGuid, String name, String status, String securityCode, byte[] avatar) {
			this.session = session;
			this.userGuid = userGuid;
			this.name = name;
			this.status = status;
			this.securityCode = securityCode;
			this.avatar = avatar;
		}

		/** SHA-256 of the avatar in hex, the id the library asks the avatar by; "" without one. */
		public String avatarHash() {
			if (avatar == null || avatar.length == 0)
				return "";
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(avatar))
					hex.append(String.format("%02x", b));
				return hex.toString();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** One invitation between two devices; each side holds one end, under its own handle. */
	private static final class Link {
		boolean suspended;
	}

	private static final class End {
		final PlatformEngine engine;
		final int handle;
		final UUID app;
		final Link link;
		End other;
		boolean accepted;
		SocketChannel data;
		int stream;

		End(PlatformEngine engine, UUID app, Link link) {
			this.engine = engine;
			this.handle = engine.handles.incrementAndGet();
			this.app = app;
			this.link = link;
		}
	}

	public final File dir;
	public final List<String> registrations = new CopyOnWriteArrayList<String>();
	public final List<String> agentLog = new CopyOnWriteArrayList<String>();
	public final List<String> oobData = new CopyOnWriteArrayList<String>();
	public final List<String> serviceIntents = new CopyOnWriteArrayList<String>();

	private volatile User localUser;
	private final List<PlatformEngine> peers = new CopyOnWriteArrayList<PlatformEngine>();
	private final Set<UUID> installed = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
	private final Map<UUID, SocketChannel> eventSockets = new ConcurrentHashMap<UUID, SocketChannel>();
	private final Map<Integer, End> ends = new ConcurrentHashMap<Integer, End>();
	private final AtomicInteger handles = new AtomicInteger(), streams = new AtomicInteger();
	private final Set<java.nio.channels.Channel> open = Collections.newSetFromMap(new ConcurrentHashMap<java.nio.channels.Channel, Boolean>());
	private boolean available = true, hasError = false;
	private boolean online = true;
	private String accountToken;
	private long tokenLifetime, userTokenExpiry, sessionTokenExpiry;
	private final Set<UUID> cloudApps = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

	public PlatformEngine(File dir, User localUser) {
		this.dir = dir;
		this.localUser = localUser;
	}

	/** Listens on the three sockets; each accepted connection is served on its own thread. */
	public PlatformEngine start() throws IOException {
		dir.mkdirs();
		listen("qwarq_control", this::serveControl);
		listen("qwarq_event", this::serveEvents);
		listen("qwarq_data", this::serveData);
		return this;
	}

	/** Closes the sockets and every connection; the socket files go away. */
	public void stop() {
		for (java.nio.channels.Channel ch : open)
			close(ch);
		for (String name : new String[] { "qwarq_control", "qwarq_event", "qwarq_data" })
			new File(dir, name).delete();
	}

	// ----- state set by the caller -----

	public void install(UUID app) {
		installed.add(app);
	}

	public User localUser() {
		return localUser;
	}

	/** A new local user; this device's apps and those of linked devices hear of the change. */
	public void setLocalUser(User user) {
		localUser = user;
		userListChanged(user.session);
		for (PlatformEngine peer : peers)
			peer.userListChanged(user.session);
	}

	/** Platform availability and error flags; a change is told to every app with an event socket. */
	public void setPlatformState(boolean available, boolean hasError) {
		boolean changed;
		synchronized (this) {
			changed = this.available != available || this.hasError != hasError;
			this.available = available;
			this.hasError = hasError;
		}
		if (changed)
			for (UUID app : eventSockets.keySet())
				event(app, PLATFORM_CHANGED, new byte[0]);
	}

	/**
	 * The cloud: reachable or not, the access token its sign-in page hands out for this device's
	 * user, and how long the tokens it issues stay valid.
	 */
	public synchronized void setCloud(boolean online, String accountToken, long tokenLifetimeMillis) {
		this.online = online;
		this.accountToken = accountToken;
		this.tokenLifetime = tokenLifetimeMillis;
	}

	/** The user signed in with tokens valid until these times (millis); 0 means signed out. */
	public synchronized void signIn(long userTokenExpiry, long sessionTokenExpiry) {
		this.userTokenExpiry = userTokenExpiry;
		this.sessionTokenExpiry = sessionTokenExpiry;
	}

	/** The application (by its cloud API id) is already registered with the cloud. */
	public void cloudRegistered(UUID apiId) {
		cloudApps.add(apiId);
	}

	/**
	 * Brings two devices in reach: each lists the other's local user, and streams between them that
	 * were suspended resume.
	 */
	public void link(PlatformEngine other) {
		peers.add(other);
		other.peers.add(this);
		reach(other, false);
		other.reach(this, false);
	}

	/** Takes two devices out of reach: each drops the other's user, and their streams are suspended. */
	public void unlink(PlatformEngine other) {
		peers.remove(other);
		other.peers.remove(this);
		reach(other, true);
		other.reach(this, true);
	}

	private void reach(PlatformEngine other, boolean suspend) {
		for (End end : ends.values()) {
			if (end.other.engine != other)
				continue;
			synchronized (end.link) {
				end.link.suspended = suspend;
				end.link.notifyAll();
			}
			if (end.data != null)
				event(end.app, STREAM_SUSPENDED, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(end.stream).put((byte) (suspend ? 1 : 0)).array());
		}
		userListChanged(other.localUser.session);
	}

	private void userListChanged(UUID session) {
		for (UUID app : eventSockets.keySet())
			event(app, USER_LIST_CHANGE, uuid(session));
	}

	// ----- control socket -----

	private void serveControl(SocketChannel ch) throws IOException {
		UUID app = null;
		ByteBuffer m;
		while ((m = readFrame(ch)) != null) {
			int id = m.getInt(0);
			if (app == null && id != REGISTER) {
				reply(ch, id, ints(NOT_REGISTERED));
				continue;
			}
			switch (id) {
			case REGISTER: {
				int status = registerStatus(m);
				registrations.add(uuid(m, 12) + " " + status);
				reply(ch, id, ints(status));
				if (status < 0)
					return;
				app = uuid(m, 12);
				break;
			}
			case UNREGISTER:
				return;
			case QUERY_USERS:
				reply(ch, id, users());
				break;
			case QUERY_AVATAR:
				reply(ch, id, avatar(string(m, 8, 65)));
				break;
			case LOCAL_USER:
				reply(ch, id, uuid(localUser.session));
				break;
			case PLATFORM_STATE:
				synchronized (this) {
					reply(ch, id, new byte[] { (byte) (available ? 1 : 0), (byte) (hasError ? 1 : 0) });
				}
				break;
			case SET_OOB:
				oobData.add(uuid(m, 8) + " " + string(m, 24, 9));
				reply(ch, id, ints(OK));
				break;
			case INVITE: {
				End mine = invite(app, uuid(m, 10));
				reply(ch, id, mine == null ? ints(inviteStatus(app, uuid(m, 10)), -1) : ints(OK, mine.handle));
				if (mine != null)
					mine.other.engine.event(app, INVITE_REQUEST, ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
							.put(uuid(localUser.session)).put(uuid(app)).putInt(mine.other.handle).putInt(m.getShort(26)).array());
				break;
			}
			case INVITE_RESPONSE:
				reply(ch, id, ints(inviteResponse(app, m.getInt(8), m.getInt(12))));
				break;
			case START_AUTH:
				reply(ch, id, ints(OK));
				startAuthorization(app, uuid(m, 76));
				break;
			case LOGIN_URL: {
				reply(ch, id, ints(OK));
				byte[] urls = (CLOUD + "/login?client_id=" + uuid(m, 8) + URL_SEPARATOR + CLOUD + "/authorized"
						+ URL_SEPARATOR + CLOUD + "/denied").getBytes(StandardCharsets.UTF_8);
				event(app, LOGIN_PAGE_URL, ByteBuffer.allocate(10 + urls.length).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(OK).putShort((short) urls.length).putInt(0).put(urls).array());
				break;
			}
			case COMPLETE_AUTH:
				reply(ch, id + 1, ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(STATUS).putInt(completeAuthorization(string(m, 93, 65))).array());
				break;
			case CLOUD_REGISTER:
				reply(ch, id + 1, ints(STATUS, cloudRegister(uuid(m, 8))));
				break;
			case EXPIRATION: {
				byte[] text = expirationTimes().getBytes(StandardCharsets.UTF_8);
				reply(ch, id + 1, ByteBuffer.allocate(2 + text.length).order(ByteOrder.LITTLE_ENDIAN)
						.putShort((short) text.length).put(text).array());
				break;
			}
			case AGENT_LOG:
				agentLog.add(agentLogLine(m));
				reply(ch, id, ints(OK));
				break;
			case DUMP_SESSIONS:
				break; // the library reads no reply to it
			default:
				reply(ch, id, ints(INTERNAL_ERROR));
			}
		}
	}

	private int registerStatus(ByteBuffer m) {
		if (m.getInt(8) != 1)
			return VERSION_NOT_SUPPORTED;
		return installed.contains(uuid(m, 12)) ? OK : NOT_INSTALLED;
	}

	/** Status, count, then one record a user, all padded to the longest so they share one size. */
	private byte[] users() {
		List<User> users = new ArrayList<User>();
		List<Set<UUID>> apps = new ArrayList<Set<UUID>>();
		users.add(localUser);
		apps.add(installed);
		for (PlatformEngine peer : peers) {
			users.add(peer.localUser);
			apps.add(peer.installed);
		}
		int recordLength = 0;
		for (Set<UUID> a : apps)
			recordLength = Math.max(recordLength, 481 + 16 * a.size());
		ByteBuffer b = ByteBuffer.allocate(8 + users.size() * recordLength).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(OK).putInt(users.size());
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			int start = b.position();
			b.put(uuid(u.session)).put(field(u.avatarHash(), 65)).put(field(u.name, 129)).put(field(u.status, 241));
			b.putInt(i == 0 ? SELF | AVAILABLE : AVAILABLE).put(uuid(u.userGuid)).put(field(u.securityCode, 9));
			b.put((byte) apps.get(i).size());
			for (UUID app : apps.get(i))
				b.put(uuid(app));
			b.position(start + recordLength);
		}
		return b.array();
	}

	private byte[] avatar(String hash) {
		List<User> users = new ArrayList<User>();
		users.add(localUser);
		for (PlatformEngine peer : peers)
			users.add(peer.localUser);
		for (User u : users)
			if (!hash.isEmpty() && hash.equals(u.avatarHash()))
				return ByteBuffer.allocate(8 + u.avatar.length).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(OK).putInt(u.avatar.length).put(u.avatar).array();
		return ints(INVALID_AVATAR, 0);
	}

	// ----- invitations -----

	private PlatformEngine peer(UUID session) {
		for (PlatformEngine p : peers)
			if (p.localUser.session.equals(session))
				return p;
		return null;
	}

	/** Why an invitation to that user cannot be made, or OK. */
	private int inviteStatus(UUID app, UUID session) {
		PlatformEngine peer = peer(session);
		if (peer == null)
			return INVALID_USER;
		if (!peer.installed.contains(app))
			return NOT_INSTALLED;
		return peer.eventSockets.containsKey(app) ? OK : NOT_REGISTERED;
	}

	/** The inviting end, its other end held by the invited device; null when it cannot be made. */
	private End invite(UUID app, UUID session) {
		if (inviteStatus(app, session) != OK)
			return null;
		PlatformEngine peer = peer(session);
		Link link = new Link();
		End mine = new End(this, app, link);
		End theirs = new End(peer, app, link);
		mine.other = theirs;
		theirs.other = mine;
		ends.put(mine.handle, mine);
		peer.ends.put(theirs.handle, theirs);
		return mine;
	}

	/** The platform service's rejection of an invitation by its handle (one its app let time out). */
	public void reject(int handle) {
		End end = ends.get(handle);
		if (end != null)
			inviteResponse(end.app, -1, handle);
	}

	/** Accept (0) or reject (-1) by the invited app; the inviting app hears the answer as an event. */
	private int inviteResponse(UUID app, int reply, int handle) {
		End end = ends.get(handle);
		if (end == null || !end.app.equals(app) || end.accepted)
			return INVALID_HANDLE;
		End inviter = end.other;
		if (reply == 0) {
			end.accepted = true;
			inviter.accepted = true;
		} else {
			ends.remove(handle);
			inviter.engine.ends.remove(inviter.handle);
		}
		inviter.engine.event(app, INVITE_RESPONSE_EVENT, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
				.put(uuid(localUser.session)).putInt(inviter.handle).putInt(reply).array());
		return OK;
	}

	// ----- cloud -----

	/** What the cloud still needs before this application may run, told as an event. */
	private void startAuthorization(UUID app, UUID apiId) {
		int event;
		synchronized (this) {
			if (!online)
				event = INTERNET_CONNECTION_REQUIRED;
			else if (userTokenExpiry == 0)
				event = USER_AUTHENTICATION_REQUIRED;
			else if (userTokenExpiry < System.currentTimeMillis())
				event = USER_REAUTHENTICATION_REQUIRED;
			else if (!cloudApps.contains(apiId))
				event = APPLICATION_REGISTRATION_REQUIRED;
			else
				event = APPLICATION_INSTANCE_REGISTERED;
		}
		event(app, event, ints(event == APPLICATION_INSTANCE_REGISTERED ? APP_ALREADY_REGISTERED : OK));
	}

	private synchronized int completeAuthorization(String accessToken) {
		if (!online || accountToken == null || !accountToken.equals(accessToken))
			return AUTHORIZATION_FAILED;
		userTokenExpiry = sessionTokenExpiry = System.currentTimeMillis() + tokenLifetime;
		return AUTHORIZATION_COMPLETED;
	}

	private synchronized int cloudRegister(UUID apiId) {
		if (!online || userTokenExpiry < System.currentTimeMillis())
			return APP_REGISTRATION_FAILED;
		return cloudApps.add(apiId) ? APP_REGISTRATION_COMPLETED : APP_ALREADY_REGISTERED;
	}

	private synchronized String expirationTimes() {
		boolean cloudAvailable = online && userTokenExpiry > System.currentTimeMillis();
		return userTokenExpiry + "#" + sessionTokenExpiry + "#" + (cloudAvailable ? 1 : 0);
	}

	/** Agent id, level id and name, tag id and tag, message, process and thread, data. */
	private static String agentLogLine(ByteBuffer m) {
		int dataLength = m.getInt(372);
		byte[] data = new byte[Math.max(0, Math.min(dataLength, m.limit() - 376))];
		((ByteBuffer) m.duplicate().position(376)).get(data);
		return String.format("agent=%s level=%d/%s tag=%d/%s message=%s pid=%d tid=%d data=%s", string(m, 8, 37),
				m.getInt(45), string(m, 49, 33), m.getInt(82), string(m, 86, 241), string(m, 327, 37),
				m.getInt(364), m.getInt(368), new String(data, StandardCharsets.UTF_8));
	}

	// ----- event socket -----

	private void serveEvents(SocketChannel ch) throws IOException {
		ByteBuffer m = readFrame(ch);
		if (m == null || m.getInt(0) != EVENT_REGISTER)
			return;
		int status = registerStatus(m);
		UUID app = uuid(m, 12);
		synchronized (ch) {
			// listed before the reply goes, so that no event that follows the reply is lost
			if (status == OK)
				eventSockets.put(app, ch);
			reply(ch, EVENT_REGISTER, ints(status));
		}
		if (status < 0)
			return;
		try {
			while (readFrame(ch) != null) {
				// the library sends nothing more on this socket
			}
		} finally {
			eventSockets.remove(app, ch);
		}
	}

	/** One write a frame, so the library's single read of the payload gets it whole. */
	private void event(UUID app, int id, byte[] payload) {
		SocketChannel ch = eventSockets.get(app);
		if (ch == null)
			return;
		try {
			reply(ch, id, payload);
		} catch (IOException e) {
			eventSockets.remove(app, ch);
		}
	}

	// ----- data socket -----

	/**
	 * Handshake: the library sends its connection handle, the engine answers status and stream id;
	 * then the bytes go to the other end of the accepted invitation, while the link is not suspended.
	 */
	private void serveData(SocketChannel ch) throws IOException {
		ByteBuffer handle = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		if (!readFully(ch, handle))
			return;
		End end = ends.get(handle.getInt(0));
		if (end == null || !end.accepted || end.data != null) {
			write(ch, ints(INVALID_HANDLE));
			return;
		}
		end.stream = streams.incrementAndGet();
		synchronized (end.link) { // the reply first, and the stream known before its socket hears it
			write(ch, ints(OK, end.stream));
			end.data = ch;
			end.link.notifyAll();
		}
		ByteBuffer buf = ByteBuffer.allocate(8192);
		try {
			while (ch.read(buf) >= 0) {
				buf.flip();
				SocketChannel to;
				synchronized (end.link) {
					while (end.other.data == null || end.link.suspended)
						end.link.wait();
					to = end.other.data;
				}
				write(to, buf);
				buf.clear();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ends.remove(end.handle);
			synchronized (end.link) {
				if (end.other.data != null && end.other.data.isOpen())
					end.other.data.shutdownOutput();
			}
		}
	}

	// ----- plumbing -----

	private interface Handler {
		void serve(SocketChannel ch) throws IOException;
	}

	private void listen(String name, Handler handler) throws IOException {
		File file = new File(dir, name);
		file.delete();
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(file.toPath()));
		open.add(server);
		daemon(name, () -> {
			try {
				while (true) {
					SocketChannel ch = server.accept();
					open.add(ch);
					daemon(ch.toString(), () -> {
						try {
							handler.serve(ch);
						} catch (IOException e) {
							// the other side went away
						} finally {
							close(ch);
						}
					});
				}
			} catch (IOException e) {
				// stopped
			}
		});
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, "platform " + name);
		t.setDaemon(true);
		t.start();
	}

	private void close(java.nio.channels.Channel ch) {
		open.remove(ch);
		try {
			ch.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** A whole frame (header included, position after it), or null at the end of the stream. */
	private static ByteBuffer readFrame(SocketChannel ch) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		if (!readFully(ch, header))
			return null;
		int length = header.getInt(4);
		if (length < 8)
			throw new IOException("bad frame length " + length);
		ByteBuffer frame = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		frame.put(header.array());
		return readFully(ch, frame) ? frame : null;
	}

	private static boolean readFully(SocketChannel ch, ByteBuffer b) throws IOException {
		while (b.hasRemaining())
			if (ch.read(b) < 0)
				return false;
		return true;
	}

	private static void reply(SocketChannel ch, int id, byte[] body) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(id).putInt(8 + body.length).put(body).flip();
		write(ch, frame);
	}

	private static void write(SocketChannel ch, byte[] bytes) throws IOException {
		write(ch, ByteBuffer.wrap(bytes));
	}

	private static void write(SocketChannel ch, ByteBuffer b) throws IOException {
		synchronized (ch) {
			while (b.hasRemaining())
				ch.write(b);
		}
	}

	private static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	/** The first three UUID fields little-endian, the last eight bytes as they are. */
	static byte[] uuid(UUID u) {
		long msb = u.getMostSignificantBits();
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (msb >>> 32))
				.putShort((short) (msb >>> 16)).putShort((short) msb).order(ByteOrder.BIG_ENDIAN)
				.putLong(u.getLeastSignificantBits()).array();
	}

	static UUID uuid(ByteBuffer m, int at) {
		long msb = ((m.getInt(at) & 0xffffffffL) << 32) | ((m.getShort(at + 4) & 0xffffL) << 16)
				| (m.getShort(at + 6) & 0xffffL);
		return new UUID(msb, m.duplicate().order(ByteOrder.BIG_ENDIAN).getLong(at + 8));
	}

	/** A zero-terminated text field; the text is cut so that one zero always follows it. */
	private static byte[] field(String s, int size) {
		byte[] f = new byte[size];
		byte[] text = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(text, 0, f, 0, Math.min(text.length, size - 1));
		return f;
	}

	private static String string(ByteBuffer m, int at, int size) {
		int end = at;
		while (end < at + size && end < m.limit() && m.get(end) != 0)
			end++;
		byte[] text = new byte[end - at];
		((ByteBuffer) m.duplicate().position(at)).get(text);
		return new String(text, StandardCharsets.UTF_8);
	}
}
