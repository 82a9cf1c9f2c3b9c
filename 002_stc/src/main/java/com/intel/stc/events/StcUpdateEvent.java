package com.intel.stc.events;

import java.util.EventObject;
import java.util.UUID;

/**
 * The platform's user list changed; sessionUuid is the session it names.
 */
public class StcUpdateEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final UUID sessionUuid;

	public StcUpdateEvent(Object source, UUID sessionUuid) {
		super(source);
		// Stored as given and may be null.
		this.sessionUuid = sessionUuid;
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}
}
