/* Stand-in for the host program's interface: com.tallarix.common.util.IMustBeClosed */
package com.tallarix.common.util;

/**
 * An object that holds listeners or resources which must be released.
 */
public interface IMustBeClosed {

    void close();
}
