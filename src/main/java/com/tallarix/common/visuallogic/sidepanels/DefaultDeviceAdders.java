/*
 * Declares a public class with no members.
 */
package com.tallarix.common.visuallogic.sidepanels;

public class DefaultDeviceAdders {

}
