/*
 * Builds the editing form for a single function argument: a name field, a type combo box, a
 * default-value editor and a choices table, laid out in a GridBagLayout. The combo box listener
 * decides which of three default editors is shown and whether the choices table appears. Every
 * name edit calls the parent dialog's errorCheck. Setters load an existing argument, and getters
 * turn the form back into strings, with dropdown choices as one comma-separated string.
 */
package com.tallarix.common.visuallogic.functions;

import com.tallarix.common.visuallogic.sidepanels.VariableNameFilter;
import com.tallarix.swingbean.table.SimpleStringTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Panel for one argument when creating a new function.  Has a name field, drop-down type selection box, default value field,
 * and a choices table for dropdown arguments.
 */
public class FunctionDialogArgumentPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField name;
	/**
	 * defaultVal, defaultCheck and defaultSpin share grid cell (1, 2); only the one matching the
	 * selected type is made visible.
	 */
	private JTextField defaultVal;
	private JCheckBox defaultCheck;
	private JSpinner defaultSpin;
	private SimpleStringTable dropdownChoices;
	private JComboBox<String> argType;

	public FunctionDialogArgumentPanel(String tabName, final NewFunctionDialog parent) {
		setLayout(new GridBagLayout());
		JLabel nameLabel = new JLabel(tabName + " Name:");
		name = new JTextField();
		// The starting name is the tab name with its spaces removed, e.g. "Argument 1" becomes
		// "Argument1".
		name.setText(tabName.replaceAll(" ", ""));
		Document textDocOne = name.getDocument();
		DocumentFilter filterOne = new VariableNameFilter();
		((AbstractDocument)textDocOne).setDocumentFilter(filterOne);
		// Every insert, removal or attribute change in the name calls errorCheck on the parent
		// dialog, so it revalidates on each keystroke.
		textDocOne.addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				parent.errorCheck();
			}			
			@Override
			public void removeUpdate(DocumentEvent e) {
				parent.errorCheck();				
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				parent.errorCheck();
			}});
		JLabel typeLabel = new JLabel("Type:");
		String[] choices = {"Entry","Spinner","CheckBox","Dropdown"};
		argType = new JComboBox<String>(choices);		
		JLabel defaultLabel = new JLabel("Default:");
		defaultVal = new JTextField();
		defaultCheck = new JCheckBox();
		defaultSpin = new JSpinner();
		JLabel choicesLabel = new JLabel("Choices:");
		
		dropdownChoices = new SimpleStringTable();
		// The choices table starts with five empty rows.
		String [] strings = new String[5];
		dropdownChoices.setValues("Choices", strings);
		final JScrollPane scrollbar = new JScrollPane(dropdownChoices.getTable());
		final JPanel spacer = new JPanel();
		
		add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
		add(name, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
		add(typeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
		add(argType,new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));		
		add(defaultLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));		
		add(defaultVal, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
		add(defaultCheck, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
		add(defaultSpin, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
		add(choicesLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
		add(scrollbar, new GridBagConstraints(1, 3, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 4, 0, 4), 0, 0));
		// The spacer in row 5 takes the leftover height when the choices table is hidden, keeping
		// the other rows at the top.
		add(spacer, new GridBagConstraints(1, 5, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 4, 0, 4), 0, 0));
		
		argType.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				if(argType.getSelectedItem().equals("Dropdown")){
					scrollbar.setVisible(true);
					choicesLabel.setVisible(true);					
					spacer.setVisible(false);
				} else {
					scrollbar.setVisible(false);
					choicesLabel.setVisible(false);				
					spacer.setVisible(true);
				}
				
				// The text field is the default editor unless the type is CheckBox or Spinner, so
				// Entry and Dropdown both use it.
				defaultVal.setVisible(true);
				defaultCheck.setVisible(false);
				defaultSpin.setVisible(false);
				if(argType.getSelectedItem().equals("CheckBox")){
					defaultCheck.setVisible(true);					
					defaultVal.setVisible(false);
					defaultSpin.setVisible(false);
				} 
				if(argType.getSelectedItem().equals("Spinner")){
					defaultCheck.setVisible(false);					
					defaultVal.setVisible(false);
					defaultSpin.setVisible(true);
				}
			}
			
		});
		// The starting visibility matches the first choice, Entry, because the listener has not
		// fired yet.
		choicesLabel.setVisible(false);
		scrollbar.setVisible(false);
		defaultCheck.setVisible(false);
		defaultSpin.setVisible(false);
	}
	
	public void setArgName(String inname){
		name.setText(inname);
	}
	
	public void setArgType(String inType){
		// Selecting the item fires the combo box listener, so the visible editors switch to the
		// new type.
		argType.setSelectedItem(inType);
	}
	
	/**
	 * Call this after setArgType, since the value is routed by the current type. A Spinner default
	 * must parse as an int, or Integer.parseInt throws. The text field always receives the raw
	 * string as well.
	 */
	public void setArgDefault(String indefault){
		if(argType.getSelectedItem().equals("CheckBox")){
			defaultCheck.setSelected(Boolean.parseBoolean(indefault));
		}
		if(argType.getSelectedItem().equals("Spinner")){
			defaultSpin.setValue(Integer.parseInt(indefault));
		}
		defaultVal.setText(indefault);
	}
	
	/**
	 * Each comma-separated piece becomes one table row, e.g. "red,green" gives two rows. An empty
	 * string gives a single empty row, and commas always separate choices.
	 */
	public void setArgChoices(String choices){
		int size = choices.split(",").length;
		String [] names = {"Choices"};
		String [][] values = new String [size][];
		int i = 0;		
		for(String choice : choices.split(",")){			
			String[] theseVals = {choice};
			values[i] = theseVals;			
			i++;
		}
		dropdownChoices.setValues(names, values);		
	}
	
	public String getArgName(){
		return name.getText();
	}
	
	public String getArgDefault(){
		// CheckBox gives "true" or "false", Spinner gives the spinner value as text (e.g. 5 gives
		// "5"), and every other type gives the text field contents.
		if(argType.getSelectedItem().equals("CheckBox")){
			if(defaultCheck.isSelected()){
				return "true";
			} else {
				return "false";
			}
		}
		
		if(argType.getSelectedItem().equals("Spinner")){
			return String.valueOf(defaultSpin.getValue());
		}
		
		return defaultVal.getText();
	}
	
	public String getArgChoices(){
		ArrayList<String> returnVal= new ArrayList<String>();
		// Null and empty cells are skipped, so rows red, empty, blue give "red,blue", the same
		// format setArgChoices reads.
		for(String[] choices : dropdownChoices.getValues()){
			if(choices[0] != null && !choices[0].isEmpty()){
				returnVal.add(choices[0]); 
			}
		}		
		if(returnVal.size() > 0){
			return String.join(",", returnVal);
		} else {
			return "";
		}
		
	}
	
	public String getArgType(){
		return (String)argType.getSelectedItem();		
	}

}
