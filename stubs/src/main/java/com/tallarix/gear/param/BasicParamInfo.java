/* Stand-in for the host program's class: com.tallarix.gear.param.BasicParamInfo. */
package com.tallarix.gear.param;

public class BasicParamInfo {

    private final ObjectID oid;
    private final String name;
    private final int elementCount;

    public BasicParamInfo(ObjectID oid, String name, int elementCount) {
        this.oid = oid;
        this.name = name;
        this.elementCount = elementCount;
    }

    public ObjectID getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    /** 1 for a scalar parameter, more for an array. */
    public int getElementCount() {
        return elementCount;
    }
}
