/*
 * Reports and changes how visible the device's radios are to discovery, and Bluetooth is the only
 * technology it handles. Results come back as a BitSet indexed by Technology ordinals. Outcomes of
 * BluetoothHelper's discovery are translated into this class's ErrorState values.
 */
package com.intel.stc.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.intel.mw.bluetooth.BluetoothHelper;
import com.intel.stc.utility.StcLog;

import java.util.BitSet;

public class ActiveDiscovery {
	
	// Constants:
	private static final String tag = "ACTIVE_DISCOVERY";

	// Private data:
	private Context _context;
	/**
	 * NUM_TECHNOLOGIES is a count marker, not a radio: its ordinal (1) sizes the BitSets, and no
	 * switch case acts on it.
	 */
	public enum Technology {
		BLUETOOTH,
		NUM_TECHNOLOGIES
	};
	public enum ErrorState {
		ERROR_SUCCESS,
		ERROR_BT_NOT_SUPPORTED,
		ERROR_BT_DISABLED,
		ERROR_BT_IN_CONNECTION_PHASE,
		ERROR_BT_DISCOVERY_ALREADY_SET,
		ERROR_NO_DISCOVERY_METHOD_SUPPORTED
	};

	

	// Public API:
	public ActiveDiscovery(Context context) {
		_context = context;
	}

	/*
	 * returns a bitmask with the enabled-ness of all the technologies
	 *
	 * */
	public BitSet isEnabled() {

		BitSet enabledBitSet = new BitSet(Technology.NUM_TECHNOLOGIES.ordinal());
		boolean btEnabled = BluetoothHelper.isBluetoothEnabled();
		enabledBitSet.set(Technology.BLUETOOTH.ordinal(), btEnabled);

		return enabledBitSet;
	}

	/*
	 * returns a bitmask with the visibility-ness of all the technologies
	 *
	 * */
	public BitSet isVisible() {

		BitSet visibleBitSet = new BitSet(Technology.NUM_TECHNOLOGIES.ordinal());
		// Only connectable-and-discoverable counts as visible; a connectable-only scan mode sets
		// the bit to false.
		boolean visible = (BluetoothHelper.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		visibleBitSet.set(Technology.BLUETOOTH.ordinal(), visible);

		return visibleBitSet;
	}


	/**
	 * Leaves the adapter unchanged and starts the system activity that asks the user to make the
	 * device discoverable.
	 */
	public void enableVisibility() {
		Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		_context.startActivity(i);
	}

	public void enableVisibility(BitSet technologies) {
		// Walks every Technology, NUM_TECHNOLOGIES included, but only a set bit with a matching
		// case starts a request; with bit 0 set, exactly one discoverable request is started.
		for (Technology tech : Technology.values()) {
			if (technologies.get(tech.ordinal())) {
				switch (tech) {
				case BLUETOOTH:
					Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					_context.startActivity(i);
					break;
				}
			}
		}
	}

	/*
	 * triggers an active discovery on all enabled technologies.
	 */
	public ErrorState triggerDiscovery(long timeout) {
		// Starts as success, so a DiscoveryError value with no case below is reported as
		// ERROR_SUCCESS.
		ErrorState ret = ErrorState.ERROR_SUCCESS;
		int result = BluetoothHelper.triggerDiscovery(_context, timeout);
		// The helper's int result is treated as a DiscoveryError ordinal, so 0 selects that enum's
		// first constant.
		BluetoothHelper.DiscoveryError discResult = BluetoothHelper.DiscoveryError.values()[result];

		switch(discResult){
		case ERROR_SUCCESS:
			ret = ErrorState.ERROR_SUCCESS;
			break;
		case ADAPTER_DISABLED:
			ret = ErrorState.ERROR_BT_DISABLED;
			break;
		case DISCOVERY_ALREADY_SET:
			ret = ErrorState.ERROR_BT_DISCOVERY_ALREADY_SET;
			break;
		case IN_CONNECTION_PHASE:
			ret = ErrorState.ERROR_BT_IN_CONNECTION_PHASE;
			break;
		case NOT_SUPPORTED:
			ret = ErrorState.ERROR_BT_NOT_SUPPORTED;
			break;
		}
		StcLog.info("STCSDK", tag, "Active discovery returned -> [" + discResult.toString() + "]");
		return ret;
	}
}
