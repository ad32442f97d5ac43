/* Stand-in for the host program's class: com.tallarix.gear.dashlight.contexts.DefaultParamSource. */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;

public class DefaultParamSource {

    private static final DefaultParamSource SOURCE = new DefaultParamSource();

    public static DefaultParamSource getParamSource() {
        return SOURCE;
    }

    /** The device behind a context. */
    public Device getDevice(IStyledElementContext ctx) {
        return new DeviceContextMatcher().getDevice(ctx);
    }
}
