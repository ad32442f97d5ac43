/* Stand-in for the host program's class: com.tallarix.gear.param.OIDUtils. */
package com.tallarix.gear.param;

public class OIDUtils {

    /** Parses an OID text; the inverse of ObjectID.toString(). */
    public static ObjectID getFrom(String oid) {
        return new ObjectID(oid);
    }
}
