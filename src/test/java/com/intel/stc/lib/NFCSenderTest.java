package com.intel.stc.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefRecord;

import com.intel.stc.utility.StcConstants;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCSenderTest {
	/** Reads one type/length/value block of the given type and returns its value. */
	private static byte[] block(ByteBuffer payload, int type) {
		assertEquals(type, payload.getShort() & 0xffff);
		byte[] value = new byte[payload.getShort()];
		payload.get(value);
		return value;
	}

	@Test
	public void payloadIsTheTlvLayoutOfStcConstants() {
		UUID app = UUID.randomUUID(), session = UUID.randomUUID();
		NFCSender sender = new NFCSender(null);
		sender.setParameters(app, session);
		NdefRecord record = sender.createNdefMessage(null).getRecords()[0];
		assertEquals(NdefRecord.TNF_MIME_MEDIA, record.getTnf());
		assertEquals("application/c3.nfc.invite", new String(record.getType(), StandardCharsets.US_ASCII));

		ByteBuffer payload = ByteBuffer.wrap(record.getPayload());
		assertEquals(StcConstants.PAYLOAD_LENGTH, payload.remaining());
		assertEquals(StcConstants.PAYLOAD_LENGTH, payload.getShort());
		assertEquals(StcConstants.NFC_MSG_VER, ByteBuffer.wrap(block(payload, StcConstants.TYPE_VERSION)).getShort());
		assertEquals(session.toString(), new String(block(payload, StcConstants.TYPE_SESSION_UUID), StandardCharsets.UTF_8));
		assertEquals(app.toString(), new String(block(payload, StcConstants.TYPE_GADGET_UUID), StandardCharsets.UTF_8));
		String nonce = new String(block(payload, StcConstants.TYPE_NONCE), StandardCharsets.UTF_8);
		assertEquals(4, nonce.length());
		assertTrue(Integer.parseInt(nonce, 32) >= 32768);
		assertEquals(0, payload.remaining());

		String[] nonces = new String[8];
		for (int i = 0; i < nonces.length; i++) {
			byte[] p = sender.createNdefMessage(null).getRecords()[0].getPayload();
			nonces[i] = new String(p, 92, 4, StandardCharsets.UTF_8);
		}
		assertNotEquals("a new nonce each push", 1, java.util.Arrays.stream(nonces).distinct().count());
	}
}
