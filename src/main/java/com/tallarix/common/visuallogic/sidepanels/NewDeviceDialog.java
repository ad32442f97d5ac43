/*
 * Builds a Swing form for adding or editing a device of a named type. The constructor asks the
 * shared BlockReader registry for the type's argument list and lays it out in a GridBagLayout: a
 * name field, then row sets per argument (or a label for comment entries), then a color button.
 * Every widget is stored in textFields under keys derived from the argument name.
 * populateDeviceInfo fills those widgets from a stored host table, and handleOKButton reads them
 * back into a settings map, writes it through ParentXML and asks the panel editor to refresh. Both
 * methods find widgets by the constructor's keys, so they rely on rows having been built for the
 * same argument list.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.readers.BlockReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

@SuppressWarnings("serial")
public class NewDeviceDialog extends JPanel {

    /**
     * Swatch button whose background shows the chosen block color; the blank label gives it width
     * without text.
     */
    private JButton color = new JButton("     ");
    private PanelEditorSyntaxVisualLanguage panelEditor = null;
    private String deviceName = null;
    /**
     * Widget registry keyed by "name", the argument name (value field), argument+"paramName",
     * argument+"choice" and argument+"existing"; handleOKButton and populateDeviceInfo cast each
     * lookup by its key, so each key must keep the widget type it was stored with.
     */
    private HashMap<String, JComponent> textFields = new HashMap<String, JComponent>();
    /**
     * Holds the keys of parameter-name fields that currently hold text, so the device-name
     * listener knows which fields not to overwrite.
     */
    private HashMap<String, Boolean> argumentModified = new HashMap<String, Boolean>();
    /**
     * Current block color; handleOKButton stores its getRGB value under "color".
     */
    private Color setColor;
    private ParentXML parentXML;
    private static final long serialVersionUID = 1L;
    /**
     * Argument names for the device type in registry order; when null, only the name and color
     * rows are built.
     */
    private ArrayList<String> allArguments = null;
    private final JTextField name;
    /**
     * One ButtonGroup per radio variable, created for the first argument that names it, so radio
     * options sharing a variable exclude each other.
     */
    private HashMap<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();
    /**
     * Running preferred height of messagePane in pixels: starts at 200, grows 70 per argument and
     * 40 per "<br>" in a comment label, and is adjusted when a setting-type combo hides or shows
     * widgets.
     */
    private int height = 200;
    private JPanel messagePane;

    /**
     * Builds every widget up front; width fixes the inner pane's preferred width, while height is
     * accumulated as rows are added.
     */
    public NewDeviceDialog(String inDeviceName, 
            String message, 
            AvailableBlockSuperClass inABV, 
            PanelEditorSyntaxVisualLanguage inPanelEditor,
            ParentXML inParentXML,
            int width) {
        deviceName = inDeviceName;
        panelEditor = inPanelEditor;
        parentXML = inParentXML;
        this.setLayout(new GridBagLayout());
        messagePane = new JPanel();
        messagePane.setLayout(new GridBagLayout());
        // A single GridBagConstraints is reused for every add; GridBagLayout copies it on each
        // add, but fields set for one row carry into the next unless reset, which is why later
        // blocks reassign gridx, gridwidth, insets and weights explicitly.
        GridBagConstraints contentConstraint = new GridBagConstraints();
        contentConstraint.gridx = 0;
        contentConstraint.gridy = 0;
        contentConstraint.weightx = 0;
        contentConstraint.weighty = 1.0;
        contentConstraint.insets  = new Insets(5, 2, 10, 4);
        contentConstraint.fill = GridBagConstraints.NONE;
        contentConstraint.anchor = GridBagConstraints.WEST;

        JLabel nameLabel = new JLabel(deviceName+" Name:");
        name = new JFormattedTextField();
        Document textDocOne = name.getDocument();
        // VariableNameFilter limits what can be typed as the device name; populateDeviceInfo lifts
        // it briefly to set a stored name.
        DocumentFilter filterOne = new VariableNameFilter();
        ((AbstractDocument) textDocOne).setDocumentFilter( filterOne );
        textFields.put("name", name);
        // Fetched before the listener is registered because warn reads allArguments.
        allArguments = BlockReader.getSharedRegistry().getDeviceArguments(deviceName);
        name.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {warn();}
            @Override
            public void removeUpdate(DocumentEvent e) {warn(); }
            @Override
            public void insertUpdate(DocumentEvent e) {warn(); }
            // Mirrors the device name into each argument's new-parameter-name field as
            // name_argument with spaces removed; for example, name "cam1" and argument "IP
            // Address" give "cam1_IPAddress". The containsKey check skips arguments whose rows are
            // not built yet, and fields recorded in argumentModified are left untouched.
            public void warn() {
                if (allArguments != null) {
                    for (String argument:allArguments) {
                        if (textFields.containsKey(argument+"paramName")) {
                            if (!argumentModified.containsKey(argument+"paramName")) {
                                JTextField textWidget = (JTextField)textFields.get(argument+"paramName");
                                textWidget.setText(name.getText()+"_"+argument.replaceAll(" ", ""));
                                // setText fires the parameter-name field's own listener, which
                                // records the now non-empty field as modified; removing the key
                                // again keeps the field following later name edits.
                                argumentModified.remove(argument+"paramName");
                            }
                        }
                    }
                } 
            }
        });
        // Row 0: the label sits in column 0 and the name field spans columns 1 and 2, stretching
        // horizontally.
        messagePane.add(nameLabel, contentConstraint);
        contentConstraint.gridx = 1;
        contentConstraint.gridy = 0;
        contentConstraint.weightx = 1.0;
        contentConstraint.weighty = 1.0;
        contentConstraint.gridwidth = 2;
        contentConstraint.fill = GridBagConstraints.HORIZONTAL;
        messagePane.add(name, contentConstraint);
        // Later rows start from single-cell width again.
        contentConstraint.gridwidth = 1;
        contentConstraint.insets  = new Insets(5, 4, 10, 4);
        //Now add all of the user editable arguments
        if (allArguments != null) {
            for (final String argument:allArguments) {
                // Registry lookups for this argument; an empty string from these calls marks the
                // feature as absent for the argument.
                String defaultVal = BlockReader.getSharedRegistry().getDeviceArgumentsDefault(deviceName, argument);
                String helpVal = BlockReader.getSharedRegistry().getDeviceArgumentsHelp(deviceName, argument);
                String radio = BlockReader.getSharedRegistry().getDeviceArgumentsRadio(deviceName, argument);
                String radioVar = BlockReader.getSharedRegistry().getDeviceArgumentsRadioVar(deviceName, argument);
                BlockReader.getSharedRegistry().getDeviceArgumentsRadioVal(deviceName, argument);
                String comment = BlockReader.getSharedRegistry().getDeviceArgumentsComment(deviceName, argument);
                // An entry with comment text becomes a full-width label instead of input widgets.
                // numLines counts "<br>" separators: "a<br>b<br>c" splits into 3 pieces, so
                // numLines is 2 and height grows by 80. The -1 limit keeps trailing empty pieces,
                // so a trailing "<br>" is counted too.
                if (comment != "") {   //If this is just a comment, do this
                    String findStr = "<br>";
                    Integer numLines = comment.split(findStr,-1).length-1;
                    JLabel commentLabel = new JLabel(comment);
                    contentConstraint.gridy++;
                    contentConstraint.gridx = 0;
                    contentConstraint.gridwidth = 3;
                    contentConstraint.insets  = new Insets(5, 2, 5, 4);
                    messagePane.add(commentLabel, contentConstraint);
                    height += 40*numLines;
                } else { //otherwise it's an argument, do this
                    JLabel thisParamLabel = null;
                    // An empty argument name gets a blank label.
                    if (argument != "") {
                        thisParamLabel = new JLabel(argument + ":");
                    } else {
                        thisParamLabel = new JLabel("");
                    }
                    final JLabel paramNameLabel = new JLabel("New Parameter Name:");
                    final JTextField paramName = new JTextField();
                    Document paramNameDocument = paramName.getDocument();
                    DocumentFilter paramFilter = new ParamNameFilter();
                    ((AbstractDocument) paramNameDocument).setDocumentFilter( paramFilter );
                    JRadioButton option1 = null;
                    // The first option seen for a radio variable creates its group and starts
                    // selected; later options join that group unselected.
                    if (radio != "") {
                        option1 = new JRadioButton(radio);
                        if (!buttonGroups.containsKey(radioVar)) {
                            buttonGroups.put(radioVar, new ButtonGroup());
                            option1.setSelected(true);
                        }
                        buttonGroups.get(radioVar).add(option1);
                    }
                    final JTextField argumentValue = new JTextField(defaultVal);
                    // The listener below compares the selected item with these same literals using
                    // ==, which matches because equal string literals in a class are one interned
                    // instance.
                    final JComboBox<String>paramType = new JComboBox<String>(new String[]{"create parameter", "existing parameter", "fixed value"});
                    // Entries from getPanelParameters; handleOKButton takes the text between the
                    // last "(" and ")" of an entry as the parameter name, and populateDeviceInfo
                    // matches entries ending in "(name)".
                    String[] choices = this.parentXML.getPanelParameters();
                    final JComboBox<String>existingParam = new JComboBox<String>(choices);
                    String helpString = getHelpString(argument, helpVal);
                    // Records the field as user-modified while it has text and clears the record
                    // when it is emptied, so clearing the field lets name mirroring resume.
                    paramName.getDocument().addDocumentListener(new DocumentListener() {
                        @Override
                        public void changedUpdate(DocumentEvent e) {warn();}
                        @Override
                        public void removeUpdate(DocumentEvent e) {warn(); }
                        @Override
                        public void insertUpdate(DocumentEvent e) {warn(); }
                        public void warn() {
                            if (paramName.getText().length() > 0) {
                                argumentModified.put(argument+"paramName", true);
                            } else if (argumentModified.containsKey(argument+"paramName")) {
                                argumentModified.remove(argument+"paramName");
                            }
                        }
                    });
                    // Switches which widgets show for the chosen setting type: "fixed value" shows
                    // only the value field, "create parameter" shows the value field plus the name
                    // row, and "existing parameter" shows only the parameter combo. prevChoice
                    // makes height shrink only when leaving "create parameter" and grow only when
                    // returning to it; going from fixed to existing changes nothing.
                    paramType.addActionListener(new ActionListener() {
                        private String prevChoice = "create parameter"; // the choice the widgets start with
                        public void actionPerformed(ActionEvent event) {
                            String choice = (String)paramType.getSelectedItem();
                            if (choice == "fixed value") {
                                paramName.setVisible(false);
                                existingParam.setVisible(false);
                                argumentValue.setVisible(true);
                                paramNameLabel.setVisible(false);
                                if (prevChoice == "create parameter") {
                                    // Removes the current pixel heights of the name field, its
                                    // label and the value field from the running height.
                                    height = height-paramName.getHeight()-paramNameLabel.getHeight()-argumentValue.getHeight();
                                }
                            } 
                            if (choice == "create parameter" && prevChoice != choice) {
                                prevChoice = choice;
                                paramName.setVisible(true);
                                existingParam.setVisible(false);
                                argumentValue.setVisible(true);
                                paramNameLabel.setVisible(true);
                                height = height+paramName.getHeight()+paramNameLabel.getHeight()+argumentValue.getHeight();                             
                            }
                            if (choice == "existing parameter") { 
                                paramName.setVisible(false);
                                existingParam.setVisible(true);
                                argumentValue.setVisible(false);
                                paramNameLabel.setVisible(false);
                                if (prevChoice == "create parameter") {
                                    height = height-paramName.getHeight()-paramNameLabel.getHeight()-argumentValue.getHeight();
                                }
                            }
                            prevChoice = choice;        
                            // Reapplies the size so the pane grows or shrinks with the visible
                            // widgets, then repaints the whole dialog.
                            messagePane.setPreferredSize(new Dimension(width, height));
                            messagePane.setSize(new Dimension(width, height));
                            NewDeviceDialog.this.repaint();
                        }
                    });
                    // Starting visibility matches the combo's default "create parameter" and the
                    // listener's initial prevChoice.
                    paramName.setVisible(true);
                    existingParam.setVisible(false);
                    argumentValue.setVisible(true);
                    paramNameLabel.setVisible(true);
                    // Each argument takes three rows: its label (column 1 when it has a radio
                    // option, else column 0); then the optional radio button, the value field and
                    // existing-parameter combo, the type combo and the help button; then the
                    // parameter-name label and field.
                    contentConstraint.gridy++;
                    contentConstraint.weightx = 0;
                    contentConstraint.gridx = 0;
                    contentConstraint.gridwidth = 1;
                    contentConstraint.fill = GridBagConstraints.HORIZONTAL;
                    contentConstraint.anchor = GridBagConstraints.WEST;
                    contentConstraint.weighty = 0.0;
                    contentConstraint.insets  = new Insets(10, 2, 2, 4);
                    if (radio != "") {
                        contentConstraint.gridx = 1;
                    }
                    messagePane.add(thisParamLabel, contentConstraint);
                    contentConstraint.gridx = 0;
                    contentConstraint.weightx = 1.0;
                    contentConstraint.gridwidth = 2;
                    contentConstraint.gridy++;
                    contentConstraint.insets  = new Insets(2, 2, 2, 4);
                    if (radio != "") {
                        contentConstraint.gridwidth = 1;
                        messagePane.add(option1, contentConstraint);
                        contentConstraint.weightx = 1.0;
                        contentConstraint.gridx = 1;
                    }
                    // With an empty argument name these value widgets are not placed, though they
                    // are still created and stored in textFields below.
                    if (argument != "") {
                        messagePane.add(argumentValue, contentConstraint);
                        // Shares the value field's cell; visibility switching means only one of
                        // the two shows at a time.
                        messagePane.add(existingParam, contentConstraint);
                        contentConstraint.gridwidth = 1;
                        contentConstraint.gridx = 2;
                        contentConstraint.weightx = 0.0;
                        messagePane.add(paramType, contentConstraint);
                        contentConstraint.gridx = 3;
                        contentConstraint.weightx = 0.0;
                        messagePane.add(UIUtils.createHelpButton(helpString, true, true), contentConstraint);
                    }
                    contentConstraint.gridy++;
                    contentConstraint.gridx = 1;
                    contentConstraint.weightx = 0.0;
                    messagePane.add(paramNameLabel, contentConstraint);
                    contentConstraint.gridx = 2;
                    contentConstraint.weightx = 1.0;
                    contentConstraint.insets  = new Insets(5, 2, 5, 4);
                    messagePane.add(paramName, contentConstraint);
                    // Each argument row set adds a fixed 70 pixels to the preferred height.
                    height+=70;
                    this.textFields.put(argument, argumentValue);
                    this.textFields.put(argument+"paramName", paramName);
                    this.textFields.put(argument+"choice", paramType);
                    this.textFields.put(argument+"existing", existingParam);
                }
            }
        }
        // Final rows: the color label and swatch, then an empty label that fills both ways and
        // takes leftover vertical space, keeping the rows packed at the top.
        contentConstraint.gridy++;
        JLabel colorLabel = new JLabel("Block Color:");
        color.addActionListener(new ColorButtonListener());
        // The starting color comes from CurrentColor.getNextColor; the swatch's chooser can
        // replace it.
        setColor = CurrentColor.getNextColor();
        color.setBackground(setColor);
        contentConstraint.weightx = 0;
        contentConstraint.fill = GridBagConstraints.NONE;
        contentConstraint.gridx = 0;
        messagePane.add(colorLabel, contentConstraint);
        contentConstraint.weightx = 1.0;
        contentConstraint.weighty = 1.0;
        contentConstraint.fill = GridBagConstraints.NONE;
        contentConstraint.gridx = 1;
        contentConstraint.anchor = GridBagConstraints.WEST;
        contentConstraint.insets = new Insets(10, 2, 2, 4);
        messagePane.add(color, contentConstraint);
        contentConstraint.gridy++;
        contentConstraint.fill = GridBagConstraints.BOTH;
        JLabel separator = new JLabel("");
        messagePane.add(separator, contentConstraint);
        // The accumulated height becomes the inner pane's preferred size; the outer panel holds
        // that pane in one cell that fills both directions.
        messagePane.setPreferredSize(new Dimension(width, height));
        GridBagConstraints dialogConstraint = new GridBagConstraints();
        dialogConstraint.gridx = 0;
        dialogConstraint.gridy = 0;
        dialogConstraint.weightx = 1.0;
        dialogConstraint.weighty = 1.0;
        dialogConstraint.insets  = new Insets(5, 4, 30, 4);
        dialogConstraint.fill = GridBagConstraints.BOTH;
        this.add(messagePane, dialogConstraint);

        this.repaint();
        // verify returns false while the device name is empty or only whitespace.
        this.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent component) {
                return !name.getText().trim().isEmpty();
            }
        });
    }

    
	/**
	 * Replaces the running height that the setting-type listeners use as their base when resizing.
	 */
	public void setHeight(int inHeight) {
		height = inHeight;
	}
	/**
	 * Collects settings into deviceArguments: "devicetype", "color", radio values and, for each
	 * argument with an API variable, a parameter expression or fixed value plus a script flag. A
	 * missing parameter name or choice shows a warning and returns without writing the host,
	 * though parameters created for earlier arguments in the loop have already been added to
	 * parentXML.
	 */
	public void handleOKButton() {
        allArguments = BlockReader.getSharedRegistry().getDeviceArguments(deviceName);
        HashMap<String, String>allArgumentVars = BlockReader.getSharedRegistry().getDeviceAPIArgumentVariables(deviceName);
        HashMap<String, String>deviceArguments = new HashMap<String, String>();
        deviceArguments.put("devicetype", deviceName);
        // getRGB includes the alpha byte, so opaque colors give negative numbers, e.g. pure blue
        // gives -16776961; populateDeviceInfo reads this back with Color.decode.
        deviceArguments.put("color", Integer.toString(setColor.getRGB()));
		if (allArguments != null) {
            boolean portAdded = false;
            for (String argument:allArguments) {
                String radio = BlockReader.getSharedRegistry().getDeviceArgumentsRadio(deviceName, argument);
                String radioVar = BlockReader.getSharedRegistry().getDeviceArgumentsRadioVar(deviceName, argument);
                String radioVal = BlockReader.getSharedRegistry().getDeviceArgumentsRadioVal(deviceName, argument);
                // When this argument's radio button is the selected one in its group, radioVal is
                // stored under the lowercased radio variable.
                if (radio != "") {
                    buttonGroups.get(radioVar).getSelection();
                    Enumeration<AbstractButton> buttons = buttonGroups.get(radioVar).getElements();
                    while (buttons.hasMoreElements()) {
                        AbstractButton button = buttons.nextElement();
                        if (button.isSelected()) {
                            if (radio.equals(button.getText())) {
                                // now set to the appropriate value
                                deviceArguments.put(radioVar.toLowerCase(), radioVal);
                                break;
                            }
                        }
                    }
                }
                @SuppressWarnings("unchecked")
                JComboBox<String> paramType = (JComboBox<String>)this.textFields.get(argument+"choice");
                String argParameter = "";
                String argValue = "";
                String argName = argument;
                // argName only shapes the "script" flag key and port detection: the two IP address
                // names become "host", the listed port name becomes "port", and everything is
                // lowercased, e.g. "Timeout" gives "scripttimeout".
                if (argument.equals("IP Address") || argument.equals("Frame IP Address")) {
                    argName = "host";
                }
                if (argument.equals("RossTalk Port")) {
                    argName = "port";
                }
                argName = argName.toLowerCase();
                if (argName.equals("port")) {
                    portAdded = true;
                }
                // Only arguments that have an API variable produce a setting; the others
                // contribute just radio values.
                if (allArgumentVars.get(argument) != null) {   //We have a variable name for this field
                    String varName = allArgumentVars.get(argument).toLowerCase();
                    //If we are going to create a parameter
                    if (paramType.getSelectedItem().equals("create parameter")) {
                        argParameter = ((JTextField)this.textFields.get(argument+"paramName")).getText();
                        if (argParameter == null || argParameter.trim().isEmpty()) {
                            JOptionPane.showMessageDialog(panelEditor, "Please enter a name for the new " + argument + " parameter.", "Device not added", JOptionPane.WARNING_MESSAGE);
                            return; 
                        }
                        argValue=((JTextField) this.textFields.get(argument)).getText();
                        parentXML.addStringParameter(argParameter, argValue);
                        // A parameter name such as "cam1_IPAddress" is stored as the expression
                        // "params.getValue('cam1_IPAddress', 0)", and the script flag "true" marks
                        // the value as an expression.
                        deviceArguments.put(varName, "params.getValue('"+argParameter+"', 0)");
                        deviceArguments.put("script"+argName, "true");
                    }
                    //If we are going to use an existing parameter
                    if (paramType.getSelectedItem().equals("existing parameter")) {
                        @SuppressWarnings("unchecked")
                        JComboBox<String>existingParam = (JComboBox<String>) this.textFields.get(argument+"existing");
                        argParameter = (String)existingParam.getSelectedItem();
                        // The entry needs a "(" before its final ")": "Camera IP (cam_ip)" yields
                        // "cam_ip", while an entry without parentheses gives -1 <= -1 and is
                        // rejected.
                        if (argParameter == null || argParameter.lastIndexOf(")") <= argParameter.lastIndexOf("(")) {
                            JOptionPane.showMessageDialog(panelEditor, "Please choose an existing parameter for " + argument + ".", "Device not added", JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        argParameter = argParameter.substring(argParameter.lastIndexOf("(")+1, argParameter.lastIndexOf(")")).trim();
                        deviceArguments.put(varName, "params.getValue('"+argParameter+"', 0)");    
                        deviceArguments.put("script"+argName, "true");
                    }
                    //If we are using a fixed value
                    if (paramType.getSelectedItem().equals("fixed value")) {
                        argValue = ((JTextField) this.textFields.get(argument)).getText();
                        deviceArguments.put(varName, argValue);   
                        deviceArguments.put("script"+argName, "false");
                    }            
                }      
            }
            // Falls back to port "7788" when no argument mapped to port; with no registry
            // arguments at all, host is "none" and no port is written.
            if (!portAdded) {
                deviceArguments.put("port", "7788");
            }
        } else {
            deviceArguments.put("host","none");
        }
        // The trimmed device name is the host key; the editor calls that follow add the type's API
        // includes and refresh its devices, blocks and dirty state.
        parentXML.addHostToHostsTable(name.getText().trim(), deviceArguments); 
        panelEditor.addDeviceAPIIncludes(deviceName);
        panelEditor.reloadDevicesAndParameters();
        panelEditor.remember();
        panelEditor.updateBlocks();
        panelEditor.markDirty();
	}

    /**
     * Opens the chooser preset to blue; Cancel returns null and keeps the current color.
     */
    private class ColorButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Color c = JColorChooser.showDialog(null, "Choose a Color", Color.BLUE);
            if (c != null) {
                color.setBackground(c);
                setColor = c;
            }
        }
    }
    
	/**
	 * Assembles the HTML shown by the help button: the argument name as a heading, the registry
	 * help text when non-empty, then a fixed explanation of the three setting types with two
	 * images loaded from Block's resource folder.
	 */
	private String getHelpString(String argName, String helpVal) {
		StringBuffer helpString = new StringBuffer();
		helpString.append("<html>");
		helpString.append("<H2>"+argName+"</H2>");
		if (helpVal.length() > 0) {
			helpString.append(helpVal);
		  }
		helpString.append("<br><br><hr><H2>A Note on Setting Types:</H2>");
		helpString.append("<H3>Fixed Value</H3>");
		helpString.append("Use this option if you are building a panel that will only be used with specific equipment, and the value of this setting is unlikely to change.</P>");
		helpString.append("<H3>Create Parameters or Existing Parameter</H3>");
		helpString.append("Instead of using a \"fixed\" value, you can use parameters.   These parameters will be available for you to use in your scripts or on your panel so that users can easily change them.</P><br>");
		helpString.append("Use this option if you are building a panel that will be used multiple times with different equipment.");
		helpString.append("<P>You can place parameters in your panel, or edit their values in \"Panel Edit Mode\".");
		java.net.URL path = Block.class.getResource("images/ParamHelp.png");
		helpString.append("<br><img src=\""+path+"\">");
		helpString.append("<P>Parameters are also available in your visual scripts from the \"Devices and Parameters Panel\", in the \"Panel Parameters\" branch.");
          path = Block.class.getResource("images/ParamHelp2.png");
		helpString.append("<br><img src=\""+path+"\">");
		helpString.append("<P>Use <strong>Create Parameter</strong> to create a new parameter for this setting.  You will be prompted for the parameter name.</P>");
		helpString.append("<P>Use <strong>Existing Parameter</strong> if you have already created a parameter in your panel for this setting.</P>");
		helpString.append("<br></html>");
		return helpString.toString();
	}

	//fills the dialog with the stored settings of an existing device
	public void populateDeviceInfo( Map<String, String> hostTableInfo, String deviceName) {
		// get this devices arguments
		String type = hostTableInfo.get(deviceName+".devicetype");
        // hostTableInfo keys are the device name, a dot and a setting name, the same names
        // handleOKButton writes, e.g. "cam1.devicetype". Widgets are looked up by this type's
        // argument names, so the dialog must have been built for the same type.
        ArrayList<String> typeArguments = BlockReader.getSharedRegistry().getDeviceArguments(type);
        JTextField name = (JTextField)this.textFields.get("name");

		// Parses the decimal string produced from getRGB in handleOKButton.
		setColor = Color.decode(hostTableInfo.get(deviceName+".color"));
		color.setBackground(setColor);

        // need to disable the document filter first
        Document textDocOne = name.getDocument();
        // The filter is detached only around setText so the stored name is inserted unchanged,
        // then restored; the field is then disabled.
        DocumentFilter filterOne = ((AbstractDocument) textDocOne).getDocumentFilter();
        ((AbstractDocument) textDocOne).setDocumentFilter( null );
        name.setText(deviceName);
        ((AbstractDocument) textDocOne).setDocumentFilter( filterOne );
        name.setEnabled(false);   //can't edit this name once it has been set
        HashMap<String, String>allArgumentVars = BlockReader.getSharedRegistry().getDeviceAPIArgumentVariables(type);
		// Name and color are already set when this early return happens.
		if (typeArguments == null) {
			return; // the registry knows no arguments for this type
		}
		for (String arg : typeArguments ) {
            String radio = BlockReader.getSharedRegistry().getDeviceArgumentsRadio(type, arg);
            String radioVar = BlockReader.getSharedRegistry().getDeviceArgumentsRadioVar(type, arg);
            String radioVal = BlockReader.getSharedRegistry().getDeviceArgumentsRadioVal(type, arg);
            // Selects the radio button with this argument's label when the stored value of its
            // variable equals radioVal.
            if (radio != "") {
                if (radioVal.equals(hostTableInfo.get(deviceName+"."+radioVar.toLowerCase()))) {
                    Enumeration<AbstractButton> buttons = buttonGroups.get(radioVar).getElements();
                    while (buttons.hasMoreElements()) {
                        AbstractButton button = buttons.nextElement();
                        if (radio.equals(button.getText())) {
                            button.setSelected(true);
                        }
                    }
                }
            }
			// get the widgets for this property
            JTextField tf = (JTextField)this.textFields.get(arg);
	    	@SuppressWarnings("unchecked")
			JComboBox<String> existing = (JComboBox<String>)this.textFields.get(arg+"existing");
	    	@SuppressWarnings("unchecked")
			JComboBox<String> paramType = (JComboBox<String>)this.textFields.get(arg+"choice");
            // Arguments without an API variable are skipped, matching handleOKButton, which stores
            // no value for them.
            String var = allArgumentVars.get(arg);
            if ((var == null) || (var == "")) {
            	continue; // no variable for this argument
            }
            String varName = var.toLowerCase();
            if (hostTableInfo.containsKey(deviceName+"."+varName)) {
            	String value = hostTableInfo.get(deviceName+"."+varName);
            	// check for a parameter, if so, set the selected box
				if (value.startsWith("params.getValue(")) {
					// select it as an existing parameter
					value = value.substring(value.indexOf("'")+1, value.lastIndexOf("'"));
					// The text between the first and last single quote is the parameter name, so
					// "params.getValue('cam_ip', 0)" gives "cam_ip". Index 1 is "existing
					// parameter"; setSelectedIndex fires the type listener, which updates
					// visibility and height.
					paramType.setSelectedIndex(1);
                    ComboBoxModel<String> model = existing.getModel();
                    int size = model.getSize();
                    int toSelect = -1;             
                    // If several entries end with "(name)", the last one wins.
                    for (int i = 0; i < size; i++) {
                        Object element = model.getElementAt(i);
                        if (element.toString().endsWith("("+value+")")) {
                            toSelect = i;
                        }
                    }
                    if (toSelect != -1) {
                    	existing.setSelectedIndex(toSelect); //choose the one to be selected
                    }
				} else {
					// Index 2 is "fixed value"; the listener again switches visibility.
					paramType.setSelectedIndex(2); // fixed value
				}
				// The value field receives either the extracted parameter name or the fixed value.
				tf.setText(value);
            }
		}
		
	}
    	

}
