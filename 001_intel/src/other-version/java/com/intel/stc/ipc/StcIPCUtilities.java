package com.intel.stc.ipc;

import com.intel.stc.utility.StcConstants;

import java.util.UUID;

/** This class has many static utility functions
 * intended to help with IPC messaging
 */
public class StcIPCUtilities
{
	/** This method takes an integer and returns its
	 * little endian dword as a byte array.
	 * @param dword An integer used to generate a dword (little Endian)
	 */
	public static byte[] intToDWord(int dword)
	{
		byte[] rv = new byte[4];

		// Shifting left then arithmetic right isolates one byte; e.g. 0x11223344 gives 44 33 22
		// 11.
		rv[0] = (byte)((dword << 24) >> 24);
		rv[1] = (byte)((dword << 16) >> 24);
		rv[2] = (byte)((dword << 8) >> 24);
		rv[3] = (byte)((dword >> 24));

		return rv;
	}

	/** This method takes a short and returns its
	 * little endian word as a byte array.
	 * @param word A shortint used to generate a word (little Endian)
	 */
	public static byte[] shortToWord(short word)
	{
		byte[] rv = new byte[2];

		rv[0] = (byte)((word << 8) >> 8);
		rv[1] = (byte)((word >> 8));

		return rv;
	}

	/** This method takes a dword (assumed little endian) in byte form
	 * and returns an integer that represents the dword.
	 * @param dword A byte array used to generate a dword (little Endian)
	 */
	public static int dWordToInt(byte[] dword)
	{
		// Masking with 0xff stops sign extension; bytes 44 33 22 11 give 0x11223344. Needs at
		// least 4 bytes.
		return ((0xff & (int)dword[3]) << 24) + ((0xff & (int)dword[2]) << 16) + ((0xff & (int)dword[1]) << 8) + (0xff & (int)dword[0]);
	}

	/**
	 * Reads four bytes from offset to offset+3.
	 */
	public static int dWordToInt(byte[] dword, int offset)
	{
		return ((0xff & (int)dword[3 + offset]) << 24) + ((0xff & (int)dword[2 + offset]) << 16) + ((0xff & (int)dword[1 + offset]) << 8) + (0xff & (int)dword[0 + offset]);
	}
	
	/** This method takes a word (assumed little endian) in byte form
	 * and returns an integer that represents the word.
	 * @param word A byte array used to generate a word (little Endian)
	 */
	public static int wordToInt(byte[] word)
	{
		return ((0xff & (int)word[1]) << 8) + (0xff & (int)word[0]);
	}

	/** This method takes a word (assumed little endian) in byte form
	 * and returns an integer that represents the word.
	 * @param word A byte array used to generate a word (little Endian)
	 */
	public static int wordToInt(byte[] word, int offset)
	{
		return ((0xff & (int)word[1 + offset]) << 8) + (0xff & (int)word[0 + offset]);
	}

