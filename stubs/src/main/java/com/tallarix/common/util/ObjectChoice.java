/* Stand-in for the host program's class: com.tallarix.common.util.ObjectChoice */
package com.tallarix.common.util;

/**
 * A choice with a display name and an object.
 */
public class ObjectChoice<T> {
    private final String name;
    private final T object;

    public ObjectChoice(String name, T object) {
        this.name = name;
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public T getObject() {
        return object;
    }

    @Override
    public String toString() {
        return name;
    }
}
