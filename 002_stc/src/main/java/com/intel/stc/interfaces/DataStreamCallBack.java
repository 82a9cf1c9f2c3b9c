package com.intel.stc.interfaces;

import java.util.UUID;

/**
 * What the event socket asks of its owner: whether an accepted invitation's stream is ready, and
 * the report of an error on its thread.
 */
public interface DataStreamCallBack {
	/**
	 * Ipc always answers true and leaves the stream to getPreparedSocket.
	 */
	public boolean dataStreamResponse(UUID sessionUuid, int connectionHandle);
	public void threadError(int error);
}
