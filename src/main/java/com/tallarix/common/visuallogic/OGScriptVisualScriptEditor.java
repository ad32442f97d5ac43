package com.tallarix.common.visuallogic;

import com.tallarix.common.graphnav.ui.DefaultOGScriptEditor;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.common.visuallogic.sidepanels.CurrentColor;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.DeviceCreator;
import com.tallarix.common.visuallogic.translator.AeSimpleMD5;
import com.tallarix.common.visuallogic.translator.FunctionsHandler;
import com.tallarix.common.visuallogic.translator.Prettifier;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Extends DefaultOGScriptEditor, providing an OGScript dockable editor that provides a visual representation
 * of the script.
 */
public class OGScriptVisualScriptEditor extends DefaultOGScriptEditor {
	private static final long serialVersionUID = 1L;
	private PanelEditorSyntaxVisualLanguage visualEntry;
	public final static String[] ICON_SIZE_CHOICES = new String[] { "small", "medium", "large", "none" };
	private final JComboBox<String> sizeDropdown;
	private JLabel sizeLabel;
	private JCheckBox subscribeCheckbox;
	private JToggleButton visualButton;
	private JToggleButton ogScriptButton;
	private JButton undoButton;
	private JButton redoButton;
	private RTextScrollPane ogScriptPane;
	private JButton panelButton;
	private JButton autoArrange;
	private JButton clear;
	private JLabel vlIssues;
	private boolean visualDisabled; // if the script has been manually edited the visual editor is disabled
	
	// Images
	public static ImageIcon CLEAR_IMG_ICON = UIUtils.getClearIcon();
	public static ImageIcon REDO_IMG_ICON = UIUtils.getRedoIcon();
	public static ImageIcon UNDO_IMG_ICON = UIUtils.getUndoIcon();
	public static ImageIcon HIDE_PANEL_IMG_ICON;
	public static ImageIcon SHOW_PANEL_IMG_ICON;
	public static ImageIcon AUTO_ARRANGE_IMG_ICON = UIUtils.getAutoArrangeIcon();
	
	private static int defaultIconSize;
	
	private JPanel cardPane; // The card layout for the 2 editors
	
	/**
	 * insertUpdate consumes this flag and sets it back to true after one insertion. setText on a
	 * non-empty document fires one removal (ignored) and one insertion. Setting empty text fires
	 * no insertion, so the flag stays false and the next user insertion goes unflagged.
	 */
	private boolean notifyNextChange = true; // Should a notice be displayed if extra text has been added
	private HashMap<String, ArrayList<String>> paramsAddedByVisualLogic;
	
	private static final String HIDE_PANELS_STRING = "Hide Panels";
	private static final String SHOW_PANELS_STRING = "Show Panels";
	
	static {
		SHOW_PANEL_IMG_ICON = UIUtils.getShowImageIcon();
		HIDE_PANEL_IMG_ICON = UIUtils.getHideImageIcon();
	}
	
