/*
 * Swing action that replays one undo or redo step: it fetches a script snapshot from the UndoRedo
 * history and rebuilds the editor panel from it. The direction must be "undo" or "redo"; any other
 * value does nothing, and a null snapshot means the history is empty.
 */
package com.tallarix.common.visuallogic.canvas;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class UndoAction extends AbstractAction{
	private static final long serialVersionUID = -506449426455128591L;
	UndoRedo history = null;
	String direction = null;
	PanelEditorSyntaxVisualLanguage parent = null;
	
	public UndoAction(UndoRedo inHistory, String inDirection, PanelEditorSyntaxVisualLanguage inParent) {
		this.history = inHistory;
		this.direction = inDirection;
		this.parent = inParent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String script = "none";
		
		if (direction.equals("undo")) {
			script = history.goBack();
			if (script == null) {
				return;
			} else {
				// History is switched off during the rebuild, so any remember call made then is
				// ignored rather than recorded as a new edit. The tab selected before clearAll is
				// set again afterwards.
				history.turnOff();
				int currentTab = parent.getSelectedTab();
				parent.clearAll();
				parent.updateScript(script, "Main");
				parent.addFunctionCanvases();
				parent.setSelectedTab(currentTab);
				history.turnOn();
				parent.repaint();
			}
		}
		
		if (direction.equals("redo")) {
			script = history.goForward();
			if (script == null) {
				return;
			} else {
				history.turnOff();
				int currentTab = parent.getSelectedTab();
				parent.clearAll();
				parent.updateScript(script, "Main");
				parent.addFunctionCanvases();
				parent.setSelectedTab(currentTab);
				history.turnOn();
				parent.repaint();
			}
		}

	}
}
