/* Stand-in for the host program's class: com.tallarix.gear.device.Device (a device in a frame slot). */
package com.tallarix.gear.device;

import com.tallarix.gear.param.ParamTable;

public class Device {

    private final String primaryIdentifier;
    private final String deviceName;
    private final GearFrame frame;
    private final int slot;
    private final ParamTable params;
    private final boolean supportsSubscription;

    public Device(String primaryIdentifier, String deviceName, GearFrame frame, int slot, ParamTable params,
            boolean supportsSubscription) {
        this.primaryIdentifier = primaryIdentifier;
        this.deviceName = deviceName;
        this.frame = frame;
        this.slot = slot;
        this.params = params;
        this.supportsSubscription = supportsSubscription;
        if (frame != null)
            frame.addDevice(this);
    }

    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public GearFrame getFrame() {
        return frame;
    }

    public int getSlot() {
        return slot;
    }

    public ParamTable getParams() {
        return params;
    }

    public boolean isSupportsSubscription() {
        return supportsSubscription;
    }
}
