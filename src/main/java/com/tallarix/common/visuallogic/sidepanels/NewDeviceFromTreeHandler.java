/*
 * Keeps one process-wide registry that forwards every device-tree request to a single pluggable
 * IDeviceFromTreeHandler. A handler must be registered through registerDeviceFromTreeHandler or
 * registerHandler before any other method is called. Each delegate call dereferences the handler
 * field directly and throws a NullPointerException while it is unset.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class NewDeviceFromTreeHandler {

	private static NewDeviceFromTreeHandler shared = null;
	public IDeviceFromTreeHandler riceNewDeviceFromTreeHandler;

	/**
	 * Created lazily on the first call; later calls return the same instance.
	 */
	public static NewDeviceFromTreeHandler getSharedRegistry() {
		if (shared == null) {
			shared = new NewDeviceFromTreeHandler();
		}
		return shared;
	}

	public static void registerDeviceFromTreeHandler(IDeviceFromTreeHandler dfth) {
		getSharedRegistry().registerHandler(dfth);
	}

	/**
	 * Only one handler is held, so registering another replaces the previous one.
	 */
	public void registerHandler(IDeviceFromTreeHandler handler) {
		riceNewDeviceFromTreeHandler = handler;
	}

	public void createSelectedDeviceFromTree(JTree tree,
			PanelEditorSyntaxVisualLanguage inPanelEditor, boolean addSubscription) {
		riceNewDeviceFromTreeHandler.createSelectedDeviceFromTree(tree,
				inPanelEditor, addSubscription);

	}

	public JTree getTree(TreeCellRenderer cellRenderer) {
		return riceNewDeviceFromTreeHandler.getTree(cellRenderer);
	}

	public Device getDeviceFromTree(JTree tree,
			PanelEditorSyntaxVisualLanguage panelEditor) {
		return riceNewDeviceFromTreeHandler.getDeviceFromTree(tree, panelEditor);
	}

	public GearFrame getFrameFromTree(JTree tree,
			PanelEditorSyntaxVisualLanguage panelEditor) {
		return riceNewDeviceFromTreeHandler.getFrameFromTree(tree, panelEditor);
	}

	/**
	 * Implemented by whichever component supplies the device tree. The dialog calls getTree once
	 * at construction, the two lookups on every selection change, and createSelectedDeviceFromTree
	 * on OK.
	 */
	public interface IDeviceFromTreeHandler {
		void createSelectedDeviceFromTree(JTree tree,
				PanelEditorSyntaxVisualLanguage inPanelEditor, boolean addSubscription);

		JTree getTree(TreeCellRenderer cellRenderer);

		Device getDeviceFromTree(JTree tree,
				PanelEditorSyntaxVisualLanguage panelEditor);

		GearFrame getFrameFromTree(JTree tree,
				PanelEditorSyntaxVisualLanguage panelEditor);
	}
}