	/**
	 * Constructor.
	 */
	public OGScriptVisualScriptEditor( OGScriptTextAreaContainer owner ) {
		super( owner );
		container = owner;
		visualDisabled = false;
		
		sizeDropdown = new JComboBox<String>(ICON_SIZE_CHOICES);
		// This runs before the listeners are attached, so selecting the size does not call into
		// visualEntry, which does not exist yet.
		sizeDropdown.setSelectedIndex(defaultIconSize); // Initialize to the remembered size.
		
		subscribeCheckbox = new JCheckBox("Auto-Subscribe");
		subscribeCheckbox.setToolTipText("Auto-subscribe to parameters");
		subscribeCheckbox.setSelected(true);
		
		// Construct the UI.
		this.setLayout( new BorderLayout() );
		JPanel menubarPanel = new JPanel( new GridBagLayout() );{
		
			visualButton = new JToggleButton("Visual");
			visualButton.setSelected(false);
			
			ogScriptButton = new JToggleButton("ogScript");
			ogScriptButton.setSelected(true);
			
			panelButton = new JButton( HIDE_PANEL_IMG_ICON );
			panelButton.setToolTipText(HIDE_PANELS_STRING);
			
			autoArrange = new JButton( AUTO_ARRANGE_IMG_ICON );
			autoArrange.setToolTipText("Auto Arrange");
			
			undoButton = new JButton( UNDO_IMG_ICON );
			undoButton.setToolTipText("Undo");
			
			redoButton = new JButton( REDO_IMG_ICON );
			redoButton.setToolTipText("Redo");
			
			showTemplates = new JCheckBox( "Script Palette" );
			showTemplates.setSelected( !"false".equals(System.getProperty("showScriptPalette")) );
			
			clear = new JButton(CLEAR_IMG_ICON);
			clear.setToolTipText("Clear search text field");
			clear.setBorder(BorderFactory.createEmptyBorder());
			clear.setOpaque(false);
			clear.setContentAreaFilled(false);
			clear.setBorderPainted(false);
			
			// The menu listeners
			addActionsToButtons();
			
			// Create the card editing choices
			createTextEntry();
			
			// The text entry listeners are installed first. The visual entry must exist before
			// setOwner and setIconSize below.
			createVisualEntry(owner);
			
			// Keep the image renderers insync
			visualEntry.setOwner(getOwner());
			
			// Default icon size
			visualEntry.setIconSize( (String)sizeDropdown.getSelectedItem() );
			
			cardPane = new JPanel(new CardLayout());
						
			ogScriptPane = new RTextScrollPane(textEntry);
			UIUtils.formatInsetJPanel(ogScriptPane);
			ogScriptPane.setFoldIndicatorEnabled(true);

			
			// The card order matters: setScript removes index 1 to replace the visual card.
			cardPane.add("ogScript", ogScriptPane);
			cardPane.add("Visual", visualEntry);
			
			ogScriptPane.setVisible(false);
			visualEntry.setVisible(true);
			
			visualButton.setSelected(true);
			ogScriptButton.setSelected(false);
			showTemplates.setVisible(false);
			
			// Add the card layout to the container
			add(cardPane, BorderLayout.CENTER);
			
			// Format the control buttons
			ControlFormatter fmt = ControlFormatter.getDefault();
			
			fmt.formatControl("<style:toggleButton>", visualButton);
			visualButton.putClientProperty("look", "flat");
			visualButton.setPreferredSize(new Dimension(75, 40));
			visualButton.setMinimumSize(new Dimension(75, 40));
			
			fmt.formatControl("<style:toggleButton>", ogScriptButton);
			ogScriptButton.putClientProperty("look", "flat");
			ogScriptButton.setPreferredSize(visualButton.getPreferredSize());
			ogScriptButton.setMinimumSize(visualButton.getMinimumSize());
			
			fmt.formatControl("<style:toggleButton>", panelButton);
			fmt.formatControl("<style:toggleButton>", autoArrange);
			fmt.formatControl("<style:toggleButton>", undoButton);
			fmt.formatControl("<style:toggleButton>", redoButton);
			fmt.formatControl("<style:toggleButton>", findNext);
			fmt.formatControl("<style:toggleButton>", runScript);
			fmt.formatControl("<style:toggleButton>", debugScript);
			panelButton.putClientProperty("look", "flat");
			autoArrange.putClientProperty("look", "flat");
			undoButton.putClientProperty("look", "flat");
			redoButton.putClientProperty("look", "flat");
			findNext.putClientProperty("look", "flat");
			runScript.putClientProperty("look", "flat");
			debugScript.putClientProperty("look", "flat");
			
			// Format the menu bar
			fmt.formatControl("<bdr:line;bdr#000000;bg#dark>", menubarPanel);
							
			sizeLabel = new JLabel("Icon Size:");
			
			vlIssues =  new JLabel("Issues:");
			
			menubarPanel.add( visualButton,		    new GridBagConstraints( 0, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 0),  0, 0) );
			menubarPanel.add( ogScriptButton,	    new GridBagConstraints( 1, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 10),  0, 0) );
			menubarPanel.add( undoButton,	    	new GridBagConstraints( 2, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 0),  0, 0) );
			menubarPanel.add( redoButton,	    	new GridBagConstraints( 3, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 10),  0, 0) );
			menubarPanel.add( panelButton,	    	new GridBagConstraints( 4, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 10),  0, 0) );
			menubarPanel.add( autoArrange,	    	new GridBagConstraints( 5, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 10),  0, 0) );
			menubarPanel.add( sizeLabel,	    	new GridBagConstraints( 6, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0, 0, 0, 2),  0, 0) );
			menubarPanel.add( sizeDropdown,	    	new GridBagConstraints( 7, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0, 0, 0, 10),  0, 0) );
			menubarPanel.add(subscribeCheckbox,	new GridBagConstraints( 9, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0, 0, 0, 10),  0, 0) );
			menubarPanel.add(showTemplates,		new GridBagConstraints(10, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.NONE,	new Insets(0, 0, 0, 0),  0, 0) );

			menubarPanel.add( new JLabel("Search: "),	      new GridBagConstraints(11, 0, 1, 1, 0, 0,   GridBagConstraints.EAST,	GridBagConstraints.NONE,		new Insets(0, 20, 0, 0),  0, 0) );
			menubarPanel.add( searchCriteria, 	      new GridBagConstraints(12, 0, 1, 1, 1, 0,   GridBagConstraints.EAST,	GridBagConstraints.HORIZONTAL,	new Insets(0, 0, 0, 0),  0, 0) );
			menubarPanel.add( clear,	      new GridBagConstraints(13, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.BOTH,	new Insets(0, 2, 0, 10),  0, 0) );
			menubarPanel.add( findNext,	      new GridBagConstraints(14, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 0, 0, 0),  0, 0) );
			
			menubarPanel.add( debugScript,	      new GridBagConstraints(15, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 10, 0, 0),  0, 0) );
			menubarPanel.add( runScript,	      new GridBagConstraints(16, 0, 1, 1, 0, 0,   GridBagConstraints.WEST,	GridBagConstraints.VERTICAL,		new Insets(0, 2, 0, 0),  0, 0) );
			menubarPanel.add( vlIssues,	      	  new GridBagConstraints(0, 1, 14, 1, 0, 0,   GridBagConstraints.EAST,	GridBagConstraints.BOTH,		new Insets(0, 10, 0, 0),  0, 0) );

			vlIssues.setVisible(false);
		}
		
		this.add( menubarPanel, BorderLayout.NORTH );
	}
	
	
	@Override
	protected void doSearch(String text) {
		super.doSearch( text );
		if( visualEntry.isVisible() ) {
			// Update search for the visual editor if it is visible
			visualEntry.search( text );
		}
	}
	
	/**
	 * Creates the visual editor object.  Can be called more than once, so be careful if modifying.
	 * @param owner
	 */
	private void createVisualEntry( OGScriptTextAreaContainer owner ) {
		if(visualEntry != null)
			visualEntry.close();
		
		visualEntry = new PanelEditorSyntaxVisualLanguage(textEntry, owner, this) {
			private static final long serialVersionUID = 1L;

			@Override
			public IStyledElementContext getCurrentContext() {
				return OGScriptVisualScriptEditor.this.getCurrentContext();
			}
		};
	}

	/**
	 * Creates the raw text editor object.  Can be called more than once, so be careful if modifying.
	 */
	private void createTextEntry() {
		Document doc = textEntry.getDocument();
		doc.addDocumentListener( new DocumentListener() {

			@Override
			public void changedUpdate( DocumentEvent event ) {}

			@Override
			public void insertUpdate( DocumentEvent event ) {
				
				// If the text is still mid-edit, and they were orignally using the visual editor mark it
				if( notifyNextChange ) {
					// Any insertion not preceded by notifyNextChange = false counts as a manual
					// edit, including pastes and drops that bypass the key listener.
					visualDisabled = true;
					container.markDirty();
				}
				
				notifyNextChange = true;
			}

			@Override
			public void removeUpdate( DocumentEvent event ) {}
			
		});
		
		textEntry.addKeyListener( new KeyAdapter() {
			
			boolean copyDetected = false;
			
			@Override
			public void keyPressed( KeyEvent e ) {
				// The flag is recomputed on every key press, so it only covers the keyTyped that
				// follows a Ctrl+C.
				copyDetected = false;
				if( e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C ) {
					copyDetected = true;
				}
			}
			
            @Override
            public void keyTyped( KeyEvent e ) {
            	// The caret is read before the dialog, which moves it. It is restored only when
            	// the user accepts.
            	int position = textEntry.getCaretPosition();
            	
            	// Ctrl+C is consumed here so copying never raises the confirmation dialog below.
            	if( copyDetected ) {
            	    e.consume();
            	    return;
            	}
            	
            	if(!visualDisabled) {
            		// An empty script is switched to manual editing without a prompt, since there
            		// is nothing visual to lose.
            		if(textEntry.getText().length() == 0) {
            			visualDisabled = true;
            			container.markDirty();
            		}
            		else {
            			
            			// Verify that they want to edit the script manually, disabling the Visual editor
            			int selectedOption = JOptionPane.showConfirmDialog(visualEntry,
            					"Editing the script manually will disable the Visual Editor  Do you wish to continue?",
            					"Choose",
            					JOptionPane.YES_NO_OPTION);
            			
            			if(selectedOption == JOptionPane.YES_OPTION) {
            				visualDisabled = true;
                			container.markDirty();
                			
                			// Fix their cursor - it will have been moved after the dialog popup
                			textEntry.setCaretPosition(position);
            			}
            			else
            				e.consume();
            		}
            	}
            	else {
            		// They already know that the Visual is disabled, so should still mark as dirty.
            		container.markDirty();
            	}
            }
        });
	}
	
	/**
	 * Determines if the current context contains any Products that support subscriptions.
	 * @return boolean true if one of the Products supports subscriptions.
	 */
	protected boolean checkAutoSubscribeState() {
		IStyledElementContext context = getOwner().getAcceptor().getContext();
		if ((context == null) || (context.isClosed()))
			return false;
		
		// Only "opengear" roots that are DevicePageContext instances are consulted. Other root
		// types never enable auto-subscribe.
		IProductRootContext[] roots = context.getProductRoots("opengear");
		if (roots == null)
			return false;
		
		for (IProductRootContext root : roots)
			if (root instanceof DevicePageContext)
				if (((DevicePageContext)root).isSupportsSubscription())
					return true;		// Break out as soon as we find one
		
		return false;
	}

	/**
	 * Add the actions to the buttons
	 */
	private void addActionsToButtons() {
		// Show the ogScript panel
		ogScriptButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				subscribeCheckbox.setVisible(false);
				
				if(!visualDisabled) {
					ogScriptPane.setVisible(true);
					// Blocks are translated into the text before the visual card is hidden, so the
					// text view shows the current diagram. When the visual editor is disabled,
					// only the subscribe checkbox changes.
					visualEntry.translateBlocks();
					visualEntry.setVisible(false);
					ogScriptButton.setSelected(true);
					visualButton.setSelected(false);
					showTemplates.setVisible(true);
					
					// Turn off the display options
					panelButton.setVisible(false);
					autoArrange.setVisible(false);
					undoButton.setVisible(false);
					redoButton.setVisible(false);
					sizeLabel.setVisible(false);
					sizeDropdown.setVisible(false);
				}
			}			
		});
		
		// Show the templates for the ogScript panel
		showTemplates.addActionListener( new ActionListener() {
			
			public void actionPerformed( ActionEvent e ) {
				if( showTemplates.isSelected() ) {
					// The system property carries the choice to editors opened later. Any value
					// other than "false" shows the palette.
					System.setProperty( "showScriptPalette", "true" );
					
					// Ensure the text entry has the focus if it is active when fields are selected.
					textEntry.requestFocus();
					
					if( scriptHelper != null )
						scriptHelper.setVisible(true);
				}
				else
				{
					if( scriptHelper != null ) {
						scriptHelper.setVisible( false );
					}
					
					System.setProperty( "showScriptPalette", "false" );	
				}
			}
		});
		
		visualButton.addActionListener( new ActionListener() {
			
			public void actionPerformed( ActionEvent e ) {
				String script = textEntry.getText();

				// Text is empty and they have decided to disable the visual editor.
				if ((visualDisabled && script == null) || script.length() == 0) {
					visualDisabled = false;
				}
				
				// Inform the user that the visual editor is disabled for this script.
				if(visualDisabled) {
					JOptionPane.showMessageDialog(visualEntry,
						    "  The script was created or edited manually. The visual editor has been disabled.  ",
						    "Visual Editor Disabled", 
						    JOptionPane.PLAIN_MESSAGE);
					ogScriptButton.setSelected(true);
					visualButton.setSelected(false);
				}
				else {
					ogScriptPane.setVisible(false);
					visualEntry.setVisible(true);
					visualButton.setSelected(true);
					ogScriptButton.setSelected(false);
					
					showTemplates.setVisible(false);
					if(scriptHelper != null)
						scriptHelper.setVisible(false);
					
					// Turn on the display options
					panelButton.setVisible(true);
					autoArrange.setVisible(true);
					undoButton.setVisible(true);
					redoButton.setVisible(true);
					sizeLabel.setVisible(true);
					sizeDropdown.setVisible(true);
					subscribeCheckbox.setVisible(true);
					
					// Set the auto-subscribe state
					setAutoSubscribe(checkAutoSubscribeState());
				}
			}

		});
		
		// Clear the search text when the clear button is pressed
		clear.addActionListener(new ActionListener(){
			
			public void actionPerformed( ActionEvent e ) {
				searchCriteria.setText( "" );
				// The visual search is cleared even when the visual card is hidden.
				visualEntry.search(searchCriteria.getText());
			}		
		});
		
		// Show/hide the output and title panel
		panelButton.addActionListener( new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				JButton src = (JButton)e.getSource();
				// The icons are compared by identity against the shared static instances. An icon
				// set from elsewhere matches neither branch, but the panels are still toggled.
				if( src.getIcon() == HIDE_PANEL_IMG_ICON) {
					panelButton.setIcon( SHOW_PANEL_IMG_ICON );
					panelButton.setToolTipText(SHOW_PANELS_STRING);
				}
				else if( src.getIcon() == SHOW_PANEL_IMG_ICON) {
					panelButton.setIcon( HIDE_PANEL_IMG_ICON );
					panelButton.setToolTipText(HIDE_PANELS_STRING);
				}
				
				visualEntry.showHidePanels();
			}
		});
		
		// Auto arrange the panel so everything lines up nicely
		autoArrange.addActionListener( new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				visualEntry.autoArrange();
			}
		});
		
		// Set the default icon size
		sizeDropdown.addActionListener( new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				visualEntry.setIconSize((String)sizeDropdown.getSelectedItem());
				// The index is kept in a static field, so editors created later in the same JVM
				// start with this size.
				defaultIconSize = sizeDropdown.getSelectedIndex();
			}
		});
		
		// Undo action
		undoButton.addActionListener( new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				visualEntry.undo();
			}
		});
		
		// Redo action
		redoButton.addActionListener( new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				visualEntry.redo();
			}
		});
	}
	
	/**
	 * Returns the script contained by the extension.
	 * @return String
	 */
	public String getScript() {
		return getScript(true);
	}
	
	/**
	 * Returns the script contained by the extension.
	 * @return String
	 */
	public String getScript(boolean writeToAPIFiles) {
		// TASK is used only when API files are not written. The reload below then uses that type.
		ScriptType type = ScriptType.TASK;
		
		if( writeToAPIFiles ) {
			type = ScriptType.API;
			String updatedAPI = "";
			// First let's handle any new functions
			HashMap<String, FunctionDefinition> functionsToAdd = FunctionsHandler.getSharedRegistry().getAddedFunctions();
			// Loop through the functions being added and update their API definitions
			for (String name : functionsToAdd.keySet()) {
				FunctionDefinition thisFunc = functionsToAdd.get(name);
				if(!"none".equals(thisFunc.getDeviceAPI())) {
					String script = visualEntry.translateBlocks(name);
					visualEntry.updateFunctionDefinition(thisFunc.getDeviceAPI(), name, "function_" + name, script);
					// Only the last device API that was updated is named in the message, even when
					// functions for several devices were written.
					updatedAPI = thisFunc.getDeviceAPI();
				}
			}
			// Let the user know that the file was written
			if(updatedAPI.length() > 0) {
				String deviceName = updatedAPI;
				String infoMessage = "The API for the " + deviceName + " was stored in the file:\n";
				infoMessage += "  " + DeviceCreator.getSharedRegistry().getDeviceFileName(deviceName) + "\n\n";
				JOptionPane.showMessageDialog(null, infoMessage, deviceName + " file location", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		if(!visualDisabled) {
			// Don't call this unless you aren't using ogScript!!!
			visualEntry.translateBlocks();
			// This is the only assignment, so getParamsAdded returns null until getScript has run
			// with the visual editor enabled.
			paramsAddedByVisualLogic = visualEntry.getParamsAdded();
			String before = textEntry.getText(); 
			String afterExtract = visualEntry.extractAndSaveAPIFunctionsFromTextEntry(textEntry.getText());
			// Rewriting the text from the blocks must not count as a manual edit.
			notifyNextChange = false;
			textEntry.setText(afterExtract);
						
			// If extraction removed API functions from the text, the shorter script is reloaded
			// through setScript, which rebuilds the visual editor from it.
			if(before.trim().length() > afterExtract.trim().length()) {
				setScript(type, afterExtract, childWindowParent);
			}
		}

		return textEntry.getText();
	}
	
	/**
	 * Returns the parameters that have been added by the visual logic system.
	 * @return
	 */
	public HashMap<String, ArrayList<String>> getParamsAdded() {		
		return paramsAddedByVisualLogic;
	}
	
	/**
	 * Returns the value of the auto-subscribe checkbox.
	 * @return boolean true to add subscription support, false if not
	 */
	public boolean getAutoSubscribe() {
		return subscribeCheckbox.isSelected();
	}

	/**
	 * Enables the auto-subscribe checkbox,
	 * and sets its checked state.
	 * @param selected boolean true to enable and check the checkbox, false to disable and clear it.
	 */
	public void setAutoSubscribe(boolean selected) {
		// Enabled and checked move together. When no product supports subscriptions, the box is
		// both cleared and greyed out.
		subscribeCheckbox.setEnabled(selected);
		subscribeCheckbox.setSelected(selected);		
	}
	
	/**
	 * Sets the script for the extension.
	 * @param type ScriptType
	 * @param script String
	 */
	@Override
	public void setScript(ScriptType type, String script, IChildWindowParent parent) {
		super.setScript(type, script, parent);
		
		visualEntry.clearAll();
		searchCriteria.setText("");
		Block.resetID();
		
		createVisualEntry(getOwner());
		
		// The old visual card is index 1 because the constructor adds "ogScript" first and
		// "Visual" second. Removing it and adding the new instance keeps that order.
		cardPane.remove(1);
		cardPane.add("Visual", visualEntry);
		
		// This runs the visual button's listener while visualDisabled still holds the previous
		// script's value. The reset below and verifyChecksum then decide the state for the new
		// script.
		visualButton.doClick(); // Keep the visual entry active if that is how they are editing
		visualDisabled = false;
		CurrentColor.resetColors();
		
		visualEntry.addNewCanvas( "Main" );
		
		// Remove checksum from script
		Prettifier pretty = new Prettifier();
		String unpretty = pretty.unprettify(script);
		// The checksum is checked on the unprettified text, the same form the visual editor parses
		// below.
		verifyChecksum(unpretty);

		// Update the visual editor
		String errorMessage = "";
		if( !visualDisabled ) {
			script = unpretty;
			
			// Create layout on the Main canvas - this needs to be processed first as fucntion canvases may need data in Main
			String scriptParseError = visualEntry.updateScript(script, "Main");
			
			scriptParseError = ""; // TODO: Need to manage errors in nested structures, for now just accept everything
			
			// Asset that there were no error
			if( scriptParseError.length() > 0) {
				visualDisabled = true;
				notifyNextChange = false;
				// notifyNextChange is cleared before every programmatic setText. Otherwise
				// insertUpdate would treat the load as a manual edit, disable the visual editor
				// and mark the container dirty.
				textEntry.setText(script);
				
				vlIssues.setVisible(true);
				vlIssues.setText("<html>WARNING: Visual Logic has been disabled due to an error in parsing the script.  " +
						 scriptParseError + "  Please verify that all relevant definition files are in the Visual Logic subfolder in your DashBoard folder.</html>");
			}
			else {
				notifyNextChange = false;
				textEntry.setText(pretty.prettify(script));
			}	
		}
		else {
			// Script doesn't have visual in it so just update the text
			notifyNextChange = false;
			textEntry.setText(script);
		}
		
		if( !visualDisabled ) {
			String scriptParseError = visualEntry.addFunctionCanvases();

			scriptParseError = ""; // TODO: Need to manage errors in nested structures, for now just accept everything
			
			// Asset that there were no error
			if( scriptParseError.length() > 0) {
				notifyNextChange = false;
				textEntry.setText(script);
				vlIssues.setVisible(true);
				vlIssues.setText("<html>Visual Logic has been disabled due to an error in parsing the script.  " +
						 scriptParseError + "  Please verify that all relevant definition files are in the Visual Logic subfolder in your DashBoard folder.</html>");
				visualDisabled = true;
			}
			else {
				// Select the main canvas and record the initial state
				visualEntry.selectTab("Main");
				visualEntry.remember();
			}	
		}
		
		if( visualDisabled || (!script.contains("/*!!") && script.trim().length() > 0) ) {
			ogScriptPane.setVisible(true);
			visualEntry.setVisible(false);
			ogScriptButton.setSelected(true);
			visualButton.setSelected(false);
			showTemplates.setVisible(true);
			
			// Turn off the display options
			panelButton.setVisible(false);
			autoArrange.setVisible(false);
			undoButton.setVisible(false);
			redoButton.setVisible(false);
			sizeLabel.setVisible(false);
			sizeDropdown.setVisible(false);
			subscribeCheckbox.setVisible(false);
		}
		
		if(errorMessage.length() > 0) {
			JOptionPane.showMessageDialog(SwingUtilities.getRoot(getComponent(0)), errorMessage);
		}
	}

	protected Collection<IReplacementFixer> getAdditionalReplacementFixers(ISimpleContext ctx, ISelectionAcceptor acceptor) {
		if(getAutoSubscribe()) {
			Collection<IReplacementFixer> list = new ArrayList<>();
			// The fixer uses the parameters recorded by the last getScript call, which may be
			// null.
			list.add(new SubscriptionTaskReplacementFixer(getParamsAdded()));
			return list;
		}
	
		// When auto-subscribe is off, the result is null rather than an empty collection.
		return null;
	}
	
	/**
	 * Verify that the checksum matches the text currently in the script
	 * @param script
	 */
	private void verifyChecksum(String script) {
		// A blank script returns without touching visualDisabled, so the false set by setScript
		// just before stands and the visual editor stays usable.
		if(script.trim().length() == 0) {
			// Script is empty so it only has potential user added items
			return;
		}
		
		// Without DOTALL, "." does not cross newlines, so the tag must open and close on one line.
		// find() takes the first such line, and the greedy group runs to the last closing tag on
		// that line.
		String pattern = "\\<checksum\\>(.*)\\</checksum\\>";
		Pattern compiledPattern = Pattern.compile(pattern);
		Matcher matcher = compiledPattern.matcher(script);
		
		String checksum = "";
		if (matcher.find()) {
		     checksum = matcher.group(1);
		}
		
		if(checksum.equals("unlockmenow")) {
			// Special checksum value that always enables the Visual Editor
			visualDisabled = false;
			return;
		}
		
		// A tag was found, so the checksum is taken to sit on its own final line. Everything from
		// the last newline on is dropped before hashing, and the text must contain at least one
		// newline for this substring to work.
		if(checksum != "") {
			// Remove the last line from the string as it is the checksum
			script = script.substring(0, script.lastIndexOf("\n"));
			script = script.trim();
			String md5 = "no_match";
			try {
				// A match on the trimmed text leaves visualDisabled as setScript left it (false).
				// Only a mismatch leads to the second, whitespace-free comparison.
				md5 = AeSimpleMD5.MD5(script);
				if(!checksum.equals(md5)) {
					// Spaces, tabs and newlines are stripped and the hash is retried, so a script
					// that was only reindented or rewrapped still passes.
					script = script.replaceAll(" ", "");
					script = script.replaceAll("\t", "");
					script = script.replaceAll("\n", "");
					
					md5 = AeSimpleMD5.MD5(script);
					if(!checksum.equals(md5)) {
						visualDisabled = true;
					}
					else
						visualDisabled = false;
				}

			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
				// The MD5 hash could not be computed; leave the Visual Editor state unchanged
				e.printStackTrace();
			}

		}
		else {
			// No checksum, so don't allow access to Visual Editor
			visualDisabled = true;
		}
	}
	
	/**
	 * Store the user preferences to memory
	 * @param size int
	 */
	public static void setPreferences( int size ) {
		// The size is an index into ICON_SIZE_CHOICES (0 to 3). The constructor passes it to
		// setSelectedIndex, which throws IllegalArgumentException outside that range.
		defaultIconSize = size;
	}

	/**
	 * Returns the user preferences from memory
	 * @return int
	 */
	public static int getPreferences() {
		return defaultIconSize;
	}

	/**
	 * Sets the text in the raw text editor for this script.
	 * Allows us to remember an incomplete script when they switch
	 * between the two different tabs. 
	 * @param currentScript
	 */
	public void setScriptText(String currentScript) {
		// Restoring saved text must not disable the visual editor or mark the container dirty.
		notifyNextChange = false;
		textEntry.setText(currentScript);
	}
	
	@Override
	public void close() {
		// The visual entry is closed before the base editor releases the text area it was built
		// on.
		if(visualEntry != null)
			visualEntry.close();
		
		super.close();
	}
}
