/*
 * Immutable event that carries the answer to an invitation this application sent: the session, the
 * invitation's connection handle and the status.
 */
package com.intel.stc.events;

import java.util.EventObject;
import java.util.UUID;

/**
 * The answer to this application's invitation: status 0 accepted, negative rejected or failed.
 */
public class InviteResponseEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final UUID sessionUuid;
	private final int connectionHandle;
	private final int status;

	/**
	 * The source goes to EventObject, which throws IllegalArgumentException when it is null.
	 */
	public InviteResponseEvent(Object source, UUID sessionUuid, int connectionHandle, int status) {
		super(source);
		this.sessionUuid = sessionUuid;
		this.connectionHandle = connectionHandle;
		this.status = status;
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}

	public int getConnectionHandle() {
		return connectionHandle;
	}

	public int getStatus() {
		return status;
	}
}
