/*
 * Runs StcEventSocket against a fake platform on a Unix-domain socket. The platform reads the
 * 44-byte registration and then writes prepared byte pieces with pauses, holding later pieces back
 * until listeners are set. Registration happens on a background thread with a time limit. All
 * callbacks land in one queue, read with Host.next, so the tests can check what the reader
 * delivered and in which order.
 */
package com.intel.stc.ipc;

import static example.Host.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.intel.stc.events.StcException;
import com.intel.stc.events.StcUpdateEvent;
import com.intel.stc.interfaces.DataStreamCallBack;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcUserListListener;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the event socket makes of a platform that writes in pieces, and of events nobody listens for. */
@RunWith(RobolectricTestRunner.class)
public class StcEventSocketTest {
	/**
	 * heard collects callbacks from the socket's reader in arrival order; listening holds back the
	 * pieces after the reply until the listeners are set.
	 */
	private final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
	private final CountDownLatch listening = new CountDownLatch(1);
	private final DataStreamCallBack callBack = new DataStreamCallBack() {
		public boolean dataStreamResponse(UUID sessionUuid, int connectionHandle) { return true; }
		public void threadError(int error) { heard.add("threadError " + error); }
	};

	/**
	 * A frame is the id, then the total length including the 8-byte header, then the payload, all
	 * little-endian.
	 */
	private static byte[] frame(int id, byte[] payload) {
		return ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(8 + payload.length)
				.put(payload).array();
	}

	/**
	 * A platform path whose event socket reads the registration, writes the pieces one at a time with
	 * a pause between them (those after the reply once the test listens), then closes.
	 */
	private String platform(final int replyPieces, final byte[]... pieces) throws Exception {
		File dir = Files.createTempDirectory("events").toFile();
		final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(new File(dir, "qwarq_event").toPath()));
		new Thread(new Runnable() {
			public void run() {
				try (SocketChannel ch = server.accept()) {
					// The registration request is read as exactly 44 bytes before anything is
					// written.
					ByteBuffer registration = ByteBuffer.allocate(44);
					while (registration.hasRemaining())
						ch.read(registration);
					for (int i = 0; i < pieces.length; i++) {
						// When replyPieces is past the last index, no wait happens.
						if (i == replyPieces)
							listening.await(10, TimeUnit.SECONDS);
						ch.write(ByteBuffer.wrap(pieces[i]));
						// The pause between writes makes the reader handle a message that arrives
						// in parts.
						Thread.sleep(100);
					}
					server.close();
				} catch (Exception e) {
					// the test reports what the socket made of it
				}
			}
		}).start();
		return dir.getPath();
	}

	/** The event socket on that path, or what its registration threw; fails if it does not return. */
	private static StcEventSocket connect(final String path, final DataStreamCallBack callBack) throws Exception {
		// Registration runs on a daemon thread so a socket that never answers cannot keep the JVM
		// alive; get bounds the wait at 10 s.
		FutureTask<StcEventSocket> socket = new FutureTask<StcEventSocket>(new Callable<StcEventSocket>() {
			public StcEventSocket call() throws StcException {
				return StcEventSocket.createAndStartStcEventSocket(null, UUID.randomUUID(), callBack,
						new SocketFactory(path).createEventSocket());
			}
		});
		Thread registering = new Thread(socket);
		registering.setDaemon(true);
		registering.start();
		try {
			return socket.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// The task's own exception is rethrown so tests can catch StcException directly.
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void registrationReplyInPiecesOrCutShort() throws Exception {
		// The status bytes are -2 in little-endian. Split into header and status, the reply is
		// still read whole, and its -2 surfaces as the error code.
		byte[] reply = frame(2001, new byte[] { -2, -1, -1, -1 });
		try {
			connect(platform(2, Arrays.copyOf(reply, 8), Arrays.copyOfRange(reply, 8, 12)), callBack);
			fail();
		} catch (StcException e) {
			assertEquals(-2, e.errorCode);
		}
		try {
			// Six bytes and then a close: the header never completes, and registration fails with
			// its read-failure message.
			connect(platform(1, Arrays.copyOf(reply, 6)), callBack);
			fail();
		} catch (StcException e) {
			assertEquals("Failed to read RegisterApp reply from platform in EventSocket", e.getMessage());
		}
	}

	@Test
	public void eventsNobodyListensForAreSkippedAndAPayloadInPiecesIsReadWhole() throws Exception {
		UUID session = UUID.randomUUID();
		// The user-list payload is the session UUID in wire order; it is cut at byte 16, which
		// falls inside the UUID.
		byte[] userListChange = frame(3002, StcIPCUtilities.uuidToLittleEndian(session.getMostSignificantBits(),
				session.getLeastSignificantBits()));
		// With replyPieces at 1, only the zero-status reply goes out before the listeners are set.
		StcEventSocket events = connect(platform(1, frame(2001, new byte[4]),
				frame(3003, new byte[40]), // an invitation, no connection listener
				frame(3016, new byte[4]), // sign-in required, no cloud authorization listener
				Arrays.copyOf(userListChange, 16), Arrays.copyOfRange(userListChange, 16, 24),
				frame(3005, new byte[0])), callBack);
		events.setUserListListener(new StcUserListListener() {
			public void userListUpdated(StcUpdateEvent event) { heard.add(event.getSessionUuid()); }
		});
		events.setPlatformListener(new PlatformListener() {
			public void platformChanged() { heard.add("platformChanged"); }
		});
		listening.countDown();
		// The queue first shows one thread error, -1. The split user-list update and the platform
		// change still follow, so the events without listeners did not stop the reader.
		assertEquals("threadError -1", next(heard));
		assertEquals(session, next(heard));
		assertEquals("platformChanged", next(heard));
	}
}
