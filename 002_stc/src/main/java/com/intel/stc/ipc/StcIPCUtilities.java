/*
 * Converts between Java values and the little-endian byte layouts used on the IPC sockets: 32-bit
 * and 16-bit integers, and 16-byte UUIDs whose first three fields are byte-swapped. It also turns
 * platform status codes into readable messages. All methods are static and keep no state. The
 * decoders read from index 0 or a given start index and throw ArrayIndexOutOfBoundsException when
 * too few bytes follow it.
 */
package com.intel.stc.ipc;

import com.intel.stc.utility.StcConstants;

import java.util.UUID;

public class StcIPCUtilities {
    public static byte[] intToDWord(int i) {
        byte[] retVal = new byte[4];
        // Each shift pair moves the wanted byte into the low eight bits, and the cast keeps only
        // those. Byte k therefore holds bits 8k to 8k+7, so 0x12345678 becomes 78 56 34 12.
        retVal[0] = (byte) ((i << 24) >> 24);
        retVal[1] = (byte) ((i << 16) >> 24);
        retVal[2] = (byte) ((i << 8) >> 24);
        retVal[3] = (byte) ((i) >> 24);

        return retVal;
    }

    public static byte[] shortToWord(short i) {
        byte[] retVal = new byte[2];
        // The short is widened to int before shifting, so 0x0102 becomes 02 01.
        retVal[0] = (byte) ((i << 8) >> 8);
        retVal[1] = (byte) (i >> 8);

        return retVal;
    }

    public static int dWordToInt(byte[] dword) {
        // The top byte is left unmasked because shifting it by 24 discards its sign extension,
        // which keeps negative values intact: FF FF FF FF decodes to -1.
        return (dword[3] << 24) + ((dword[2] & 0xff) << 16)
                + ((dword[1] & 0xff) << 8) + (((int) dword[0]) & 0xff);
    }

    public static int dWordToInt(byte[] dword, int startIndex) {
        return (dword[startIndex + 3] << 24)
                + ((dword[startIndex + 2] & 0xff) << 16)
                + ((dword[startIndex + 1] & 0xff) << 8)
                + (((int) dword[startIndex]) & 0xff);
    }

    public static int wordToInt(byte[] word) {
        // Both bytes are masked, so the result is unsigned, from 0 to 65535. FF FF gives 65535
        // rather than -1.
        return ((word[1] & 0xff) << 8) + (((int) word[0]) & 0xff);
    }

    public static int wordToInt(byte[] word, int startIndex) {
        return ((word[startIndex + 1] & 0xff) << 8)
                + (((int) word[startIndex]) & 0xff);
    }

    public static byte[] uuidToN(UUID uuidvar) {
        return uuidToLittleEndian(uuidvar.getMostSignificantBits(), uuidvar.getLeastSignificantBits());
    }

    public static byte[] uuidToLittleEndian(long msb, long lsb) {
        byte[] retVal = new byte[16];

        // Bytes 0-3 take the top 32 bits of msb lowest byte first, and bytes 4-5 and 6-7 take its
        // next two 16-bit groups the same way. Bytes 8-15 copy lsb highest byte first. UUID
        // 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa bb cc dd
        // ee ff.
        retVal[0] = (byte) (((msb << 24) >> 56));
        retVal[1] = (byte) (((msb << 16) >> 56));
        retVal[2] = (byte) (((msb << 8) >> 56));
        retVal[3] = (byte) ((msb >> 56));

        retVal[4] = (byte) (((msb << 40) >> 56));
        retVal[5] = (byte) (((msb << 32) >> 56));

        retVal[6] = (byte) (((msb << 56) >> 56));
        retVal[7] = (byte) (((msb << 48) >> 56));

        retVal[8] = (byte) ((lsb >> 56));
        retVal[9] = (byte) (((lsb << 8) >> 56));
        retVal[10] = (byte) (((lsb << 16) >> 56));
        retVal[11] = (byte) (((lsb << 24) >> 56));
        retVal[12] = (byte) (((lsb << 32) >> 56));
        retVal[13] = (byte) (((lsb << 40) >> 56));
        retVal[14] = (byte) (((lsb << 48) >> 56));
        retVal[15] = (byte) (((lsb << 56) >> 56));

        return retVal;
    }

