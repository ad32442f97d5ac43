/*
 * Swing form that collects a function's name, whether it returns a value, and a number of
 * arguments, with one tab of fields per argument, then turns the entries into a
 * FunctionDefinition. Listeners drive the form: name edits rerun errorCheck, and spinner changes
 * rebuild the argument tabs through updateArgs, which keeps argPanels in step. Passing an existing
 * definition to the constructor prefills the form through the same spinner path. The OK handlers
 * register a new function with the available-block viewer and set up its tab in the parent editor,
 * while handleUpdateButton builds a definition from the form and passes a renamed function to the
 * parent editor.
 */
package com.tallarix.common.visuallogic.functions;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockSuperClass;
import com.tallarix.common.visuallogic.sidepanels.VariableNameFilter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.tree.TreePath;

/**
 * Panel for creating new functions
 *
 */
public class NewFunctionDialog extends JPanel

{
	private static final long serialVersionUID = 1L;
	private Integer currentNumTabs = 0;
	private JTextField name;
	private JSpinner numargs;
	private JCheckBox returnType;
	private JLabel errorMsg;
	/**
	 * Argument panels keyed by their 1-based tab number, matching the tab titles Arg 1, Arg 2 and
	 * so on.
	 */
	private Map <Integer, FunctionDialogArgumentPanel> argPanels;
	private JTabbedPane arguments = new JTabbedPane();

	/**
	 * Receives each new function, and gets markDirty and remember calls after every create or
	 * update.
	 */
	private AvailableBlockSuperClass availableBlockViewer = null;
	private PanelEditorSyntaxVisualLanguage parentEditor;


