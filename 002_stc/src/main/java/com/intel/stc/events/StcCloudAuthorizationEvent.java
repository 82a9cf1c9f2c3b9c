package com.intel.stc.events;

import com.intel.stc.utility.StcCloudAuthorizationReason;
import com.intel.stc.utility.StcCloudStatusCode;

/**
 * Why the cloud authorization needs the application, with the sign-in page's URLs when a user
 * has to sign in.
 */
public class StcCloudAuthorizationEvent {
	public final StcCloudAuthorizationReason reasonCode;
	public final StcCloudStatusCode statusCode;
	public final String loginPageUrl;
	public final String goodOutcomeUrl;
	public final String badOutcomeUrl;

	public StcCloudAuthorizationEvent(StcCloudAuthorizationReason reasonCode, StcCloudStatusCode statusCode) {
		// This form leaves all three URLs null; check them before opening a sign-in page.
		this(reasonCode, statusCode, null, null, null);
	}

	public StcCloudAuthorizationEvent(StcCloudAuthorizationReason reasonCode, StcCloudStatusCode statusCode,
			String loginPageUrl, String goodOutcomeUrl, String badOutcomeUrl) {
		this.reasonCode = reasonCode;
		this.statusCode = statusCode;
		this.loginPageUrl = loginPageUrl;
		this.goodOutcomeUrl = goodOutcomeUrl;
		this.badOutcomeUrl = badOutcomeUrl;
	}
}
