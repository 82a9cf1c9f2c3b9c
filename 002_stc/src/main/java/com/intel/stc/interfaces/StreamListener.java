package com.intel.stc.interfaces;

import com.intel.stc.events.StreamEvent;

/**
 * Told when a data stream is suspended or resumed.
 */
public interface StreamListener {
	/**
	 * Ipc registers each new StcDataSocket as the event socket's stream listener.
	 */
	public void streamSuspended(StreamEvent event);
}
