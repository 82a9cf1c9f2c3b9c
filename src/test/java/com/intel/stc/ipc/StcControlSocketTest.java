/*
 * Runs StcControlSocket against a fake platform on a Unix-domain socket that answers each request
 * with the next prepared reply. The replies have wrong lengths, cut-off bodies or negative
 * statuses. The assertions show whether each query returns null, returns a zero value or throws
 * StcException.
 */
package com.intel.stc.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.intel.stc.events.StcException;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What sendCommand and its callers make of replies that are short, malformed or say no. */
@RunWith(RobolectricTestRunner.class)
public class StcControlSocketTest {

	/**
	 * Builds a little-endian reply: the id, then the length field exactly as given (it may
	 * disagree with the bytes that follow), then each word.
	 */
	private static byte[] reply(int id, int length, int... words) {
		ByteBuffer b = ByteBuffer.allocate(8 + 4 * words.length).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(length);
		for (int w : words)
			b.putInt(w);
		return b.array();
	}

	/** A platform path whose control socket reads each request and answers it with the next reply. */
	private static String platform(final byte[]... replies) throws Exception {
		File dir = Files.createTempDirectory("bad").toFile();
		final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(new File(dir, "qwarq_control").toPath()));
		new Thread(new Runnable() {
			public void run() {
				try (SocketChannel ch = server.accept()) {
					for (byte[] reply : replies) {
						// The request header's second word is the request's total length, so the
						// body is the remaining length − 8 bytes.
						ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
						while (header.hasRemaining())
							ch.read(header);
						ch.read(ByteBuffer.allocate(header.getInt(4) - 8));
						ch.write(ByteBuffer.wrap(reply));
					}
					server.close();
				} catch (Exception e) {
					// the test reports what the socket made of it
				}
			}
		}).start();
		return dir.getPath();
	}

	private static StcControlSocket connect(String path) throws StcException {
		return new StcControlSocket(null, UUID.randomUUID(), new SocketFactory(path).createControlSocket());
	}

	@Test
	public void shortOrMalformedRepliesReadAsNoReply() throws Exception {
		// The length is 10 but only one payload byte is written; the tenth byte stays zero, so the
		// state payload is {1, 0}.
		byte[] state = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putInt(0x3F0).putInt(10).put((byte) 1).array();
		byte[] truncated = new byte[12];
		// Only the 8-byte header claiming 24 bytes is copied, followed by four zero bytes; the
		// server then closes, so this reply ends short.
		System.arraycopy(reply(0x3EF, 24), 0, truncated, 0, 8);
		// The first reply answers the registration the constructor sends, and each later call
		// consumes the next reply in order.
		StcControlSocket socket = connect(platform(reply(0x3E9, 12, 0), reply(0x3F0, -1), reply(0x3F0, 4), state,
				reply(0x427, 12, 0), truncated));
		// A length of -1 and a length of 4, shorter than the header itself, both read as no reply.
		assertNull(socket.queryPlatformState());
		assertNull(socket.queryPlatformState());
		assertArrayEquals(new byte[] { 1, 0 }, socket.queryPlatformState());
		try {
			socket.getExpirationTimes();
			fail();
		} catch (StcException e) {
			assertEquals("Error getting message from platform.", e.getMessage());
		}
		// The cut-off reply yields the all-zero UUID rather than an exception.
		assertEquals(new UUID(0, 0), socket.queryLocalUser());
	}

	@Test
	public void negativeStatusIsAnStcExceptionWithItsText() throws Exception {
		try {
			// A -2 status in the registration reply makes the constructor throw, carrying the code
			// and parseStatus's text.
			connect(platform(reply(0x3E9, 12, -2)));
			fail();
		} catch (StcException e) {
			assertEquals(-2, e.errorCode);
			assertEquals("Error Status in AppRegister response in ControlSocket: Error, version not supported, status:-2",
					e.getMessage());
		}
	}
}
