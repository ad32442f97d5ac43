package com.tallarix.common.visuallogic.changeDetector;

import com.tallarix.common.visuallogic.ParentXML;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Compares the newest modification time of the XML block definition files with the tag stored by
 * the parent.
 */
public class ChangeDetector {
	private ParentXML parentXML = null;
		
	/**
	 * Constructor
	 */
	public ChangeDetector(ParentXML inParentXML) {
		parentXML = inParentXML;
	}

	/**
	 * Checks whether or not any of the block definition XML files
	 * have been modified compared with the tag stored in the panel.
	 */
	public void DetectChanges() {
		String currentTag = getLastModifiedDefinitionFile();
		String panelTag = parentXML.getLibraryLastModifiedTag();			
		// A stored tag of "ignore" turns the check off for this panel.
		if ("ignore".equals(panelTag)){
			return;
		}
		if (!currentTag.equals(panelTag)){
			// A throwaway frame serves as the dialog's parent and is disposed once the modal
			// dialog returns.
			final JFrame frame = new JFrame();
			String[] options = new String[3];
			options[0]=new String("Yes");
			options[1]=new String("No");
			options[2]=new String("Don't Ask Again for this Panel");
			String message = "The block definition files have been changed since you created this panel.   " +
					"\n" + "Do you want to update all the tasks that use Visual Logic to use the updated block definitions?";
			JOptionPane.showOptionDialog(
					frame.getContentPane(),
					message,
					"Update tasks?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					options,
					null);
			frame.dispose();
		}
	}

	/**
	 * Returns the lastModified tag for the most recently changed
	 * VisualLanguage block definition file.
	 * @return the latest modification time as a string
	 */
	private String getLastModifiedDefinitionFile() {
		File homeDir = null;
		try {
			// Only spaces are escaped so the property value parses as a URI.
			homeDir = new File(new URI(System.getProperty("eclipse.home.location").replace(" ", "%20")));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Stays 0, so the result is "0", when the home location or its VisualLanguage directory
		// does not exist.
		long latest=0;
		if (homeDir != null && homeDir.exists()){
			File blockDir = new File(homeDir,"VisualLanguage");
			if (blockDir.exists() && blockDir.isDirectory()){
				latest = findLastModified(blockDir);
			}
		}
		return String.valueOf(latest);
	}
	
	/**
	 * Recursive function that finds the last modified file in a directory
	 *
	 * @param blockDir directory or file to inspect
	 * @return the latest modification time of the xml files found
	 */
	private long findLastModified(File blockDir){
		String extension = null;
		// An empty directory yields -1; non-XML files count as 0.
		long last = -1;
		if (blockDir.isDirectory()){
			File[] files = blockDir.listFiles();
			for (File subFile : files ){
				long thisOne = findLastModified(subFile);
				if (thisOne > last){
					last = thisOne;
				}
			}
		} else if (blockDir.isFile()) {
			// Extension is the text after the last dot, and the comparison is case-sensitive. A
			// name with no dot yields the whole name, and "A.XML" is ignored.
			extension = blockDir.getName().substring(blockDir.getName().lastIndexOf(".") + 1, blockDir.getName().length());
			if (!extension.equals("xml")) {
				return 0;
			} else {
				return blockDir.lastModified();
			}
		} else {
			return 0; //No modified tag returned by the file	
		}
		return last;
	}

	public void addLastModifiedTagToLookup() {
	}

}
