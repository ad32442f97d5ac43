/*
 * Popup menu whose items are plain text labels. When the mouse is released on an item, the inner
 * listener picks a dialog by comparing the label with fixed strings and with "Add " plus each
 * device name in the shared BlockReader registry. Each dialog is shown through
 * StateValidatingDialog with the editor as parent, and handleOKButton runs only when that call
 * returns true. Labels that match no branch fall through to a variable dialog, so the order of the
 * checks decides which dialog a label opens.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.functions.NewFunctionDialog;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.NewDeviceTypeDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AvailableBlockViewerPopUpMenu extends JPopupMenu {
	private static final long serialVersionUID = 7209629017401624505L;
	JMenuItem anItem;
	/**
	 * Passed to every dialog this menu opens; set once in the constructor.
	 */
	AvailableBlockSuperClass availableBlockViewer = null;
	private PanelEditorSyntaxVisualLanguage panelEditor;

	/**
	 * Passed only to the device-type dialog and the per-device dialog.
	 */
	private ParentXML parentXML;

	public AvailableBlockViewerPopUpMenu(AvailableBlockSuperClass inAVB,
			PanelEditorSyntaxVisualLanguage inPanelEditor,
			ParentXML inParentXML) {
		this.availableBlockViewer = inAVB;
		this.panelEditor = inPanelEditor;
		this.parentXML = inParentXML;
	}

	/**
	 * The label is the only thing doPop looks at, so it must equal one of the strings compared
	 * there, or "Add " plus a registered device name; any other label opens a variable dialog.
	 * Each call attaches its own listener instance.
	 */
	public void addMenuItem(String Name) {
		JMenuItem anItem = new JMenuItem(Name);
		add(anItem);
		anItem.addMouseListener(new PopClickListener());
	}

	private class PopClickListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			doPop(e);
		}

		private void doPop(MouseEvent e) {
			// The cast holds because addMenuItem attaches this listener only to JMenuItem
			// instances.
			String text = ((JMenuItem) e.getComponent()).getText();
			if (text.equals("Add Device from Basic Tree")) {
				JComponent dialogContent = new NewDeviceFromTreeDialog(text, "New Device", availableBlockViewer, panelEditor);
				boolean result = 
						com.tallarix.swingbean.dialog.StateValidatingDialog.showDialog(
								panelEditor, 
								dialogContent, 
								"Add new device from Tree",
								"Cancel",
								"Ok");
				if (result == true) {
					((NewDeviceFromTreeDialog)dialogContent).handleOKButton();
				}

				return;
			}
			if (text.equals("New Device Type")) {
				JComponent dialogContent = new NewDeviceTypeDialog ("New Device Type", availableBlockViewer, panelEditor, parentXML);
				boolean result = 
						com.tallarix.swingbean.dialog.StateValidatingDialog.showDialog(
								panelEditor, 
								dialogContent, 
								"Add new device type",
								"Cancel",
								"Ok");
				if (result == true) {
					((NewDeviceTypeDialog)dialogContent).handleOKButton();
				}

				return;
			}
			// Device names are read from the shared registry on each release, not when the menu is
			// built. They are checked before "Add Function", so a device registered as "Function"
			// would take that label.
			ArrayList <String> devNames = BlockReader.getSharedRegistry().getDeviceNames();
			for (String device : devNames) {
				if (text.equals("Add " + device)) {
					JComponent dialogContent = new NewDeviceDialog(device, "Adding " + device, availableBlockViewer, panelEditor, parentXML, 500);
					boolean result = 
							com.tallarix.swingbean.dialog.StateValidatingDialog.showDialog(
									panelEditor, 
									dialogContent, 
									"Add New " + device,
									"Cancel",
									"Ok");
					if (result == true) {
						((NewDeviceDialog)dialogContent).handleOKButton();
					}

					return;
				}
			}
			// This API label, and the internal one below, ends with no dialog, which also keeps it
			// out of the variable fallback.
			if (text.equals("Add External API"))
				return;
			if (text.equals("Add Function")) {

				JComponent dialogContent = new NewFunctionDialog(availableBlockViewer, null, panelEditor);
				boolean result = 
						com.tallarix.swingbean.dialog.StateValidatingDialog.showDialog(
								panelEditor, 
								dialogContent, 
								"Add New Function",
								"Cancel",
								"Ok");
				if (result == true) {
					((NewFunctionDialog)dialogContent).handleOKButton();
				}

				return;
			}
			if (text.equals("Add Internal API"))
				return;

			// Fallback: for a label "X", the dialog gets "X" as its first argument and "Adding X"
			// as its title.
			JComponent dialogContent = new NewVarDialog(text, "Adding " + text, availableBlockViewer, panelEditor);
			boolean result = 
					com.tallarix.swingbean.dialog.StateValidatingDialog.showDialog(
							panelEditor, 
							dialogContent, 
							"Adding " + text,
							"Cancel",
							"Ok");
			if (result == true) {
				((NewVarDialog)dialogContent).handleOKButton();
			}

			return;

		}
	}
}