	/**
	 * NewFunctionDialog
	 * @param inAVB  availableBlockViewer (tab control)
	 * @param functionDef function definition
	 * @param inParentEditor parent controller
	 */
	public NewFunctionDialog(AvailableBlockSuperClass inAVB, FunctionDefinition functionDef, PanelEditorSyntaxVisualLanguage  inParentEditor)
	{
		// Allows 0 to 1000 arguments in steps of 1; updateArgs, errorCheck and both button
		// handlers all loop over this value.
		SpinnerNumberModel model = new SpinnerNumberModel(0, 0, 1000, 1);
		numargs = new JSpinner(model);
		argPanels = new HashMap <Integer, FunctionDialogArgumentPanel>();
		errorMsg = new JLabel("<HTML>Please enter a name for your function</HTML>");
		availableBlockViewer = inAVB;
		parentEditor = inParentEditor;

		setLayout(new GridBagLayout());
		name = new JTextField();
		JLabel nameLabel = new JLabel("Function Name:");
		JLabel numargsLabel = new JLabel("# of Arguments:");
		JLabel returnLabel = new JLabel("Has Return value:");
		Document textDocOne = name.getDocument();

		// The filter limits what can be typed into the name, and the listener reruns errorCheck
		// after every insert, removal or attribute change.
		DocumentFilter filterOne  = new VariableNameFilter();
		 ((AbstractDocument) textDocOne).setDocumentFilter(filterOne);
		 textDocOne.addDocumentListener(new DocumentListener()
		 {
		    public void insertUpdate(DocumentEvent e)
		    {
		    	errorCheck();
		    }
		    public void removeUpdate(DocumentEvent e)
		    {
		    	insertUpdate(e);
		    }
		    public void changedUpdate(DocumentEvent e)
		    {
		    	insertUpdate(e);
		    }
		 });

		returnType = new JCheckBox();
		// Every spinner change, whether typed or set by populateValues, goes through updateArgs,
		// which creates the panels that later code looks up by number.
		numargs.addChangeListener(new ChangeListener() {public void stateChanged(ChangeEvent e) {updateArgs();}});

		int y = 0;
        add(nameLabel,
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
        add(name,
                new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
		y++;		add(returnLabel,
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
		add(returnType,
                 new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
		y++;		add(numargsLabel,
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
		add(numargs,
                new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
		y++;		add(arguments,
                new GridBagConstraints(1, y, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 4, 0, 4), 0, 0));
		y++;		add(new JPanel(),
                new GridBagConstraints(0, y, 2, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 4, 0, 4), 0, 0));
		y++;		add(errorMsg,
                new GridBagConstraints(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));

		// Hidden until the spinner goes above zero, since zero arguments means no tabs to show.
		arguments.setVisible(false);
		if (functionDef != null)
		{
			populateValues(functionDef);
		}
		this.setPreferredSize(new Dimension(500, 400));
	}

	/**
	 * populateValues
	 * @param functionDef function definition used to populate form when editing a function
	 */
	private void populateValues(FunctionDefinition functionDef)
	{
		Document textDocOne = name.getDocument();
		DocumentFilter filter = ((AbstractDocument) textDocOne).getDocumentFilter();
		((AbstractDocument) textDocOne).setDocumentFilter(null);
		name.setText(functionDef.getName());  // Turn off document filter temporarily to ensure value is put in box
		((AbstractDocument) textDocOne).setDocumentFilter(filter);
		// Any return type other than none, in any letter case, leaves the box checked.
		returnType.setSelected(true);
		if (functionDef.getReturnType().toLowerCase().equals("none"))
			returnType.setSelected(false);
		// Setting the spinner fires updateArgs before this call returns, creating panels 1 to n;
		// the loop below relies on that to find a panel for each argument, in the order getArgs
		// returns them.
		numargs.setValue(functionDef.getArgs().size());
		Integer i = 1;

		repaint();
		for (FunctionArguments fa : functionDef.getArgs())
		{
			FunctionDialogArgumentPanel panel = argPanels.get(i);
			panel.setArgName(fa.getName());
			panel.setArgType(fa.getType());
			panel.setArgDefault(fa.getDefaultVal());
			panel.setArgChoices(fa.getChoices());
			i++;
		}
	}

	public void handleOKButton()
	{
		handleOKButton(null);
	}

	public void handleOKButton(TreePath itemClicked) // public API function from Tree, no device_
	{
		handleOKButton(itemClicked,"none");
	}
	/**
	 * handleOKButton
	 * @param itemClicked tree item entry in available blocks (API tree)
	 * @param deviceName (used to prepend device id to function names)
	 */
	private void handleOKButton(TreePath itemClicked, String deviceName)
	{
		// The public overloads pass none when there is no device, and it becomes an empty prefix.
		if (deviceName.equals("none"))
			deviceName = "";
		// A blank name ends here with nothing changed; the check comes before history is turned
		// off, so nothing needs restoring.
		if (name.getText().trim().length() == 0)
		{
			return;
		}

		// History stays off while the function and its blocks are built, and every exit after this
		// point turns it back on.
		parentEditor.turnOffHistory();
		int numArgs = ((Number)numargs.getValue()).intValue();
		Collection<FunctionArguments> arguments = new ArrayList<FunctionArguments>();
		// A blank argument name aborts the whole creation.
		for (int i = 1; i <= numArgs; i++)
		{
			FunctionDialogArgumentPanel argPanel = argPanels.get(i);

			String argnameStr = argPanel.getArgName();
			if (argnameStr.trim().length() == 0)
			{
				parentEditor.turnOnHistory();
				return;
			}

			String argDefaultStr = argPanel.getArgDefault();
			String argChoicesStr = argPanel.getArgChoices();
			String argTypeStr = argPanel.getArgType();

			FunctionArguments thisArg = new FunctionArguments(argnameStr, argTypeStr, argDefaultStr, argChoicesStr);
			arguments.add(thisArg);
		}

		FunctionDefinition newFunc = new FunctionDefinition();

		newFunc.setName(name.getText());
		newFunc.setContent("");   // placeholder

		// TreePath text has the form [root, Node (id), ...]; for [root, Lights (hall)] the split
		// gives [root and Lights (hall)], and the text between the first ( and the last ) yields
		// hall. Any other text stays as the device name.
		String parts[] = deviceName.split(",");
		if (parts[0].equals("[root"))  // For API tree fold
			deviceName = parts[1].substring(parts[1].indexOf("(")+1, parts[1].lastIndexOf(")"));  // isolate the device name
		newFunc.setDeviceAPI(deviceName);

		if (deviceName != "")
		{
			deviceName = deviceName + "_";   // Add device area bit if it is not root
		}

		// blockName keeps the bare name for the viewer entry, while the definition gets the device
		// prefix, so toggle becomes hall_toggle for the editor calls below.
		String blockName = newFunc.getName();
		newFunc.setName(deviceName + newFunc.getName());

		if (returnType.isSelected())
		{
			newFunc.setReturnType("String");
		}
		else
		{
			newFunc.setReturnType("none");
		}

		newFunc.setArgs(arguments);

		availableBlockViewer.addFunction(newFunc, itemClicked, blockName);

		parentEditor.selectTab(newFunc.getName());
		parentEditor.addVariablesForFunction(newFunc.getName());
		parentEditor.addVariableBlocksForFunction(newFunc.getName());

		if (returnType.isSelected())
		{
			// The return block goes at y 500 unless there are more than five arguments; seven
			// arguments give 7 * 80 + 80 = 640.
			int yPlacement = 500;
			if (numArgs > 5)
			{
				yPlacement = (numArgs * 80) + 80;
			}
			parentEditor.addNewBlock("return", 400, yPlacement);
			parentEditor.resizeCanvas();
		}
		// remember is called only after history is back on.
		availableBlockViewer.markDirty();
		parentEditor.turnOnHistory();
		availableBlockViewer.remember();
}

	/**
	 * updateArgs
	 * when number of arguments changes...
	 */
	public void updateArgs()
	{
		// The value is compared with currentNumTabs, the number of tabs built so far, to add or
		// drop tabs at the end.
		int num = ((Number)numargs.getValue()).intValue();
		if (num > 0)
		{
			arguments.setVisible(true);
			if (num > currentNumTabs)
			{
				// Going from 2 to 4 builds Arg 3 and Arg 4 and stores them under keys 3 and 4,
				// replacing any older panels there.
				for (int i = currentNumTabs + 1; i <= num; i++)
				{
					FunctionDialogArgumentPanel panel = new FunctionDialogArgumentPanel("Arg " + i, this);
					arguments.addTab("Arg " + i, null, panel, "");
					argPanels.put(i, panel);
				}
			}
			else  // Remove surplus tabs
			{
				// Removing at index num again and again works because each removal shifts the
				// later tabs down; going from 5 to 2 removes index 2 three times. The dropped
				// panels stay in argPanels, but callers only read keys 1 to the spinner value.
				for (int i = num; i < currentNumTabs; i++)
				{
					arguments.removeTabAt(num);
				}
			}
			currentNumTabs = num;
		}
		else
		{
			// At zero the tabs are only hidden and currentNumTabs keeps its old count, so the next
			// nonzero value is compared with that count.
			arguments.setVisible(false);
		}
	}

	/**
	 * errorCheck
	 * check for input errors and update error message
	 */
	public void errorCheck()
	{
		StringBuffer errorBuffer = new StringBuffer();
		errorBuffer.append("<HTML>");
		// Cleared first so that a form with no errors ends with an empty label.
		errorMsg.setText("");

		if (name.getText().trim().length() == 0)
		{
			errorBuffer.append("Please enter a name for your function<BR>");
		}

		int numArgs = ((Number)numargs.getValue()).intValue();
		for (int i = 1; i <= numArgs; i++)
		{
			FunctionDialogArgumentPanel argPanel = argPanels.get(i);

			String argnameStr = argPanel.getArgName();
			if (argnameStr.trim().length() == 0)
			{
				errorBuffer.append("Please enter a name for argument " + i + "<BR>");
			}
		}

		// The prefix is 6 characters and every message is longer than 4, so any message pushes the
		// length past 10.
		if (errorBuffer.length() > 10)   // some error text follows the <HTML> prefix
		{
			errorBuffer.append("</HTML>");
			errorMsg.setText(errorBuffer.toString());
		}
	}

	/**
	 * handleUpdateButton
	 * @param previousFunctionDef
	 */
	public void handleUpdateButton(FunctionDefinition previousFunctionDef)
	{
		// Builds the definition as the OK path does, but with no device prefix and no history
		// switching; a blank argument name returns before anything changes.
		int numArgs = ((Number)numargs.getValue()).intValue();
		Collection<FunctionArguments> arguments = new ArrayList<FunctionArguments>();
		for (int i = 1; i <= numArgs; i++)
		{
			FunctionDialogArgumentPanel argPanel = argPanels.get(i);

			String argnameStr = argPanel.getArgName();
			if (argnameStr.trim().length() == 0)
			{
				return;
			}

			String argDefaultStr = argPanel.getArgDefault();
			String argChoicesStr = argPanel.getArgChoices();
			String argTypeStr = argPanel.getArgType();

			FunctionArguments thisArg = new FunctionArguments(argnameStr, argTypeStr, argDefaultStr, argChoicesStr);
			arguments.add(thisArg);
		}

		FunctionDefinition newFunc = new FunctionDefinition();

		newFunc.setName(name.getText());
		newFunc.setContent("");  // placeholder
		if (returnType.isSelected())
		{
			newFunc.setReturnType("String");
		}
		else
		{
			newFunc.setReturnType("none");
		}

		newFunc.setArgs(arguments);

		handleNameChange(previousFunctionDef, newFunc);
		handleReturnChange(previousFunctionDef, newFunc);
		handleArgumentChange(previousFunctionDef, newFunc);
		availableBlockViewer.markDirty();
		availableBlockViewer.remember();
	}

	/**
	 * handleNameChange - replaces the function in the parent editor when its name has changed
	 * @param previousFunctionDef
	 * @param newFunc
	 */
	private void handleNameChange(FunctionDefinition previousFunctionDef, FunctionDefinition newFunc)
	{
		 // The comparison is exact and case-sensitive; a matching name means nothing is replaced.
		 if (previousFunctionDef.getName().equals(newFunc.getName()))
				return;

		 parentEditor.replaceFunction(previousFunctionDef, newFunc);
	}

	/**
	 * handleArgumentChange
	 * @param previousFunctionDef
	 * @param newFunc
	 */
	private void handleArgumentChange(FunctionDefinition previousFunctionDef, FunctionDefinition newFunc)
	{
	}

	/**
	 * @param previousFunctionDef
	 * @param newFunc
	 */
	private void handleReturnChange(FunctionDefinition previousFunctionDef, FunctionDefinition newFunc)
	{
	}

	public void handleAPIFunctionBlockOKButton(TreePath itemClicked)
	{
		// The path's text form serves as the device name, so the private handler can take the
		// device id from between its parentheses.
		handleOKButton(itemClicked,itemClicked.toString());  // Add Device name
	}
}	// end class NewFunctionDialog
