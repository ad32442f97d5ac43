/* Stand-in for the host program's class: com.tallarix.gear.param.cmd.Command (a device command). */
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

public class Command extends Param<String> {

    /** A command carries no value. */
    public Command(ObjectID oid, String name) {
        super(oid, name, 1, null);
    }
}