	/** This method takes a UUID and returns an array of bytes that
	 * represents the UUID in the Platform's representation of a UUID
	 */
	public static byte[] uuidToN(UUID uuid)
	{
		return uuidToLittleEndian(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}
	/**
	 * Encodes the first three UUID fields little-endian (4-2-2) and the last 8 bytes big-endian,
	 * so a standard-order UUID has its first 8 bytes reordered.
	 */
	public static byte[] uuidToLittleEndian(long uuidHigh, long uuidLow)
	{
		byte[] rv = new byte[16];
		// first 4 bytes, little endian
		rv[0] = (byte)((uuidHigh << 24) >> 56);
		rv[1] = (byte)((uuidHigh << 16) >> 56);
		rv[2] = (byte)((uuidHigh << 8) >> 56);
		// Byte 3 gets the top byte of uuidHigh, so bytes 0 to 3 are the first field reversed.
		rv[3] = (byte)(uuidHigh >> 56);

		// middle 2 bytes
		rv[4] = (byte)((uuidHigh << 40) >> 56);
		rv[5] = (byte)((uuidHigh << 32) >> 56);

		// middle 2 bytes
		rv[6] = (byte)((uuidHigh << 56) >> 56);
		rv[7] = (byte)((uuidHigh << 48) >> 56);

		// last 8 bytes, big endian
		rv[8] = (byte)(uuidLow >> 56);
		rv[9] = (byte)((uuidLow << 8) >> 56);
		rv[10] = (byte)((uuidLow << 16) >> 56);
		rv[11] = (byte)((uuidLow << 24) >> 56);
		rv[12] = (byte)((uuidLow << 32) >> 56);
		rv[13] = (byte)((uuidLow << 40) >> 56);
		rv[14] = (byte)((uuidLow << 48) >> 56);
		rv[15] = (byte)((uuidLow << 56) >> 56);
		return rv;
	}

	/** This method takes an array of bytes represening a UUID in the Platform's
	 * representation and converts it to a Java UUID
	 * @param native_uuid The byte representation of a UUID (4-2-2-8) in little endian
	 */
	public static UUID littleEndianToUuid(byte[] native_uuid)
	{
		// Reverses uuidToLittleEndian; the top byte alone is unmasked because its sign bits shift
		// out.
		long uuidHigh = (((long)native_uuid[3]) << 56)
				+ ((0xffL & ((long)native_uuid[2])) << 48)
				+ ((0xffL & ((long)native_uuid[1])) << 40)
				+ ((0xffL & ((long)native_uuid[0])) << 32)
				+ ((0xffL & ((long)native_uuid[5])) << 24)
				+ ((0xffL & ((long)native_uuid[4])) << 16)
				+ ((0xffL & ((long)native_uuid[7])) << 8)
				+ (0xffL & ((long)native_uuid[6]));

		long uuidLow = (((long)native_uuid[8]) << 56)
				+ ((0xffL & ((long)native_uuid[9])) << 48)
				+ ((0xffL & ((long)native_uuid[10])) << 40)
				+ ((0xffL & ((long)native_uuid[11])) << 32)
				+ ((0xffL & ((long)native_uuid[12])) << 24)
				+ ((0xffL & ((long)native_uuid[13])) << 16)
				+ ((0xffL & ((long)native_uuid[14])) << 8)
				+ (0xffL & ((long)native_uuid[15]));
		return new UUID(uuidHigh, uuidLow);
	}

	/** This method takes an array of bytes represening a UUID in the Platform's
	 * representation and converts it to a Java UUID
	 * @param native_uuid The byte representation of a UUID (4-2-2-8) in little Endian
	 */
	public static UUID littleEndianToUuid(byte[] native_uuid, int offset)
	{
		long uuidHigh = (((long)native_uuid[3 + offset]) << 56)
				+ ((0xffL & ((long)native_uuid[2 + offset])) << 48)
				+ ((0xffL & ((long)native_uuid[1 + offset])) << 40)
				+ ((0xffL & ((long)native_uuid[0 + offset])) << 32)
				+ ((0xffL & ((long)native_uuid[5 + offset])) << 24)
				+ ((0xffL & ((long)native_uuid[4 + offset])) << 16)
				+ ((0xffL & ((long)native_uuid[7 + offset])) << 8)
				+ (0xffL & ((long)native_uuid[6 + offset]));

		long uuidLow = (((long)native_uuid[8 + offset]) << 56)
				+ ((0xffL & ((long)native_uuid[9 + offset])) << 48)
				+ ((0xffL & ((long)native_uuid[10 + offset])) << 40)
				+ ((0xffL & ((long)native_uuid[11 + offset])) << 32)
				+ ((0xffL & ((long)native_uuid[12 + offset])) << 24)
				+ ((0xffL & ((long)native_uuid[13 + offset])) << 16)
				+ ((0xffL & ((long)native_uuid[14 + offset])) << 8)
				+ (0xffL & ((long)native_uuid[15 + offset]));
		return new UUID(uuidHigh, uuidLow);
	}

	/** This method takes a return status for an IPC operation and returns
	 * the value in human readable form.
	 * @param status An integer representing a function return status
	 */
	public static String parseStatus(int status)
	{
		// Only 0 down to -11 have text, and -5 and -10 both read as internal error.
		switch (status)
		{
		case StcConstants.STC_STATUS_SUCCESS:
			return "No Error, status:"+status;
		case StcConstants.STC_STATUS_APPLICATION_ALREADY_REGISTERED:
			return "Error, application already registered, status:"+status;
		case StcConstants.STC_STATUS_VERSION_NOT_SUPPORTED:
			return "Error, version not supported, status:"+status;
		case StcConstants.STC_STATUS_DATA_PIPE_START_RESPONSE_ERROR:
			return "Error, data pipe start response, status:"+status;
		case StcConstants.STC_STATUS_INVALID_USER:
			return "Error, invalid user, status:"+status;
		case StcConstants.STC_STATUS_ERROR_INTERNAL:
			return "Error, internal error, status:"+status;
		case StcConstants.STC_STATUS_INVALID_HANDLE:
			return "Error, invalid handle, status:"+status;
		case StcConstants.STC_STATUS_INVALID_AVATAR_ID:
			return "Error, invalid avatar id, status:"+status;
		case StcConstants.STC_STATUS_INVALID_DEVICE:
			return "Error, invalid device, status:"+status;
		case StcConstants.STC_STATUS_APPLICATION_NOT_REGISTERED:
			return "Error, application not registered, status:"+status;
		case StcConstants.STC_STATUS_INTERNAL_ERROR:
			return "Error, internal error, status:"+status;
		case StcConstants.STC_STATUS_APPLICATION_NOT_INSTALLED:
			return "Error, application not installed, status:"+status;
		}
		return "Error not recognized, status:"+status;
	}
}
