/* Stand-in for the host program's class: com.tallarix.gear.param.ObjectID (a parameter's object id). */
package com.tallarix.gear.param;

public class ObjectID {

    private final String oid;

    public ObjectID(String oid) {
        this.oid = oid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectID && oid.equals(((ObjectID) other).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid;
    }
}
