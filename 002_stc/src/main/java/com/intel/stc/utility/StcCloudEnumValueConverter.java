/*
 * Converts integer codes to and from the cloud reason and status enums by matching each constant's
 * ordinal, so the integers follow each enum's declaration order.
 */
package com.intel.stc.utility;

public class StcCloudEnumValueConverter {
	public static StcCloudAuthorizationReason int2Reason(int value) {
		// An integer that matches no ordinal, such as -1, falls back to the reserved unknown
		// value.
		StcCloudAuthorizationReason retVal = StcCloudAuthorizationReason.STC_LAST_UNKNOWN_VALUE_RESERVED;
		for (StcCloudAuthorizationReason eReason : StcCloudAuthorizationReason.values()) {
			if (value == eReason.ordinal()) {
				retVal = eReason;
				break;
			}
		}
		return retVal;
	}

	public static int reason2Int(StcCloudAuthorizationReason value) {
		// Stays -1 only for a null argument, since every constant matches itself.
		int retVal = -1;
		for (StcCloudAuthorizationReason eReason : StcCloudAuthorizationReason.values()) {
			if (value == eReason) {
				retVal = eReason.ordinal();
				break;
			}
		}
		return retVal;
	}

	public static StcCloudStatusCode int2StatusCode(int value) {
		// Unmatched integers map to STC_STATUS_FAILED.
		StcCloudStatusCode retVal = StcCloudStatusCode.STC_STATUS_FAILED;
		for (StcCloudStatusCode eStatusCode : StcCloudStatusCode.values()) {
			if (value == eStatusCode.ordinal()) {
				retVal = eStatusCode;
				break;
			}
		}
		return retVal;
	}

	public static int statusCode2Int(StcCloudStatusCode value) {
		int retVal = -1;
		for (StcCloudStatusCode eStatusCode : StcCloudStatusCode.values()) {
			if (value == eStatusCode) {
				retVal = eStatusCode.ordinal();
				break;
			}
		}
		return retVal;
	}

}
