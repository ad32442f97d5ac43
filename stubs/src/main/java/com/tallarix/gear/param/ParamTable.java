/* Stand-in for the host program's class: com.tallarix.gear.param.ParamTable (a device's parameters). */
package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.List;

public class ParamTable {

    private final List<Param<?>> params = new ArrayList<Param<?>>();

    public void add(Param<?> param) {
        params.add(param);
    }

    /** The parameters in the order they were added. The host's flag is not modelled here. */
    public Param<?>[] getOrderedParams(boolean flag) {
        return params.toArray(new Param<?>[params.size()]);
    }
}
