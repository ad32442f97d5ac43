package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.LookupElementFactory;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.VLDebug;
import com.tallarix.common.visuallogic.VisualLogicTreeModel;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.common.visuallogic.functions.NewFunctionDialog;
import com.tallarix.common.visuallogic.readers.AddedDeviceBlockMaker;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.DeviceCreator;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.dialog.StateValidatingDialog;
import com.tallarix.swingbean.tree.RestoringJTree;
import com.tallarix.swingbean.tree.SimpleTreeNode;
import com.tallarix.swingbean.tree.TreeHeaderPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Encapsulates a (possibly filtered) tree view of all available Visual Logic
 * blocks, using a restoring tree with a search header
 * (@see com.tallarix.swingbean.tree).
 * 
 *
 */
public class AvailableBlockViewerNewTree extends AvailableBlockSuperClass {
  private static final long serialVersionUID = 1L;
  /** Tree of available blocks */
  protected JTree tree;
  /** Map to define components of tree */
  protected Map<String, String[]> treeObjects;
  /** Map of objects and their types */
  protected Map<String, String> treeObjectTypes;
  /** Map from names to their full path paths in tree */
  protected Map<String, TreePath> treeObjectPath;
  /** Map to keep track of parents */
  protected Map<String, DefaultMutableTreeNode> parent;
  /** top - level Root for JTree */
  protected DefaultMutableTreeNode root;
  /** subsets of root for filtering */
  protected DefaultMutableTreeNode filteredroot;
  /** Parameters node, to be used as a child of root */
  protected DefaultMutableTreeNode parameterroot; 
  
  /** For drag and drop handling of blocks */
  protected AvailBlockTransferHandler dragHandle;
  /** Panel editor the blocks and functions are added to */
  protected PanelEditorSyntaxVisualLanguage panelEditor = null;
  /** Popup button */
  protected JButton newButton;
  /** Popup menu for right clicking on tree item */
  protected RightClickPopUpMenu rightPopupMenu = null;
  
  /** Parent XML of the panel */
  protected ParentXML parentXML;
  /** Label for panel */
  protected JLabel category;
  /** Whether or not editing is enabled */
  protected Boolean editEnabled;
  /** List of objects should not be shown */
  protected Collection<String> hiddenObjects = new ArrayList<>();

  /** Model for rendering the tree */
  private VisualLogicTreeModel model;

  private DeviceDiscoverer deviceDiscoverer;
  
  /** Popup menu */
  private AvailableBlockViewerPopUpMenu popupMenu;
  
