/* Stand-in for the host program's class: com.tallarix.gear.device.GearFrame (a frame holding devices). */
package com.tallarix.gear.device;

import java.util.ArrayList;
import java.util.List;

public class GearFrame {

    private final String name;
    private final List<Device> devices = new ArrayList<Device>();

    public GearFrame(String name) {
        this.name = name;
    }

    /** Called by Device's constructor. */
    void addDevice(Device device) {
        devices.add(device);
    }

    public boolean hasDeviceThatSupportsSubscriptions() {
        for (Device device : devices) {
            if (device.isSupportsSubscription())
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
