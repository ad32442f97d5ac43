/*
 * Contract for an object that supplies a name and adds a device when asked.
 */
package com.tallarix.common.visuallogic.sidepanels;

public interface DeviceAdder {

	public String getName();
	
	public void performDeviceAdd();

}