  /** Header panel with the search box */
  private TreeHeaderPanel treeHeaderPanel;

  
  public AvailableBlockViewerNewTree(String name, VisualLogicTreeModel treeModel, Collection<String> inMenu, PanelEditorSyntaxVisualLanguage inPanelEditor, String inHelpString, Boolean deleteEnabled, Boolean colorEnabled, Boolean editEnabled, ParentXML inParentXML, DeviceDiscoverer inDeviceDiscoverer) {
    super();
    model = treeModel;
    panelEditor = inPanelEditor;
    parentXML = inParentXML;
    deviceDiscoverer = inDeviceDiscoverer;
    treeObjectTypes = new HashMap<>();
    treeObjectPath = new HashMap<>();
    parent = new HashMap<>();
    dragHandle = new AvailBlockTransferHandler();
    newButton = new JButton();    
    popupMenu = new AvailableBlockViewerPopUpMenu(this, panelEditor, parentXML);
    createGUIElements(inHelpString, inMenu, name);
    rightPopupMenu = new RightClickPopUpMenu(this, deleteEnabled, colorEnabled, editEnabled);
    // editEnabled is stored after the GUI and menus are built, and the right-click handler reads
    // it.
    this.editEnabled = editEnabled;
  }
  // ----------------------------------------------------------------------------
  /**
   * Creates the user interface for a panel. Public visibility allows the builder
   * to populate panels with logic widgets.
   * @param helpString  string to provide when 'dasi' tooltip is used
   * @param menuItems   items to put on add menu
   * @param title       text of the panel label
   */
  public void createGUIElements(String helpString, Collection<String> menuItems, String title) {
    GridBagConstraints panelConstraints;
    // Without a help button, the label spans columns 0–1 and the new button sits in column 2. With
    // one, the help button takes column 2, the label spans 0–2 and the new button moves to column
    // 3. Header and scroll pane always span span + 1 columns.
    int span = 2;
    int lastrow = 2;
    
    Border border = BorderFactory.createRaisedBevelBorder();
    setBorder(border);    
    setLayout(new GridBagLayout());
    tree = new RestoringJTree(model, false, true);
    // The root is hidden, so its children are the visible top-level rows that mousePressed tests
    // against "[root]".
    tree.setRootVisible(false);
    if (helpString != null) {
      span = 3;
      lastrow = 3;
      panelConstraints = new GridBagConstraints(2,0,1,1,0.0,0.0,
          GridBagConstraints.EAST,GridBagConstraints.NONE,
          new Insets(0,0,0,0),0,0);
      add (UIUtils.createHelpButton(helpString, true, true), panelConstraints);
    }
    // Must run after popupMenu exists, since createAddMenu fills it.
    createAddMenu(menuItems);
    this.category = new JLabel(title);
    this.treeHeaderPanel = new TreeHeaderPanel(tree);
    JScrollPane scroll = new JScrollPane(tree);
    panelConstraints = new GridBagConstraints(0,0, span, 1, 1.0, 0.0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,4,0,0),0,0);
    add(category, panelConstraints);
    if (menuItems != null) {
      panelConstraints = new GridBagConstraints(lastrow,0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,3),0,0);
      add(newButton, panelConstraints);
    }
    panelConstraints = new GridBagConstraints(0,1, span + 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0);
    add(treeHeaderPanel, panelConstraints);
    
    
    panelConstraints = new GridBagConstraints(0,2, span + 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0);
    add(scroll, panelConstraints);
    DragMouseAdapter listener =  new DragMouseAdapter();
    tree.addMouseListener(listener);
    tree.addMouseMotionListener(listener);
    tree.setTransferHandler(dragHandle);    
  }

  /**
   * Clears the search field
   */
  public void clearSearch() {
    if (treeHeaderPanel != null) {
      treeHeaderPanel.clearSearch();
    }
  }

  /**
   * Adds an item to the popup menu on the NEW-button
   * @param item text of the menu item
   */
  @Override
  public void addItemToMenu(String item) {
    // Remove the last entry and add it again, so it stays the last item
    int lastIndex = popupMenu.getComponentCount() - 1;
    // Expects the menu to hold at least one entry, with "New Device Type" as the last. That entry
    // is removed, the new item is added, then it is re-added so it stays last.
    popupMenu.remove(lastIndex);
    popupMenu.addMenuItem(item);
    popupMenu.addMenuItem("New Device Type");      
  }

  /**
   * Sets up the menu button if there are tasks that can be added.
   * @param menuItems List of tasks shown in the menu button
   */
  protected void createAddMenu(Collection<String> menuItems) {
    if (menuItems != null) {
      // The icon is loaded relative to the Block class.
      ImageIcon addImg = new ImageIcon(Block.class.getResource("images/add-device.gif"));
      newButton.setIcon(addImg);
      newButton.setToolTipText("Add New Equipment");
      Border emptyBorder = BorderFactory.createEmptyBorder();
      newButton.setBorder(emptyBorder);
      newButton.setPreferredSize(new Dimension(18, 18));
      newButton.setMinimumSize(new Dimension(18, 18));
      newButton.setOpaque(false);
      newButton.setContentAreaFilled(false);
      newButton.setBorderPainted(false);
      for (String item : menuItems) {
        popupMenu.addMenuItem(item);
      }
      newButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          popupMenu.show(newButton,10,10);
        }
      });
    }
  }

  // ----------------------------------------------------------------------------
  /**
   * Creates a new object (if appropriate)
   * @param type Type of object
   * @param newName Name that user requested
   * @return name of object to be used
   */
  public String createNewObject(String type, String newName) {
    return null;
  }

  // ---------------------------------------------------------------------
  /**
   * Updates the tree with a new function
   * @param displayName panel name of function
   * @param funcName name of function
   */
  public void addFunctionToTree(String displayName, String funcName, TreePath itemClicked) {  
    // A null path adds nothing and leaves the search as it was.
    if (itemClicked == null) {
      return;
    }
    // The search is cleared before the node is changed and again after the reload, so the tree
    // ends unfiltered.
    clearSearch();
    SimpleTreeNode toplevel = new SimpleTreeNode(null, displayName, funcName);
    SimpleTreeNode parentNode = model.getSimpleTreeNodeAt(itemClicked);
    parentNode.addChild(toplevel);
    // The tree is reloaded only when it holds a VisualLogicTreeModel.
    if (tree.getModel() instanceof VisualLogicTreeModel) {
      ((VisualLogicTreeModel)tree.getModel()).reload();
    }
    clearSearch();
  }

  // ----------------------------------------------------------------------------
  /**
   * Removes object from hierarchy
   * @param objName Name object
   * @param hideOnly if true, object will be marked for future removal, and not truly deleted. When saving the panel, the object is deleted.
   */
  public void deleteObject(String objName, Boolean hideOnly) {  
    
  }
  // ----------------------------------------------------------------------------
  /**
   * Edit selected object.
   * @param itemClicked the path of the item that was clicked
   * @param itemRow row in tree corresponding to item
   * @param hideOnly if true, object will be marked for future removal, and not truly deleted. When saving the panel, the object is deleted.
   */
  @Override
  public void editObjectFromTree(TreePath itemClicked, int itemRow, boolean hideOnly){
    String deviceClicked = model.getDeviceAt(itemClicked);
    String deviceName = deviceDiscoverer.getDeviceName(deviceClicked);
    IStyledElementContext ctx = parentXML.getParentContext();
    Object hosts =  LookupElementFactory.findLookup("hosts", ctx);
    // Devices added to the Host table because of ServerDiscovery
    if (deviceName == null) {
      // Without a '(' the full string is used
      int parenIndex = deviceClicked.lastIndexOf("(");
      // Strips the device type suffix from a label shaped like "name (type)". For "Router1
      // (switch)" the '(' is at index 8, so substring(0, 7) gives "Router1", which also drops the
      // space before the '('. A '(' at index 0 or no '(' at all keeps the whole string, and the
      // result is trimmed either way.
      deviceName = (parenIndex > 0 ? deviceClicked.substring(0, parenIndex - 1) : deviceClicked).trim();
    }
    if (hosts instanceof Map) {
      // Device types are looked up under "<name>.devicetype", for example "Lab.devicetype".
      // Without an entry no dialog opens.
      String type = (String) ((Map) hosts).get(deviceName + ".devicetype");
      if (type != null) {
        NewDeviceDialog dialogContent = new NewDeviceDialog(type, "Modify " + type, this, panelEditor, parentXML, 800);
        dialogContent.populateDeviceInfo((Map)hosts, deviceName);
        if (StateValidatingDialog.showDialog(panelEditor, dialogContent, "Modify " + type, "Cancel", "Ok")) {
          // Changes are applied only when showDialog returns true.
          dialogContent.handleOKButton();
        }
      }        
    }
  }

  
  // ----------------------------------------------------------------------------
  /**
   * Delete selected item
   * @param itemClicked the path of the item that was clicked
   * @param itemRow row in tree corresponding to item
   * @param hideOnly if true, object will be marked for future removal, and not truly deleted. When saving the panel, the object is deleted.
   */
  @Override
  public void deleteObjectFromTree(TreePath itemClicked, int itemRow, Boolean hideOnly){
    String deviceClicked = model.getDeviceAt(itemClicked);
    String deviceName = deviceDiscoverer.getDeviceName(deviceClicked);
    String context = deviceDiscoverer.getDeviceContext(deviceClicked);   
    // Devices added to the Host table because of ServerDiscovery
    if (deviceName == null) {
      
      // Without a '(' the full string is used
      int parenIndex = deviceClicked.lastIndexOf("(");
      // Same label parsing as in editObjectFromTree. A device that the discoverer cannot name is
      // treated as a hosts-table entry and is removed from the lookup after confirmation.
      deviceName = (parenIndex > 0 ? deviceClicked.substring(0, parenIndex - 1) : deviceClicked).trim(); 
      int returnVal = JOptionPane.showConfirmDialog(this, "Deleting an object from this task may break other tasks if they also use this object.\nAre you sure you want to delete " + deviceName + "?", "Delete " + deviceName, JOptionPane.YES_NO_OPTION);
      if (returnVal == JOptionPane.YES_OPTION) {
        deleteDeviceFromLookup(deviceName);            
      }      
    }
    else {   
      String contextID = context;
      // Resolves the stored context to the primary identifier of its product root context.
      // contextID keeps the value the user selected.
      context = ((IProductRootContext) panelEditor.getContextFinder().findContext(contextID, parentXML.getParentContext())).getPrimaryIdentifier();
      
      // If resolving leaves the identifier unchanged, removal is refused and nothing is deleted.
      if (contextID.equals(context)) { // Can't delete discovered devices from the Device and Parameter Panel
        JOptionPane.showMessageDialog(this, "This device has parameters that were dragged from that device's panels to this panel.\nIt cannot be removed from here." +
            "\n\nIf you wish to remove this device, please remove all its parameters from the CustomPanel.");
      }
      else { 
        int returnVal = JOptionPane.showConfirmDialog(this, "Deleting an object from this task may break other tasks if they also use this object.\nAre you sure you want to delete " + deviceName + "?", "Delete " + deviceName, JOptionPane.YES_NO_OPTION);
        if (returnVal == JOptionPane.YES_OPTION) {
          deleteDeviceUsingContext(context, contextID);
        }        
      } 
    }

  }
  
  // ----------------------------------------------------------------------------
  /**
   * Changes the color of the selected item.
   * @param itemClicked the path of the item that was clicked
   * @param itemRow row in tree corresponding to item
   */
  @Override
  public void changeColor(TreePath itemClicked, int itemRow){
    VLDebug.warning("Need to change color of " + itemClicked.toString());
  }

  // ----------------------------------------------------------------------------
  /**
   * Removes a device identified by its context from the panel, together with its blocks.
   * 
   * @param context Context of the device to delete
   * @param contextID Context the user selected
   */
  public void deleteDeviceUsingContext(String context, String contextID) {
    // The context is removed using the resolved identifier, while blocks are removed using the
    // identifier the user selected. The reload, remember and markDirty calls come after both
    // removals, so the snapshot includes them.
    parentXML.removeContextFromPanel(context);
    panelEditor.removeBlocksForDevice(contextID);        
    panelEditor.reloadDevicesAndParameters();
    panelEditor.remember();
    panelEditor.markDirty();
  }

  // ----------------------------------------------------------------------------
  /**
   * Removes a device from the hosts table, together with its blocks.
   * 
   * @param deviceName Device to delete
   */
  public void deleteDeviceFromLookup(String deviceName) {
    parentXML.removeHostFromHostsTable(deviceName);
    //Removing created device blocks, now inaccessible
    panelEditor.removeBlocksForDevice(deviceName + "_");        
    panelEditor.reloadDevicesAndParameters();
    panelEditor.remember();
    panelEditor.markDirty();
  }
  
  // ----------------------------------------------------------------------------
  /** Creates a new device and adds it to the JTree
   * @param deviceName type of device
   * @param name name to be assigned to device
   */
  public void createNewDevice(String deviceName, String name) {
    ArrayList<String> myBlocks = AddedDeviceBlockMaker.getSharedRegistry().getCreatedDeviceAPIBlocks(deviceName);
    // The tree's model is cast to DefaultTreeModel, so the tree must hold one here. This local
    // variable hides the model field.
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode parentTreeNode = (DefaultMutableTreeNode) model.getRoot();
    // The label uses the "name (type)" form that edit and delete later parse. For name "Lab" and
    // type "Switch" it is "Lab (Switch)", with key "Lab_Switch_device".
    DefaultMutableTreeNode toplevel = new DefaultMutableTreeNode(name + " (" + deviceName + ")");
    parentTreeNode.add(toplevel);
    parentTreeNode.getPath();
    TreePath tp = new TreePath(toplevel.getPath());
    // The two maps are kept in step: path text maps to type key, and type key maps back to path.
    treeObjectTypes.put(tp.toString(), name + "_" + deviceName + "_device");
    treeObjectPath.put(name + "_" + deviceName + "_device", tp);
    DefaultMutableTreeNode apilevel = new DefaultMutableTreeNode("API");
    toplevel.add(apilevel);
    // With no registered API blocks the device still gets an empty "API" node.
    if (myBlocks != null) {
      for (int i = 0; i < myBlocks.size(); i++) {
        BlockDefinition thisBlock = BlockReader.getSharedRegistry().getBlockDefinition(myBlocks.get(i));
        String type = thisBlock.getName();
        String myName = thisBlock.getTitle();
        DefaultMutableTreeNode thisBlockNode = new DefaultMutableTreeNode(myName);
        apilevel.add(thisBlockNode);
        apilevel.getPath();
        tp = new TreePath(thisBlockNode.getPath());
        treeObjectTypes.put(tp.toString(), type);
        // A repeated block type overwrites the earlier path in treeObjectPath.
        treeObjectPath.put(type, tp);
      }
    }
    // Have to expand tree, since model won't automatically reload
    model.reload(root);
  }
  
  // ----------------------------------------------------------------------------
  /**
   * Reload the list
   * @param inTree Items in the tree
   */
  public void reload(TreeMap<String, String[]> inTree) {
    
  }

  /**
   * Reloads the tree model and updates the tree.
   * 
   * @param model The new tree model.
   */
  public void reload(VisualLogicTreeModel model) {
    this.model = model;
    tree.setModel(model);
  }

  /**
   * MouseAdapter implementation to handle mouse events.
   */
  class DragMouseAdapter extends MouseAdapter {
    @Override
    public void mouseDragged(MouseEvent event) {
      JComponent c =  (JComponent)event.getSource();
      TransferHandler handler = c.getTransferHandler();
      // Drags always start as COPY, even though the source also allows MOVE.
      handler.exportAsDrag(c, event, TransferHandler.COPY);
    }

    @Override
    public void mousePressed(MouseEvent event) {
      if (SwingUtilities.isRightMouseButton(event)) {
        // When the tree has no rows the closest row is -1, getPathForRow returns null, and the
        // press is ignored.
        int row = tree.getClosestRowForLocation(event.getX(), event.getY());
        tree.setSelectionRow(row);
        TreePath selPath = tree.getPathForRow(row);
        if (selPath == null) {
          return;
        }        
        // Top-level rows are children of the hidden root, whose path prints as "[root]". They get
        // the Device menu only when editing is disabled. The three checks are independent, so each
        // matching one configures and shows the menu again.
        if (selPath.getParentPath().toString().equals("[root]") && !editEnabled) {
          rightPopupMenu.configTo("Device");
          rightPopupMenu.setItemClick(selPath, row);
          rightPopupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
        if (selPath.getLastPathComponent().toString().equals("API")) {
          rightPopupMenu.configTo("CustomAPI");
          rightPopupMenu.setItemClick(selPath, row);
          rightPopupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
        // Items under an "API" node can be edited, except the two built-in "get Port" and "get IP
        // Address" blocks.
        if ((selPath.getParentPath().getLastPathComponent().toString()).equals("API")
            && !(selPath.getLastPathComponent().toString()).equals("get Port")
            && !(selPath.getLastPathComponent().toString()).equals("get IP Address")
            ) {    
          rightPopupMenu.configTo("EditAPI");
          rightPopupMenu.setItemClick(selPath, row);
          rightPopupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
      }
      else if (event.getClickCount() == 2) {
        // A double click adds the same block a drag would produce, without dragging. Nothing is
        // added when no block type results.
        String blockType = dragHandle.handleDraggedBlock(tree);
        if (blockType != null) {
          panelEditor.addNewBlock(blockType);
          panelEditor.markDirty();
          repaint();
        }
      }
    }
  }

  /**
   * TransferHandler for drag and drop of blocks from the palette to the canvas.
   */
  class AvailBlockTransferHandler extends TransferHandler {
    private static final long serialVersionUID = -1652281304332305218L;

    protected String exportString(JComponent c) {
      JTree tree = (JTree)c;
      return handleDraggedBlock(tree);
      
    }
    
    public String handleDraggedBlock(JTree tree){
      TreePath selected = tree.getSelectionPath();
      if (selected == null) {
        return null;
      }
      // Get the command parameter.
      DeviceContextMatcher dm = new DeviceContextMatcher();
      // Checked in order: device command, API block, basic parameter. The first match decides the
      // result, and a selection matching none yields null.
      Param<?> command = model.getCommandAt(selected);
      if (command != null){
        Map<String, String> commandInfo = null;
        Device d = dm.getDevice(model.getContext(selected));
        if (d == null) {
          return null;  // Can't find device from context
        }
        commandInfo = new HashMap<String, String>();
        commandInfo.put("oid", command.getOid().toString());
        commandInfo.put("contextid", d.getPrimaryIdentifier());
        commandInfo.put("deviceid", model.getContextID(selected));
        commandInfo.put("name", command.getName());
        commandInfo.put("type", "command");

        // A command is exported as JSON with keys oid, contextid, deviceid, name and type, where
        // type is always "command".
        return JsonParserUtils.getDefault().serializeJSON(commandInfo); 
      }
      // Check if API command
      String apiCommand = model.getAPIAt(selected);
      if (apiCommand !=null) {
        return apiCommand;
      }
      
      
      BasicParamInfo bpi = model.getBasicParamInfoAt(selected);
      // Should be a basic parameter command.
      if(bpi !=null){
        // get the orginal Device info. 
        Device d = dm.getDevice(model.getContext(selected));
        if (d == null) {
          return null;  // Can't find device from context
        }
        // The device name and context come from the lookup ID, not from the tree context.
        String lookupID = deviceDiscoverer.getLookupID(d);
        String deviceName = deviceDiscoverer.getDeviceName(lookupID);// has to be from the lookup.
        int elementIndex = model.getParameterIndexAt(selected);
        // A negative parameter index becomes element "0". For example, -1 gives "0" and 3 gives
        // "3".
        String elementStr = elementIndex < 0 ? "0" : Integer.toString(elementIndex);
        // Use sub panel set color 
        Color setColor = deviceDiscoverer.getDeviceSetColor(lookupID);   
        String context = deviceDiscoverer.getDeviceContext(lookupID);
        // Creates and registers a parameter block, and only its name is passed on.
        BlockDefinition blockDef = BlockReader.getSharedRegistry().createParamBlock(bpi, elementStr, context, setColor, deviceName);
        return blockDef.getName();
      }
      return null;      
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
      return new StringSelection(exportString(c));
    }
  }    

  // ----------------------------------------------------------------------------
  /**
   * Adds a function to the model.
   * @param newFunc new function definition
   * @param itemClicked the path of the item that was clicked
   * @param blockName name of the block of the function
   */
  @Override
  public void addFunction(FunctionDefinition newFunc, TreePath itemClicked, String blockName){
    panelEditor.addFunction(newFunc.getName(), newFunc, true, itemClicked, blockName);   
    panelEditor.addNewCanvas(newFunc.getName());
  }

  //--------------------------------------------------------
  /** 
   * Opens dialog to edit the block
   * @param itemClicked Path to selected definition
   * @param itemRow row in tree corresponding to item
   * */
  @Override
  public void editDefinition(TreePath itemClicked, int itemRow){ 

  }

  //--------------------------------------------------------
  /**
   * Marks the panel as dirty.
   */
  @Override
  public void markDirty() {
    panelEditor.markDirty();
  }

  //--------------------------------------------------------
  /**
   * Remember state.
   */
  @Override
  public void remember() {
    panelEditor.remember();
  }
  

  
  /** Remove item from tree of items
   * @param objName name of the item
   */
  public void removeFunction(String objName) {}



  public void hideObject(String objName) {
    
  }

  public void showObject(String objName) {
    
  }

  public void clearFunctions() {
    
  }

  @Override
  public VisualLogicTreeModel getParamModel() {
    // A new model is generated on every call.
    return deviceDiscoverer.generateDevicesAndParametersTreeModel();
  }

  @Override
  public void addAPIFunctionBlock(TreePath itemClicked, int itemRow, boolean hideOnly) {
    JComponent dialogContent = new NewFunctionDialog(this, null, panelEditor);
    String title = "Add New API Function Block";
    // The dialog's result is applied only when showDialog returns true.
    if (StateValidatingDialog.showDialog(panelEditor, dialogContent, title, "Cancel", "Ok")) {
      ((NewFunctionDialog)dialogContent).handleAPIFunctionBlockOKButton(itemClicked);
    }
  }

  @Override
  public void showExportHelpFor(TreePath itemClicked, int itemRow) {
    // The path prints like "[root, Lab (Switch), API]". Splitting on "," gives "[root" and " Lab
    // (Switch)", and the text between the first '(' and the last ')' gives "Switch". When the
    // first element is not "[root", no message is shown.
    String [] parts = itemClicked.toString().split(",");
    String infoMessage;
    String deviceName = "";
    if (parts[0].equals("[root")) {  
      deviceName = parts[1].substring(parts[1].indexOf("(") + 1, parts[1].lastIndexOf(")"));          
    }                      
    if (deviceName != "") {
      infoMessage = "The API for the " + deviceName + " device type is stored in the file:\n";
      infoMessage += "  " + DeviceCreator.getSharedRegistry().getDeviceFileName(deviceName) + "\n\n";
      infoMessage += "If you wish to share this device API with others, you can copy this file";
      infoMessage += " to the same subdirectory of their DashBoard installation folder.";
      JOptionPane.showMessageDialog(null, infoMessage, deviceName + " file location", JOptionPane.INFORMATION_MESSAGE);            
    }
  }

  @Override
  public void showItem(TreePath itemClicked) {
    tree.expandPath(itemClicked);
  }

  @Override
  public void editAPIFunctionBlock(TreePath itemClicked, int itemRow, boolean hideOnly) {
    panelEditor.editAPIFunction(itemClicked);
  }

  @Override
  public void deleteAPIFunctionBlock(TreePath itemClicked, int itemRow, boolean hideOnly) {
    panelEditor.deleteAPIFunction(itemClicked);    
  }

  /**
   * Remove the function represented by the given path from the given path's
   * parent.
   * @param itemClicked Item that was clicked on
   */
  public void removeFunction(TreePath itemClicked) {
    SimpleTreeNode toDelete = model.getSimpleTreeNodeAt(itemClicked);
    TreePath parentPath = itemClicked.getParentPath();
    SimpleTreeNode parentNode = model.getSimpleTreeNodeAt(parentPath);
    // With no parent node nothing is removed, but the tree is still reloaded.
    if (parentNode != null) {
     parentNode.remove(toDelete);
    }
    ((VisualLogicTreeModel)tree.getModel()).reload();
    clearSearch();
    // The parent is expanded after the reload so its remaining children stay visible.
    tree.expandPath(parentPath);
      
  }

}
