/* Stand-in for the host program's class: com.tallarix.gear.param.Param (a device parameter with its value). */
package com.tallarix.gear.param;

public class Param<T> extends BasicParamInfo {

    private final T value;

    public Param(ObjectID oid, String name, int elementCount, T value) {
        super(oid, name, elementCount);
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
