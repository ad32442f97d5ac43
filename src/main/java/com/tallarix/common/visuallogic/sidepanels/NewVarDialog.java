/*
 * Builds a form for creating a new named object of a given type. It has one text field per
 * argument that BlockReader lists for that type and a button for picking the block colour.
 * handleOKButton collects every field's text and adds the object to the panel editor. When an
 * initial value argument is filled in and the type has an initial block, it also builds and wires
 * a value block that sets the variable. History is switched off while these edits run and turned
 * back on just before remember is called.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.readers.BlockReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

public class NewVarDialog extends JPanel {
	JButton color = new JButton("     ");
	AvailableBlockSuperClass inABV = null;
	PanelEditorSyntaxVisualLanguage panelEditor = null;
	String objectName = null;
	/**
	 * Keyed by "name" for the name field and by each argument's label text for the rest;
	 * handleOKButton reads the values back through these keys.
	 */
	HashMap<String, JTextField> textFields = new HashMap<String, JTextField>();
	/**
	 * Starts as the next colour from CurrentColor and changes only when the chooser returns a
	 * colour.
	 */
	Color setColor;
	private static final long serialVersionUID = 1L;

	public NewVarDialog(String objectName, final String message,
			AvailableBlockSuperClass inABV,
			PanelEditorSyntaxVisualLanguage inPanelEditor) {
		this.objectName = objectName;
		this.inABV = inABV;
		this.panelEditor = inPanelEditor;
		// The preferred height grows by 40 per extra row. For example, two arguments give 60 + 40
		// for the note rows + 80 = 180 pixels, at a width of 400.
		int height = 60;
		int width = 400;
		this.setLayout(new GridBagLayout());

		// this is the panel that will hold all item on the dialog
		JPanel messagePane = new JPanel();
		messagePane.setLayout(new GridBagLayout());

		GridBagConstraints contentConstraint = new GridBagConstraints();
		contentConstraint.gridx = 0;
		contentConstraint.gridy = 0;
		contentConstraint.weightx = 0;
		contentConstraint.weighty = 1;
		contentConstraint.insets = new Insets(5, 4, 0, 4);
		contentConstraint.fill = GridBagConstraints.NONE;
		contentConstraint.anchor = GridBagConstraints.WEST;

		JLabel nameLabel = new JLabel(objectName + " Name:");

		// Add a Name Field to the dialog
		JTextField name = new JFormattedTextField();
		Document textDocOne = name.getDocument();
		((AbstractDocument) textDocOne)
				.setDocumentFilter(new VariableNameFilter());
		textFields.put("name", name);

		messagePane.add(nameLabel, contentConstraint);

		contentConstraint.gridx = 1;
		contentConstraint.weightx = 1;
		contentConstraint.fill = GridBagConstraints.HORIZONTAL;
		messagePane.add(name, contentConstraint);

		JLabel nameConstraint1 = new JLabel(
				" NOTE: Names can only contain letters, numbers, dollar signs ");
		JLabel nameConstraint2 = new JLabel(
				" or underscore.  They must not start with a number.");
		nameConstraint1.setFont(new Font("SansSerif", Font.PLAIN, 10));
		nameConstraint2.setFont(new Font("SansSerif", Font.PLAIN, 10));

		contentConstraint.gridx = 1;
		contentConstraint.weightx = 1;
		contentConstraint.gridy = 1;
		contentConstraint.fill = GridBagConstraints.HORIZONTAL;

		messagePane.add(nameConstraint1, contentConstraint);

		contentConstraint.gridy = 2;
		contentConstraint.insets = new Insets(5, 4, 12, 4);
		messagePane.add(nameConstraint2, contentConstraint);
		height = height + 40;
		// Bottom padding of 12 applies only to the second note row and is reset here so argument
		// rows keep the normal spacing.
		contentConstraint.insets = new Insets(5, 4, 0, 4);

		ArrayList<String> allArguments;
		allArguments = BlockReader.getSharedRegistry().getObjectArguments(
				objectName);
		for (String argument : allArguments) {
			// Argument rows follow the two note rows, so the first argument lands in grid row 3.
			contentConstraint.gridy = contentConstraint.gridy + 1;
			JLabel label = new JLabel(argument + ":");
			JTextField argumentField = new JTextField();

			contentConstraint.weightx = 0;
			contentConstraint.fill = GridBagConstraints.NONE;
			contentConstraint.gridx = 0;
			messagePane.add(label, contentConstraint);

			contentConstraint.weightx = 1;
			contentConstraint.fill = GridBagConstraints.HORIZONTAL;
			contentConstraint.gridx = 1;
			messagePane.add(argumentField, contentConstraint);
			height = height + 40;
			textFields.put(argument, argumentField);
		}

		// added color choosing logic
		contentConstraint.gridy++;
		JLabel colorLabel = new JLabel("Block Color:");
		color.addActionListener(new ColorButtonListener());
		setColor = CurrentColor.getNextColor();
		color.setBackground(setColor);

		contentConstraint.weightx = 0;
		contentConstraint.fill = GridBagConstraints.NONE;
		contentConstraint.gridx = 0;
		messagePane.add(colorLabel, contentConstraint);

		contentConstraint.weightx = 1;
		contentConstraint.fill = GridBagConstraints.NONE;
		contentConstraint.gridx = 1;
		contentConstraint.anchor = GridBagConstraints.WEST;
		messagePane.add(color, contentConstraint);
		messagePane.setPreferredSize(new Dimension(width, height));

		GridBagConstraints dialogConstraint = new GridBagConstraints();
		dialogConstraint.gridx = 0;
		dialogConstraint.gridy = 0;
		dialogConstraint.weightx = 1;
		dialogConstraint.weighty = 1;
		dialogConstraint.insets = new Insets(5, 4, 30, 4);
		dialogConstraint.fill = GridBagConstraints.BOTH;

		// add the message pane to the GUI
		this.add(messagePane, dialogConstraint);
		repaint();
	}

	public void handleOKButton() {
		// record that we are changing
		panelEditor.turnOffHistory();
		HashMap<String, String> arguments = new HashMap<String, String>();

		for (String name : textFields.keySet()) {
			arguments.put(name, textFields.get(name).getText());
		}

		String varName = arguments.get("name");
		panelEditor.addNewObject(objectName, varName, setColor);

		for (String name : arguments.keySet()) {
			if (name.equals("name")) {

			} else if (name.toLowerCase().equals("initial value")) {
				String blockType = BlockReader.getSharedRegistry()
						.getInitialBlock(objectName);
				// Nothing is built when the type has no initial block or the user left the value
				// empty.
				if ((blockType.equals("")) || (arguments.get(name).equals(""))) {

				} else {
					// The variable block type is built from the entered name and object type; for
					// example, name count with type Timer gives count_Timer_variable. It is placed
					// at (200, -100), beside the value block at (0, -100).
					Integer variableBlock = panelEditor.addNewBlock(textFields.get(
							"name").getText()
							+ "_" + objectName + "_variable", 200, -100);
					Integer valueBlock = panelEditor.addNewBlock(blockType, 0, -100);
					// The value block's output drives the variable block's external_SET input.
					panelEditor.connectBlocks(valueBlock, "output", variableBlock, "external_SET");
					if (blockType.equals("boolean")) {
						// Boolean values are lower-cased, so TRUE becomes true.
						panelEditor.setBlockValue(valueBlock, "VALUE", arguments
								.get(name).toLowerCase());
					} else {
						panelEditor.setBlockValue(valueBlock, "VALUE", arguments
								.get(name));
					}
					// Shifts every block, the two new ones included, by 110 along y.
					panelEditor.moveAllBlocks(0, 110);
				}
			}
		}

		// remember what we just did
		panelEditor.markDirty();
		panelEditor.turnOnHistory();
		panelEditor.remember();

	}

	private class ColorButtonListener implements ActionListener {
		public ColorButtonListener() {
		}

		public void actionPerformed(ActionEvent e) {
			// Returns null when the user cancels, which keeps the current colour; the chooser
			// always opens at blue, not at the current colour.
			Color c = JColorChooser.showDialog(null, "Choose a Color",
					Color.BLUE);
			if (c != null) {
				color.setBackground(c);
				setColor = c;
			}
		}
	}
}
