/*
 * Writes VisualLogic warnings as plain lines to standard output.
 */
package com.tallarix.common.visuallogic;

public class VLDebug {

	public static void warning(String message) {
		System.out.println(message);
	}
	
}
