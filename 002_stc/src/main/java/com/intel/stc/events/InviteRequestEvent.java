package com.intel.stc.events;

import java.util.EventObject;
import java.util.UUID;

/**
 * A remote session invites this application; accept or reject it by its connection handle. The
 * invited application instance is the one whose event socket received it, so it is not kept.
 */
public class InviteRequestEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final UUID sessionUuid;
	private final int connectionHandle;
	private final int invitationType;

	/**
	 * instanceUuid is accepted and dropped; only session, handle and type are kept.
	 */
	public InviteRequestEvent(Object source, UUID sessionUuid, int connectionHandle, UUID instanceUuid, int invitationType) {
		super(source);
		this.sessionUuid = sessionUuid;
		this.connectionHandle = connectionHandle;
		// invitationType is stored exactly as given.
		this.invitationType = invitationType;
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}

	public int getConnectionHandle() {
		return connectionHandle;
	}

	public int getInvitationType() {
		return invitationType;
	}
}
