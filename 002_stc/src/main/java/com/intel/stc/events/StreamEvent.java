package com.intel.stc.events;

import java.util.EventObject;

/**
 * A data stream was suspended or resumed by the platform.
 */
public class StreamEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int streamId;
	/**
	 * true when the stream was suspended, false when resumed.
	 */
	private final boolean suspended;

	public StreamEvent(Object source, int streamId, boolean suspended) {
		super(source);
		this.streamId = streamId;
		this.suspended = suspended;
	}

	public int getStreamId() {
		return streamId;
	}

	public boolean isSuspended() {
		return suspended;
	}
}
