/*
 * Builds the panel that lets the user pick a device or frame from a tree and optionally turn on
 * subscriptions for it. The tree comes from the shared NewDeviceFromTreeHandler registry, so a
 * tree handler must be registered before this panel is constructed. On each selection change, a
 * listener asks the same registry which frame and device the selection maps to, and updates the
 * subscription checkbox. handleOKButton then asks the registry to create the selection and
 * refreshes the editor state.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;

public class NewDeviceFromTreeDialog extends JPanel {
	private static final long serialVersionUID = 1L;
	private TreeCellRenderer cellRenderer;
	/**
	 * Replaced in the constructor by the registry's tree, so this initial instance is never shown.
	 */
	JTree tree = new JTree();
	/**
	 * The selection listener enables and ticks it together, and handleOKButton reads it again.
	 */
	JCheckBox subscriptionTag;
	PanelEditorSyntaxVisualLanguage panelEditor = null;

	public NewDeviceFromTreeDialog(String objectName, final String message,
			AvailableBlockSuperClass inABV,
			PanelEditorSyntaxVisualLanguage inPanelEditor) {
		this.setLayout(new GridBagLayout());
		panelEditor = inPanelEditor;

		// this is the panel that will hold all item on the dialog
		JPanel messagePane = new JPanel();
		messagePane.setLayout(new GridBagLayout());

		// The registry forwards this to whichever IDeviceFromTreeHandler was registered, so that
		// handler supplies the tree's nodes and rendering.
		tree = NewDeviceFromTreeHandler.getSharedRegistry().getTree(
				cellRenderer);
		final JLabel title = new JLabel("Please select equipment to add");

		// subscription box, enabled once a supporting device is selected
		subscriptionTag = new JCheckBox("Enable subscriptions for this device");
		subscriptionTag.setEnabled(false);

		// wrap the tree in a scrollable window
		JScrollPane mainScroll;

		mainScroll = new JScrollPane(tree);

		// this is the code to add the label to the panel
		GridBagConstraints contentConstraint = new GridBagConstraints();
		contentConstraint.gridx = 0;
		contentConstraint.gridy = 0;
		contentConstraint.weightx = 1;
		contentConstraint.weighty = 0;
		contentConstraint.insets = new Insets(5, 4, 0, 4);
		contentConstraint.fill = GridBagConstraints.NONE;
		contentConstraint.anchor = GridBagConstraints.WEST;
		messagePane.add(title, contentConstraint);

		// this is the code to add the tree to the panel
		contentConstraint.gridx = 0;
		// The tree row is the only one with weighty 1 and fill BOTH, so it takes all extra height
		// when the dialog grows, while the title and checkbox rows keep their preferred size.
		contentConstraint.gridy = 1;
		contentConstraint.weightx = 1;
		contentConstraint.weighty = 1;
		contentConstraint.insets = new Insets(5, 4, 0, 4);
		contentConstraint.fill = GridBagConstraints.BOTH;
		contentConstraint.anchor = GridBagConstraints.WEST;
		messagePane.add(mainScroll, contentConstraint);

		contentConstraint.gridx = 0;
		contentConstraint.gridy = 2;
		contentConstraint.weightx = 1;
		contentConstraint.weighty = 0;
		contentConstraint.insets = new Insets(5, 4, 0, 4);
		contentConstraint.fill = GridBagConstraints.NONE;
		contentConstraint.anchor = GridBagConstraints.WEST;
		messagePane.add(subscriptionTag, contentConstraint);

		GridBagConstraints dialogConstraint = new GridBagConstraints();
		dialogConstraint.gridx = 0;
		dialogConstraint.gridy = 0;
		dialogConstraint.weightx = 1;
		dialogConstraint.weighty = 1;
		dialogConstraint.insets = new Insets(5, 4, 10, 4);
		dialogConstraint.fill = GridBagConstraints.BOTH;

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				GearFrame frame = NewDeviceFromTreeHandler
						.getSharedRegistry().getFrameFromTree(tree,
								panelEditor);
				Device device = NewDeviceFromTreeHandler.getSharedRegistry()
						.getDeviceFromTree(tree, panelEditor);
				boolean supportsSubscription;
				// A frame counts only when no device is resolved, for example when a frame node is
				// selected; it then decides by whether any of its devices support subscriptions. A
				// resolved device decides by its own flag, and anything else disables the box.
				if (device == null && frame != null) {
					supportsSubscription = frame
							.hasDeviceThatSupportsSubscriptions();
				} else if (device != null && device.isSupportsSubscription()) {
					supportsSubscription = true;
				} else {
					supportsSubscription = false;
				}	
				// Setting selected as well as enabled means each supporting selection starts
				// ticked, and an unsupported one clears an earlier tick.
				subscriptionTag.setEnabled(supportsSubscription);
				subscriptionTag.setSelected(supportsSubscription);
			}

		});

		// add the message pane to the GUI
		this.add(messagePane, dialogConstraint);

	}

	public void handleOKButton() {
		// With nothing selected, no device is created, but the editor is still reloaded, marked
		// dirty and remembered below.
		if (tree.getSelectionCount() != 0) {
			// since we selected something, we need to create it.
			NewDeviceFromTreeHandler.getSharedRegistry()
					.createSelectedDeviceFromTree(tree, panelEditor,
							subscriptionTag.isSelected());
		}

		panelEditor.reloadDevicesAndParameters();

		// check subscription box
		if (subscriptionTag.isSelected()) {
			// This method only switches auto-subscribe on, never off.
			panelEditor.setAutoSubscribe(true);
		}

		panelEditor.markDirty();
		panelEditor.remember();
	}
}