    public static UUID littleEndianToUuid(byte[] uuid) {
        // Reverses uuidToLittleEndian by returning each byte position to its bit range, so the
        // sixteen bytes in the example above rebuild 00112233-4455-6677-8899-aabbccddeeff.
        long msb = ((long) uuid[3] << 56) + ((uuid[2] & 0xffL) << 48)
                + ((uuid[1] & 0xffL) << 40) + ((uuid[0] & 0xffL) << 32)
                + ((uuid[5] & 0xffL) << 24) + ((uuid[4] & 0xffL) << 16)
                + ((uuid[7] & 0xffL) << 8) + ((uuid[6] & 0xffL));
        long lsb = ((long) uuid[8] << 56) + ((uuid[9] & 0xffL) << 48)
                + ((uuid[10] & 0xffL) << 40) + ((uuid[11] & 0xffL) << 32)
                + ((uuid[12] & 0xffL) << 24) + ((uuid[13] & 0xffL) << 16)
                + ((uuid[14] & 0xffL) << 8) + ((uuid[15] & 0xffL));

        return new UUID(msb, lsb);
    }

    public static UUID littleEndianToUuid(byte[] uuid, int offset) {
        long msb = ((long) uuid[offset + 3] << 56) + ((uuid[offset + 2] & 0xffL) << 48)
                + ((uuid[offset + 1] & 0xffL) << 40) + ((uuid[offset + 0] & 0xffL) << 32)
                + ((uuid[offset + 5] & 0xffL) << 24) + ((uuid[offset + 4] & 0xffL) << 16)
                + ((uuid[offset + 7] & 0xffL) << 8) + ((uuid[offset + 6] & 0xffL));
        long lsb = ((long) uuid[offset + 8] << 56) + ((uuid[offset + 9] & 0xffL) << 48)
                + ((uuid[offset + 10] & 0xffL) << 40) + ((uuid[offset + 11] & 0xffL) << 32)
                + ((uuid[offset + 12] & 0xffL) << 24) + ((uuid[offset + 13] & 0xffL) << 16)
                + ((uuid[offset + 14] & 0xffL) << 8) + ((uuid[offset + 15] & 0xffL));

        return new UUID(msb, lsb);
    }

    public static String parseStatus(int status) {
        // Two of the cases share the internal-error text. Any value not listed falls through to
        // the generic message, which still includes the number.
        switch (status) {
	        case StcConstants.STC_STATUS_INVALID_USER:
	        	return "Error, invalid user, status:" + status;
        	case StcConstants.STC_STATUS_DATA_PIPE_START_RESPONSE_ERROR:
        		return "Error, data pipe start response, status:" + status;
            case StcConstants.STC_STATUS_VERSION_NOT_SUPPORTED:
                return "Error, version not supported, status:" + status;
            case StcConstants.STC_STATUS_APPLICATION_ALREADY_REGISTERED:
                return "Error, application already registered, status:" + status;
            case StcConstants.STC_STATUS_ERROR_INTERNAL:
                return "Error, internal error, status:" + status;
            case StcConstants.STC_STATUS_INTERNAL_ERROR:
                return "Error, internal error, status:" + status;
    	    case StcConstants.STC_STATUS_INVALID_AVATAR_ID:
    	    	return "Error, invalid avatar id, status:" + status;
            case StcConstants.STC_STATUS_APPLICATION_NOT_INSTALLED:
                return "Error, application not installed, status:" + status;
            case StcConstants.STC_STATUS_INVALID_DEVICE:
                return "Error, invalid device, status:" + status;
            case StcConstants.STC_STATUS_APPLICATION_NOT_REGISTERED:
                return "Error, application not registered, status:" + status;
            case StcConstants.STC_STATUS_INVALID_HANDLE:
                return "Error, invalid handle, status:" + status;
            case StcConstants.STC_STATUS_SUCCESS:
                return "No Error, status:" + status;
        }

        return "Error not recognized, status:" + status;
    }
}
