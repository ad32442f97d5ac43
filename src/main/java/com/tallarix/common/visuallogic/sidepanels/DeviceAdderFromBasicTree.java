/*
 * Implements DeviceAdder with a null name and an add action that does nothing.
 */
package com.tallarix.common.visuallogic.sidepanels;

public class DeviceAdderFromBasicTree implements DeviceAdder{

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void performDeviceAdd() {
		
		
	}

}
