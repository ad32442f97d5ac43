/* Stand-in for the host program's class: com.tallarix.common.util.NamedChoice */
package com.tallarix.common.util;

/**
 * A choice with a display name and a value.
 */
public class NamedChoice {
    private final String name;
    private final String value;

    public NamedChoice(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValueString() {
        return value;
    }

    /** The value as an Integer when it is an integer, otherwise the value text. */
    public Object getValue() {
        if (value != null && value.matches("-?\\d+")) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                // too large for an int: keep the text
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
