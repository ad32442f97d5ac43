/*
 * Builds the form for creating a device type, with a filtered name field, optional test-device
 * name, IP and port fields, and an HTML error label at the bottom. Each edit of the name field
 * reruns errorCheck, which shows a message only while the trimmed name is empty. When
 * handleOKButton runs, it has DeviceCreator write a definition file and loads that file into the
 * shared BlockReader registry. It can also add a test host through ParentXML, then adds an "Add
 * <type>" menu entry and has the panel editor reload, remember and mark itself dirty.
 */
package com.tallarix.common.visuallogic.sidepanels.newDeviceType;

import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockSuperClass;
import com.tallarix.common.visuallogic.sidepanels.VariableNameFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class NewDeviceTypeDialog extends JPanel
{
	
	/**
	 * Set in the constructor to the same editor as panelEditor.
	 */
	private PanelEditorSyntaxVisualLanguage parentEditor = null;
	private JTabbedPane arguments;


	private static final long serialVersionUID = 1L;

	private final JTextField name;
	private final JTextField testip;
	private final JTextField testport;
	private final JTextField testDeviceName;


	/**
	 * Starts with a prompt; errorCheck later clears it and writes HTML errors into it.
	 */
	private JLabel errorMsg;
	private AvailableBlockSuperClass availableBlockViewer = null;
	
	/**
	 * handleOKButton reads these three constructor arguments.
	 */
	ParentXML parentXML;
	PanelEditorSyntaxVisualLanguage panelEditor;
	AvailableBlockSuperClass abv;
	
	public NewDeviceTypeDialog(String message, AvailableBlockSuperClass inABV, PanelEditorSyntaxVisualLanguage inPanelEditor, ParentXML inParentXML)
	{
		abv = inABV;
		panelEditor = inPanelEditor;
		parentXML = inParentXML;
		
		arguments = new JTabbedPane();

		errorMsg = new JLabel("<HTML>Please enter a name for your device type"+"</HTML>");
		parentEditor = inPanelEditor;


		this.setLayout(new GridBagLayout());

        name = new JTextField();

    	testip = new JTextField();
    	testport = new JTextField();
    	testDeviceName = new JTextField();
    	
    	JLabel nameLabel = new JLabel("Device Type Name:");
    	JLabel testDeviceLabel = new JLabel("Test Device Name:");
    	JLabel testDeviceIPLabel = new JLabel("Test Device IP:");
    	JLabel testDevicePortLabel = new JLabel("Test Device Port:");
    	JLabel testDeviceHelpLabel = new JLabel("<html><br>When you create this device type, a test device of that type will be added to this panel for you automatically.   If you do not want that, leave the following items blank.</html>");


        Document textDocOne = name.getDocument();
        // The filter goes on the name field's document, so characters it rejects never reach the
        // field; setDocumentFilter exists on AbstractDocument, not on the Document interface,
        // hence the cast.
        DocumentFilter filterOne = new VariableNameFilter();
        ((AbstractDocument) textDocOne).setDocumentFilter(filterOne);

        // Inserts, removals and attribute changes all route to errorCheck, so the error label
        // follows the current text.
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
        
		// Grid row counter: 0 name, 1 help text, 2 test name, 3 IP, 4 port, 5 filler, 6 error
		// label.
		int y = 0;
        add(nameLabel, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
        add(name,	   new GridBagConstraints(1, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
                   
        y++;                    
        // Spans both columns so the long help text is not squeezed into the label column.
        add(testDeviceHelpLabel,      new GridBagConstraints(0, y, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
        y++;    
        add(testDeviceLabel,      new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
        // A weightx of 1 lets the input column take any extra width.
        add(testDeviceName,    	  new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
        y++;    
        add(testDeviceIPLabel,      new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
        add(testip,    			  new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));
        y++;    
        add(testDevicePortLabel,      new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 4), 0, 0));
        add(testport,    		  new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 4, 0, 4), 0, 0));

        y++;

		// This empty panel is the only vertically weighted cell, so it absorbs spare height,
		// keeping the fields at the top and the error label at the bottom.
		add(new JPanel(), new GridBagConstraints(0, y, 2, 1, 1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,	new Insets(5, 4, 0, 4), 0, 0));
		
		y++;
		
		add(errorMsg, new GridBagConstraints(0, y, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,	new Insets(5, 4, 0, 4), 0, 0));

		this.arguments.setVisible(false);

		this.setPreferredSize(new Dimension(500, 300));

	}
	
	
	public void handleOKButton()
	{
		String deviceType = name.getText().trim();
		String ip = testip.getText().trim();
		String port = testport.getText().trim();
		
		// With a blank name nothing is created or changed; errorCheck is what shows the message.
		if(deviceType.length() == 0)
		{
			return;
		}

		DeviceCreator dc = new DeviceCreator();
		// createDevice may return null; only a returned file is loaded into the registry and gets
		// API includes.
		File deviceFile = dc.createDevice(deviceType, ip, port);
		if(deviceFile != null)
		{
			BlockReader.getSharedRegistry().readDeviceDefinition(deviceFile);
			panelEditor.addDeviceAPIIncludes(deviceType);
		}
		
		String testdName = testDeviceName.getText().trim();
		// A test device is added only when its name is non-blank; a blank IP or port is still
		// stored.
		if(testdName.length() > 0)
		{
			HashMap<String, String> deviceArguments = new HashMap<String, String>();
			
		   	// Host and port are wrapped in double quotes as string literals, e.g. port 8080
		   	// becomes "8080" with quotes, and a blank port becomes an empty quoted string.
		   	deviceArguments.put("host", "\"" + ip + "\"");
		   	deviceArguments.put("scripthost", "false");
		   	deviceArguments.put("port", "\"" + port + "\"");
		   	deviceArguments.put("scriptport", "false");
		   	deviceArguments.put("devicetype", deviceType);
		   	// Stored as the signed decimal form of the ARGB int, which is negative because the
		   	// alpha byte is full.
		   	deviceArguments.put("color", Integer.toString(Color.BLUE.getRGB()));
		   	
			parentXML.addHostToHostsTable(testdName, deviceArguments);
			panelEditor.addDeviceAPIIncludes(deviceType);
		}

		// The menu entry is added whether or not a definition file came back.
		abv.addItemToMenu("Add " + deviceType);

		// Reload first so remember and markDirty act on the updated device list.
		panelEditor.reloadDevicesAndParameters();
		panelEditor.remember();
		panelEditor.markDirty();
}

public void errorCheck()
	{
		// The buffer starts as "<HTML>", six characters.
		StringBuffer errorBuffer = new StringBuffer();
		errorBuffer.append("<HTML>");

		// Clearing first leaves the label blank when no error applies.
		errorMsg.setText("");

		
		if(this.name.getText().trim().length() == 0)
		{
			errorBuffer.append("Please enter a name for your function<BR>");
		}

		// Six characters means no message was appended, so a length over 10 is true only once an
		// error line was added.
		if(errorBuffer.length() > 10)
		{
			errorBuffer.append("</HTML>");
			errorMsg.setText(errorBuffer.toString());
		}
	}
	

}
