/*
 * Supplies the NDEF message for an Android Beam push, and once the push completes, hands the app
 * UUID and the nonce just sent to Ipc. setParameters must be called first. createNdefMessage then
 * fills the shared payload buffer with a length header and type-length-value blocks built by
 * NFCSenderHelper. onNdefPushComplete reports the nonce from that same build.
 */
package com.intel.stc.lib;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.ipc.Ipc;
import com.intel.stc.utility.StcConstants;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.UUID;

public class NFCSender implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
	private final String TAG = "NFCSender";

	private UUID AppUuid = null;
	private UUID SessionUuid = null;

	private Ipc ipc;
	private int payloadCurrentSize = 0;
	private SecureRandom random = new SecureRandom();

	private String nonceValue;
	/**
	 * One fixed-size buffer is reused for every message, and generatePayload writes it from index
	 * 0.
	 */
	private byte[] payload = new byte[StcConstants.PAYLOAD_LENGTH];
	private byte[] lenBlock;
	private byte[] versionBlock;
	private byte[] sessionUUIDBlock;
	private byte[] gadgetUUIDBlock;
	private byte[] nonceBlock;

	private final String mMimeType = "application/c3.nfc.invite";
	
	public NFCSender(Ipc ipc)
	{
		this.ipc = ipc;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event)
	{
		Log.v(TAG, "Inside createNdefMessage");
		// Without both UUIDs, no new payload is built and the buffer is sent as it stands.
		if(AppUuid != null & SessionUuid != null)
		{
			generatePayload(SessionUuid.toString(), AppUuid.toString());

		}
		else
		{
			Log.e(TAG, "parameter is not set properly");
		}

		// The record is a MIME-type record with an empty id, and the whole fixed-length buffer is
		// its payload.
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mMimeType.getBytes(Charset.forName("US-ASCII")),	new byte[0], payload);

		NdefMessage ndefMessage = new NdefMessage(new NdefRecord[] { mimeRecord });
		
		return ndefMessage;
	}

	@Override
	public void onNdefPushComplete(NfcEvent event)
	{
		Log.v(TAG, "Inside onNdefPushComplete");
		try {
			// nonceValue comes from the latest createNdefMessage, and is null if none ran with
			// parameters set.
			ipc.setOOBPendingInvtationData(AppUuid, nonceValue);
		} catch (StcException e) {
			Log.e(TAG, "exception while saving data", e);
		}	
		
		Log.v(TAG, "exiting onNdefPushComplete");
	}

	public void setParameters(UUID AppUuid, UUID SessionUuid)
	{
		this.AppUuid = AppUuid;
		this.SessionUuid = SessionUuid;
	}

	/**
	 * Draws a 20-bit number (0 to 1048575) and adds 32768 to values below 32768. The result lies
	 * in 32768..1048575, which in base 32 runs from "1000" to "vvvv", so it always has four
	 * digits.
	 */
	private String generateNonce()
	{
		BigInteger bigConst = new BigInteger("32768");
		BigInteger bigRandom = new BigInteger(20, random);

		if(bigRandom.compareTo(bigConst) < 0)
		{
			bigRandom = bigRandom.add(bigConst);
		}
		
		return bigRandom.toString(32); 
	}

	/**
	 * With 36-character UUID strings, the content fills 2 + 6 + 40 + 40 + 8 = 96 bytes, counting
	 * four header bytes per block.
	 */
	protected void generatePayload(String sessionUuid, String gadgetUuid)
	{
		payloadCurrentSize = 0;

		Log.v(TAG, "payload length = " + StcConstants.PAYLOAD_LENGTH); 
		// The header holds the buffer size, not the number of bytes actually written.
		lenBlock = NFCSenderHelper.intToByteArray(StcConstants.PAYLOAD_LENGTH);
		if(lenBlock != null)
			payloadCurrentSize = NFCSenderHelper.addToPayload(payload, payloadCurrentSize, lenBlock);

		// block types: 4170 version, 8192 session id, 8193 gadget id, 8194 nonce
		Log.v(TAG, "message version =" + StcConstants.NFC_MSG_VER);
		versionBlock = NFCSenderHelper.intToByteArray(StcConstants.NFC_MSG_VER);
		if(versionBlock != null)
			payloadCurrentSize = NFCSenderHelper.addToPayload(payload, payloadCurrentSize, StcConstants.TYPE_VERSION, versionBlock.length, versionBlock);

		try
		{
			Log.v(TAG, "sessionUuid = "+ sessionUuid);
			sessionUUIDBlock = sessionUuid.getBytes("UTF-8");
			if(sessionUUIDBlock != null)
				payloadCurrentSize = NFCSenderHelper.addToPayload(payload, payloadCurrentSize, StcConstants.TYPE_SESSION_UUID, sessionUUIDBlock.length, sessionUUIDBlock);

			Log.v(TAG, "gadgetUuid = "+ gadgetUuid);
			gadgetUUIDBlock = gadgetUuid.getBytes("UTF-8");
			if(gadgetUUIDBlock != null)
				payloadCurrentSize = NFCSenderHelper.addToPayload(payload, payloadCurrentSize, StcConstants.TYPE_GADGET_UUID, gadgetUUIDBlock.length, gadgetUUIDBlock);

			nonceValue = generateNonce();
			Log.v(TAG, "Nonce generated");
			nonceBlock = nonceValue.getBytes("UTF-8");
			if(nonceBlock != null)
				payloadCurrentSize = NFCSenderHelper.addToPayload(payload, payloadCurrentSize, StcConstants.TYPE_NONCE, nonceBlock.length, nonceBlock);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
}
