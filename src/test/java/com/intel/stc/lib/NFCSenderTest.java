/*
 * Checks NFCSender's invite record and its use through StcLib.enableTapAware. The record is one
 * MIME record whose payload is a total length followed by four type/length/value blocks: version,
 * session uuid, gadget uuid and nonce. enableTapAware registers the sender with the activity's NFC
 * adapter. When a push completes, the app uuid and that push's nonce are handed to the platform
 * device.
 */
package com.intel.stc.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.intel.stc.utility.StcConstants;

import example.AppServicesExample;
import example.Host;
import example.Peer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.PlatformEngine;

@RunWith(RobolectricTestRunner.class)
public class NFCSenderTest {
	/** Reads one type/length/value block of the given type and returns its value. */
	private static byte[] block(ByteBuffer payload, int type) {
		// Types are compared as unsigned 16-bit values; the length short that follows sets the
		// size of the value.
		assertEquals(type, payload.getShort() & 0xffff);
		byte[] value = new byte[payload.getShort()];
		payload.get(value);
		return value;
	}

	@Test
	public void enableTapAwarePushesTheInviteAndHandsItsNonceToThePlatform() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlatformEngine ann = Host.device("Ann", "here", null);
		try {
			StcLib lib = new Peer(ann).lib;
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			AppServicesExample.nfcOn(app);
			assertTrue(lib.enableTapAware(activity));
			ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
			// The offsets follow the layout: 2 bytes of total length, then a 6-byte version block,
			// then a 4-byte header before each block. So the session uuid runs from 12 to 48, the
			// gadget uuid from 52 to 88, and the nonce from 92 to 96.
			byte[] payload = nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0].getPayload();
			assertEquals(ann.localUser().session.toString(), new String(payload, 12, 36, StandardCharsets.UTF_8));
			assertEquals(Host.APP_ID.appUuid.toString(), new String(payload, 52, 36, StandardCharsets.UTF_8));
			// Completing the push hands the app uuid and the nonce from this push to the platform.
			nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
			assertEquals(Arrays.asList(Host.APP_ID.appUuid + " " + new String(payload, 92, 4, StandardCharsets.UTF_8)), ann.oobData);
			// With no NFC hardware the same call reports false.
			ShadowNfcAdapter.setNfcHardwareExists(false);
			assertFalse("no NFC adapter", lib.enableTapAware(activity));
		} finally {
			ann.stop();
		}
	}

	@Test
	public void payloadIsTheTlvLayoutOfStcConstants() {
		UUID app = UUID.randomUUID(), session = UUID.randomUUID();
		// Built with null; creating a record here needs only the parameters.
		NFCSender sender = new NFCSender(null);
		sender.setParameters(app, session);
		NdefRecord record = sender.createNdefMessage(null).getRecords()[0];
		assertEquals(NdefRecord.TNF_MIME_MEDIA, record.getTnf());
		assertEquals("application/c3.nfc.invite", new String(record.getType(), StandardCharsets.US_ASCII));

		ByteBuffer payload = ByteBuffer.wrap(record.getPayload());
		// The whole payload, including its own 2-byte length field, is PAYLOAD_LENGTH bytes: 2 + 6
		// + 40 + 40 + 8 = 96 by the offsets above.
		assertEquals(StcConstants.PAYLOAD_LENGTH, payload.remaining());
		assertEquals(StcConstants.PAYLOAD_LENGTH, payload.getShort());
		assertEquals(StcConstants.NFC_MSG_VER, ByteBuffer.wrap(block(payload, StcConstants.TYPE_VERSION)).getShort());
		assertEquals(session.toString(), new String(block(payload, StcConstants.TYPE_SESSION_UUID), StandardCharsets.UTF_8));
		assertEquals(app.toString(), new String(block(payload, StcConstants.TYPE_GADGET_UUID), StandardCharsets.UTF_8));
		String nonce = new String(block(payload, StcConstants.TYPE_NONCE), StandardCharsets.UTF_8);
		assertEquals(4, nonce.length());
		// There are four base-32 digits, and the value is at least 32768, which is 32^3, so the
		// first digit is not 0.
		assertTrue(Integer.parseInt(nonce, 32) >= 32768);
		assertEquals(0, payload.remaining());

		String[] nonces = new String[8];
		for (int i = 0; i < nonces.length; i++) {
			byte[] p = sender.createNdefMessage(null).getRecords()[0].getPayload();
			nonces[i] = new String(p, 92, 4, StandardCharsets.UTF_8);
		}
		// Across eight pushes the nonces are not all equal, because a fresh nonce is drawn for
		// each record.
		assertNotEquals("a new nonce each push", 1, Arrays.stream(nonces).distinct().count());
	}
}
