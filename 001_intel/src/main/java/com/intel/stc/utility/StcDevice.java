/*
 * Holds a device's UUID and name, set only by the private constructor and read through getters.
 */
package com.intel.stc.utility;

import java.util.UUID;

public class StcDevice {

    private UUID _uuid;
    private String _name;

    /**
     * Private, so only code inside this class can create instances; null arguments are stored
     * unchecked.
     */
    private StcDevice(UUID uuid, String name) {
        this._uuid = uuid;
        this._name = name;
    }

    public UUID getUuid() {
        return _uuid;
    }

    public String getName() {
        return _name;
    }
}
