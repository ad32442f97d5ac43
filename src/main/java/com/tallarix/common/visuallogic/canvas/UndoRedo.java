/*
 * Keeps a linear list of script snapshots with a cursor for undo and redo. remember appends a
 * snapshot after the cursor and drops any entries beyond it. goBack and goForward move the cursor
 * one step, clamped to the list ends, and return the snapshot there, or null when the list is
 * empty.
 */
package com.tallarix.common.visuallogic.canvas;

import com.tallarix.common.visuallogic.VLDebug;

import java.util.ArrayList;

public class UndoRedo {

	ArrayList<String> history = new ArrayList<String>();
	int currentIndex = -1;
	Boolean on = true;
	Boolean _DEBUG_HISTORY = false;


	public UndoRedo() {
		history.clear();
	}

	public void turnOff() {
		on = false;
	}

	public void turnOn() {
		on = true;
	}

	public boolean isOn() {
		return on;
	}

	public void remember(String script) {

		/*
		 * If off, we are probably doing an undo or a redo as oposed to a
		 * new modification to the program so we're just remembering alterations...
		 */
		if(!on || (currentIndex >= 0 && script.equals(history.get(currentIndex)))){
			return;
		}
		
		int size;
		
		// Only a snapshot that differs from the current one gets here, and everything after the
		// old cursor is removed first. With [a,b,c], cursor 0 and new d, the loop removes two
		// entries at index 1 and the list becomes [a,d] with cursor 1.
		currentIndex++;
		size = history.size();
		for (int i = currentIndex + 1; i <= size ; i++) {
			history.remove(currentIndex);
		}

		history.add(script);
		currentIndex = history.size() - 1;
		printMemory();
	}
	
	public void printMemory(){
		int i;
		if (_DEBUG_HISTORY){
			VLDebug.warning("        history contains:");
			for(i = 0; i < history.size(); i ++){
				if(i == currentIndex){
					VLDebug.warning("         ==>" + i + " " + history.get(i));
				} else {
					VLDebug.warning("            " + i + " " + history.get(i));
				}
			}
		}
	}

	public String goBack() {

		currentIndex--;
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		if (history.isEmpty()) {
			return null;
		}
		printMemory();
		return history.get(currentIndex);
	}

	public String goForward(){
		
		currentIndex++;
		while (currentIndex > history.size() - 1) {
			currentIndex--;
		}
		if (history.isEmpty()) {
			return null;
		}
		printMemory();
		return history.get(currentIndex);
	}
	

}
