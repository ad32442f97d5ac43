/*
 * Hosts the visual block editor for a script: a tabbed set of block canvases, one per function
 * with "Main" as the first tab, with a device-and-parameter tree and a local-variable list on the
 * left and a control/API palette on the right. Blocks are tracked in three parallel structures (a
 * list, an ID map and an ID-to-function-name map) that translation, search and deletion read back.
 * Scripts come in through readInScript to the selected tab's ScriptReader and go out through
 * TranslatorBlockToJS. After each edit that output is stored in an undo history, unless history is
 * turned off. Selecting a tab swaps the current canvas and reader and refreshes which local
 * variables are visible.
 */
package com.tallarix.common.visuallogic;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.lnf.HideableTabbedPaneUI;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.visuallogic.autoArranger.AutoArrange;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.canvas.BlockCanvas;
import com.tallarix.common.visuallogic.canvas.UndoAction;
import com.tallarix.common.visuallogic.canvas.UndoRedo;
import com.tallarix.common.visuallogic.functions.FunctionArguments;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.common.visuallogic.readers.AddedFunctionBlockMaker;
import com.tallarix.common.visuallogic.readers.AddedObjectBlockMaker;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.APIDiscoverer;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockViewer;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockViewerNewTree;
import com.tallarix.common.visuallogic.sidepanels.DeviceDiscoverer;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.DeviceCreator;
import com.tallarix.common.visuallogic.translator.FunctionsHandler;
import com.tallarix.common.visuallogic.translator.Prettifier;
import com.tallarix.common.visuallogic.translator.ScriptReader;
import com.tallarix.common.visuallogic.translator.TranslatorBlockToJS;
import com.tallarix.gear.device.Device;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class PanelEditorSyntaxVisualLanguage extends JPanel implements IMustBeClosed {

    /**
     * The panel is Serializable through JPanel, so it carries a fixed serialVersionUID.
     */
    private static final long serialVersionUID = 5810046431472680810L;
    /**
     * Canvas that new blocks, deletes, moves and scrolling act on. It is set by
     * addNewCanvas("Main") and then by the tab listener, and stays null before either runs.
     */
    private BlockCanvas currentBlockCanvas = null;
    private DeviceDiscoverer deviceDiscoverer = null;
    /**
     * Holds the same blocks as blockIDs. Every add and remove path here updates both so iteration
     * and lookup agree.
     */
    private LinkedList<Block> blockObjects;
    /**
     * Maps a block's ID to the block. getBlockIDs treats an ID as live only while it is still a
     * key here.
     */
    private HashMap<Integer, Block> blockIDs;
    private AvailableBlockViewer sidePanelBottom, rightPanel;
    private AvailableBlockViewerNewTree sidePanelTop;
    private PanelEditorSyntaxTextArea textArea = null;
    private JSplitPane leftPanelSplitPane = null,
        leftPanelAndCanvasSplitPane = null,
        leftPanelCanvasAndRightPanel = null;
    /**
     * Tab titles are function names and double as the keys of canvases and scriptReaders, so the
     * tab listener can look both up by title.
     */
    private JTabbedPane tabs;
    /**
     * One canvas per function name. "Main" survives clearAll, while every other entry is dropped.
     */
    private HashMap<String, BlockCanvas> canvases;
    private HashMap<String, ScriptReader> scriptReaders;
    /**
     * Keys are variable block names of the form "name (Type)". Values are the function that first
     * declared the variable, or "" when it came from createNewObjectInSidePanel. The tab listener
     * hides every key before showing the current canvas's own.
     */
    private Map<String, String> addedVariableBlocks;
    /**
     * Together with the two split locations below, this lets showHidePanels restore the exact
     * divider positions it collapsed.
     */
    private boolean panelsShown;
    private int currentRightSplitLocation, currentSplitLocation;
    private UndoRedo history;
    /**
     * Index of the match to select on the next search. It is reset to 0 when the text changes and
     * wraps through -1 after the last match.
     */
    private int currentSearchIndex;
    private String lastSearchText;
    JScrollPane mainScroll = null;

    private ParentXML parentxml = null;

    private OGScriptTextAreaContainer owner;
    private ISelectionAcceptor acceptor = null;
    private ScriptReader currentScriptReader;
    /**
     * Last script handed to readInScript, parsed by the current ScriptReader.
     */
    private String fullScript = null;
    /**
     * Functions queued by addFunction and editFunction, for which addFunctionCanvases builds tabs
     * and reads scripts.
     */
    private ArrayList<String> functionsToAdd;
    /**
     * Maps each block ID to the function name of the canvas it was added on, or "none" if the
     * current canvas is not in canvases.
     */
    private HashMap<Integer, String> blocksCanvasName;
    /**
     * While true, tab changes do not switch the current canvas, reader or visible variables.
     */
    private boolean disabledTabChanged = false;
    private OGScriptVisualScriptEditor parent;
    /**
     * Parameters reported by the last full translateBlocks call. The field is null from the start
     * of that call until it finishes.
     */
    private HashMap<String, ArrayList<String>> paramsAddedByVisualLogic = null;
    //this is the help string for adding internal and external APIs
    final static String CONTROL_HELP_STRING_OLD =
        "<html>" +
        "<H3>Adding new APIs</H3>" +
        "<br><P>You can add new APIs in 3 different places:</P><br>" +

        "<P><strong>1. Add External API</strong><br>" +
        "<P> If you use an external API, a new file will be created and your functions will be placed within that file.  " +
        "<P> Use this option if the functions you are creating will be used by more than one CustomPanel.</P><br><br>" +

        "<P><strong>2. Add Internal API</strong><br>" +
        "<P> If you use an internal API, the functions will be created within this CustomPanel, in an \"api\" tag. " +
        "The functions will be accessible to all scripts in this panel.  " +
        "<P> Use this option if the functions you are creating will be used by multiple scripts within one Custom Panel</P><br><br>" +

        "<P><strong>3. Add Function</strong><br>" +
        "<P> If you use a function, that functions will be created within this script.  " +
        "It will only be accessible within this script.  " +
        "<P> Use this option if the functions you are creating will only be used by this script.</P><br>" +

        "</html>";

    /**
     * HTML help shown by the right-hand "Control and APIs" viewer. It explains where added
     * functions are stored.
     */
    final static String CONTROL_HELP_STRING =
        "<html>" +
        "<H2>Adding Functions</H2>" +
        "<P>Functions you add will be stored with this task and will only be available within the current task.  " + 
        " <P>If you want your functions to be available in other tasks, you can create either internal or external APIs.<br>" +
        
        "<P><strong>Internal APIs</strong><P> " +
        "If you use an internal API, the functions are stored within this CustomPanel, in an \"api\" tag. " +
        "The functions will be accessible to all tasks in this panel.  <br> " +
        "Use this option if the functions you are creating will be used by multiple scripts within one Custom Panel</P>" +
        "<P> To create an internal API, click on the \"&lt;API&gt;\" button in the Insert Tag section at the top of the panel tree on the left.<br>" + 
        "Give it a name and an ID, then write your code in the editor that pops up for that api.</P><br>" +

        "<P><strong>External APIs</strong><P> If you use an external API, your functions are stored in an external file.  " +
        "That file can be used in other panels.<br> " +
        "Use this option if the functions will be used by more than one CustomPanel.<br>" +
        
        "<P> To create an external API, click on the \"&lt;API&gt;\" button in the Insert Tag section at the top of the panel tree on the left.<br>" + 
        "Give it a name and an ID, then specify the file the external file in \"Script File Location\"</P><br>";

    public PanelEditorSyntaxVisualLanguage(PanelEditorSyntaxTextArea inTextArea, OGScriptTextAreaContainer owner,
            OGScriptVisualScriptEditor parent) {
        // The constructor order matters: parentxml must exist before the device discoverer is
        // built, the discoverer before the device tree that reads its model, and the history
        // before the key bindings that wrap it.
        super();
        this.owner = owner;
        this.parent = parent;
        // Cached once, so a later change of acceptor in the owner is not seen by translators built
        // here.
        acceptor = owner.getAcceptor();
        //initialize our attributes
        blockObjects = new LinkedList<Block>();
        blockIDs = new HashMap<Integer, Block>();
        blocksCanvasName = new HashMap<Integer, String>();
        functionsToAdd = new ArrayList<String>();
        this.lastSearchText = "";

        //setup some bools
        this.panelsShown = true;
        
        //the hashmaps of all the canvases
        canvases = new HashMap<String, BlockCanvas>();
        scriptReaders = new HashMap<String, ScriptReader>();
        addedVariableBlocks = new HashMap<String, String>();
        //setup the tabbed pane
        tabs = new JTabbedPane();
        HideableTabbedPaneUI ui;
        try {
            // Uses the look-and-feel's tabbed pane UI only if it is a HideableTabbedPaneUI. A
            // missing class name, a failed load or a failed cast all land in the catch.
            String className = (String) UIManager.get("TabbedPaneUI");
            Class clazz = Class.forName(className);
            ui = (HideableTabbedPaneUI) clazz.newInstance();
        } catch (Exception e) { // UIDefault provided a bogus class name
            // The default HideableTabbedPaneUI is the fallback for any failure in the lookup
            // above.
            ui = new HideableTabbedPaneUI();
        }
        // The UI is told its tabbed pane before being installed.
        ui.setTabbedPane(tabs);
        tabs.setUI(ui);

        textArea = inTextArea;
        // ParentXML takes this editor at construction and gets its owner later through setOwner,
        // once the device discoverer has been created.
        parentxml = new ParentXML(this);

        setLayout(new GridBagLayout());

        //create the device discoverer
        this.readInBlockAPIsAndObjects();

        //set the parentxml's owner
        parentxml.setOwner(owner);

        //create the devices and parameters panel
        sidePanelTop = new AvailableBlockViewerNewTree("Devices & Parameters",
                deviceDiscoverer.getDeviceAndParametersTreeModel(false, true, true), createDeviceMenu(),
                this, null, true, false, false, parentxml, deviceDiscoverer);

        //create the local var panel
        sidePanelBottom = new AvailableBlockViewer("Local Variables", new TreeMap<String, String[]>(), createLocalVarMenu(),
                this, null, true, false, false, parentxml);

        //create the right panel
        TreeMap<String, String[]> blocks = BlockReader.getSharedRegistry().getControlBlocks();

        //makes a clone of the control blocks so that they are separate from the device blocks
        TreeMap<String, String[]> clonedBlocks = (TreeMap<String, String[]>) blocks.clone();

        //now, insert the APIs into this cloned list
        clonedBlocks = APIDiscoverer.getSharedRegistry().addAPIsToTree(clonedBlocks, getCurrentContext(), this, parentxml);

        // The palette gets the cloned control blocks plus the API entries. TreeMap.clone copies
        // only the map, so the String[] values stay shared with the BlockReader registry.
        rightPanel = new AvailableBlockViewer("Control and APIs", clonedBlocks, createControlMenu(),
                this, CONTROL_HELP_STRING, false, false, true, parentxml);
        

        // The pixel locations set here are only initial values, because the panes have no size
        // yet.
        leftPanelSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sidePanelTop, sidePanelBottom);
        leftPanelSplitPane.setOneTouchExpandable(true);
        leftPanelSplitPane.setDividerLocation(500);

        // The block tabs sit between the left panels and the right palette, so a tab change only
        // swaps the centre.
        leftPanelAndCanvasSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanelSplitPane, tabs);
        leftPanelAndCanvasSplitPane.setOneTouchExpandable(true);
        leftPanelAndCanvasSplitPane.setDividerLocation(250);

        // The outermost split holds the left-and-canvas split plus the right palette.
        // showHidePanels collapses it to hide the palette.
        leftPanelCanvasAndRightPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanelAndCanvasSplitPane, rightPanel);
        leftPanelCanvasAndRightPanel.setOneTouchExpandable(true);
        leftPanelCanvasAndRightPanel.setDividerLocation(1250);

        //set the dividers proportionally once the panel has been laid out
        SwingUtilities.invokeLater(new Runnable() {
            // Runs after the pending layout, when the panes have real sizes. Proportional divider
            // locations are computed from the current size, so they would be wrong earlier.
            public void run() {
                // This call gives 70% of the left column's height to the device tree and 20% of
                // the width to the left panels. The palette then starts at 85% of the full width.
                leftPanelSplitPane.setDividerLocation(0.7);
                leftPanelAndCanvasSplitPane.setDividerLocation(0.2);
                leftPanelCanvasAndRightPanel.setDividerLocation(0.85);
            }
        });

        //we need the tabbed pane to understand which canvas we are looking at
        tabs.addChangeListener(new ChangeListener() {
            // Fires on every selection change, including the automatic selection of the first tab
            // added. addNewCanvas therefore fills canvases and scriptReaders before adding the
            // tab, so the lookups here succeed.
            public void stateChanged(ChangeEvent e) {
                if (!disabledTabChanged) {
                    JTabbedPane sourceTabs = (JTabbedPane) e.getSource();
                    int index = sourceTabs.getSelectedIndex();
                    // Both lookups use the tab title, so they give null for a tab added under a
                    // name missing from the maps.
                    currentBlockCanvas = canvases.get(sourceTabs.getTitleAt(index));
                    currentScriptReader = scriptReaders.get(sourceTabs.getTitleAt(index));

                    //I need to hide all local vars, then unhide those in this canvas
                    updateVariablesForFunction(sourceTabs.getTitleAt(index));
                }
            }

            // Only variables associated with the newly current canvas stay visible, so locals of
            // one function never show while another function's tab is open.
            private void updateVariablesForFunction(String functionName) {
                //hide all vars
                for (String varName : addedVariableBlocks.keySet()) {
                    sidePanelBottom.hideObject(varName);
                }

                //unhide those in this canvas
                for (String objectName : currentBlockCanvas.getAssociatedObject()) {
                    sidePanelBottom.showObject(objectName);
                }

                //reload the local var viewer to show the newly-shown variables
                sidePanelBottom.reload();
            }
        });

        // Fills the whole panel, with weight 1.0 in both directions and no insets, so the split
        // panes take all resizing.
        add(leftPanelCanvasAndRightPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
            0));

        //create the undoredo
        history = new UndoRedo();

        // The bindings capture history, so this must come after it is created.
        addKeyBindings();

        repaint();
        // Key bindings and layout are in place before the panel is shown.
        setVisible(true);
    }

    public OGScriptTextAreaContainer getOwner() {
        return owner;
    }

    /**
     * Creates a variable block for each argument and variable of the given function
     * 
     * @param functionName
     *            Name of the function
     */
    public void addVariableBlocksForFunction(String functionName) {
        // For each argument or variable of the named function, this defines an object block type
        // and places a block of it on the current canvas in a column at x=100. The y values are
        // 20, 100, 180 and so on, 80 pixels apart.
        Collection<FunctionArguments> args = FunctionsHandler.getSharedRegistry().getFunctionArgsAndVariables(
                functionName);
        // An unknown function yields null and adds nothing, not even a canvas resize.
        if (args != null) {
            int yPlacement = 0;
            for (FunctionArguments thisArg : args) {
                // The argument type maps to a variable type, ignoring case: spinner, integer and
                // number give Integer; checkbox and boolean give Boolean; any other type gives
                // String.
                String objectName = "String";
                if (thisArg.getType().toLowerCase().equals("spinner")
                        || thisArg.getType().toLowerCase().equals("integer")
                        || thisArg.getType().toLowerCase().equals("number")) {
                    objectName = "Integer";
                }
                if (thisArg.getType().toLowerCase().equals("checkbox")
                        || thisArg.getType().toLowerCase().equals("boolean")) {
                    objectName = "Boolean";
                }

                String varName = thisArg.getName();
                AddedObjectBlockMaker.getSharedRegistry().createNewObject(objectName, varName, Color.DARK_GRAY);
                // The block type name must match what AddedObjectBlockMaker just registered. For
                // an argument "count" of type number, the name is "count_Integer_variable".
                addNewBlock(thisArg.getName() + "_" + objectName + "_variable", 100, 80 * yPlacement + 20);
                yPlacement++;
            }
            // The canvas is resized once after all blocks are placed, so the last block at the
            // bottom stays reachable by scrolling.
            currentBlockCanvas.resizeCanvas();
        }
    }

    private Collection<String> createControlMenu() {
        // The right palette's context menu has a single "Add Function" entry.
        Collection<String> returnVal = new ArrayList<String>();
        //HERE, make this scan the BlockReader's list of external apis, controlBlocks, and functions rather than being hard-coded
        returnVal.add("Add Function");
        return returnVal;
    }

    private Collection<String> createLocalVarMenu() {
        Collection<String> returnVal = new ArrayList<String>();
        // One local-variable menu entry per object type known to BlockReader.
        for (String item : BlockReader.getSharedRegistry().getObjectNames()) {
            returnVal.add(item);
        }

        return returnVal;
    }

    private Collection<String> createDeviceMenu() {
        Collection<String> returnMenu = new ArrayList<String>();

        // The device menu runs from "Add Device from Basic Tree", through one "Add <name>" per
        // device, to "New Device Type" at the end.
        returnMenu.add("Add Device from Basic Tree");
        for (String item : BlockReader.getSharedRegistry().getDeviceNames()) {
            // Device names starting with "_" are left out of the menu.
            if (!item.startsWith("_")) {
                returnMenu.add("Add " + item);
            }
        }
        returnMenu.add("New Device Type");
        return returnMenu;

    }

    //creates the device discoverer
    private void readInBlockAPIsAndObjects() {
        // Must run after parentxml is assigned, since the discoverer keeps that reference.
        deviceDiscoverer = new DeviceDiscoverer(this, parentxml);
    }

    public DeviceDiscoverer getDeviceDiscoverer() {
        return deviceDiscoverer;
    }

    private void addKeyBindings() {
        // WHEN_IN_FOCUSED_WINDOW makes the shortcuts fire whenever the window has focus, even if a
        // child canvas or tree holds it. The menu shortcut mask is Ctrl on most platforms and
        // Command on macOS.
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "undo");
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "redo");
        // Keyboard undo/redo and the public undo/redo methods all go through UndoAction on the
        // same history.
        this.getActionMap().put("undo", new UndoAction(history, "undo", this));
        this.getActionMap().put("redo", new UndoAction(history, "redo", this));
    }

    /**
     * Remove previous function and replace with new one
     * 
     * @param script
     *            Complete script
     * @param function
     *            function name, or "Main"
     */
    public String updateScript(String script, String function) {
        // readInScript overwrites fullScript straight away, so clearing it here only matters if
        // that call fails.
        fullScript = null;
        return readInScript(script, function);
    }

    /**
     * Read in script (either function or main)
     * 
     * @param script
     *            Script to read in
     * @param function
     *            Current active function/tab
     */
    public String readInScript(String script, String function) {
        // Returns whatever the current ScriptReader returns for this script and function.
        String retVal = "";

        fullScript = script;
        //now reparse fullScript
        if (function.equals("Main")) {
            // Selecting tab 0 fires the tab listener, which makes Main's canvas and reader current
            // before the read below.
            tabs.setSelectedIndex(0);//the main function is always the first tab
        }
        // Parsing adds and connects many blocks, and each would call remember. With history off,
        // none of those steps is recorded.
        history.turnOff();
        // The read goes to currentScriptReader, so for a name other than "Main" the caller must
        // already have selected that function's tab.
        retVal = currentScriptReader.readScript(fullScript, function);

        history.turnOn();
        if (currentBlockCanvas != null) {
            currentBlockCanvas.resizeCanvas();
        }
        // Rebuilds the device tree, since the script may have introduced devices or parameters.
        reloadDevicesAndParameters();
        return retVal;
    }

    /**
     * 
     * Add block given type of block
     * 
     * @param blockType
     *            The block type
     * 
     */
    public Integer addNewBlock(String blockType) {
        // Places the block at x=10, 25 pixels below the lowest bottom edge on the current canvas,
        // or at y=100 if that is lower. For example, a block at y=100 with height 40 puts the new
        // one at y=165.
        int x, y;
        //place it below the lowest block on the current canvas
        x = 10;
        y = 100;
        for (Integer ID : getBlocksFromCurrentCanvas()) {
            Block block = getBlockFromID(ID);
            int yPos = block.getY() + block.getHeight() + 25;
            if (yPos > y) {
                y = yPos;
            }
        }
        return addNewBlock(blockType, x, y);
    }

    /**
     * Add block given type of block and x,y location
     * 
     * @param blockType
     *            The block type
     * @param x
     *            X location to place block
     * @param y
     *            Y location to place block
     */
    public Integer addNewBlock(String blockType, int x, int y) {
        // A null context makes the full overload use the owner's current context.
        return addNewBlock(null, blockType, x, y);
    }

    /**
     * 
     * Add block given context, type of block and x,y location
     * 
     * @param context
     *            The context to use when parsing the block
     * @param blockType
     *            The block type
     * @param x
     *            X location to place block
     * @param y
     *            Y location to place block
     */
    public Integer addNewBlock(ISimpleContext context, String blockType, int x, int y) {
        // The owner is marked dirty before any check, so a rejected block type still marks the
        // document changed.
        owner.markDirty();
        
        //if no context has been passed in, use the current context
        if (context == null) {
            context = getCurrentContext();
        }

        //block definition
        BlockDefinition blockDef = BlockReader.getSharedRegistry().getBlockDefinition(blockType, (IStyledElementContext) context,
                getContextFinder());
        // Returns -1 for an unknown type or a disabled definition, and the canvas stays as it was.
        if (blockDef == null) {
            return -1;
        }

        //if the block is meant to be disabled, don't add it
        if (blockDef.isDisabled()) {
            return -1;
        }

        //create block
        Block currentBlock = new Block(currentBlockCanvas, blockDef, null, sidePanelTop, deviceDiscoverer);
        //add the block and set its position
        blockObjects.add(currentBlock);
        blockIDs.put(currentBlock.getID(), currentBlock);
        
        // Finds the function name of the current canvas by comparing against every entry. That
        // name is stored so getBlockIDs can later group blocks by function.
        String canvasName = "none";
        for (String function : canvases.keySet()) {
            if (canvases.get(function).equals(currentBlockCanvas)) {
                canvasName = function;
            }
        }
        blocksCanvasName.put(currentBlock.getID(), canvasName);
        currentBlockCanvas.add(currentBlock);
        // Position is set after the block joins the canvas. Canvases use a null layout, so this
        // location stands.
        currentBlock.setLocation(x, y);
        // Clears any previous selection and selects only the new block.
        currentBlock.deselectAllBlocks();
        currentBlock.selectThisBlock();
        currentBlockCanvas.resizeCanvas();
        this.repaint();
        this.revalidate();
        this.doLayout();
        // Records the translated script after the add, unless history is off, as it is during
        // readInScript.
        remember();//REMEMBER the action
        return currentBlock.getID();
    }

    /**
     * Removes the block from the list, the map and the current canvas's components. Its
     * blocksCanvasName entry stays, but getBlockIDs skips it because the ID is no longer in
     * blockIDs.
     */
    public void deleteBlock(Integer blockID) {
        owner.markDirty();
        Block currentBlock = blockIDs.get(blockID);
        //remove the block from the list/hash
        blockObjects.remove(currentBlock);
        blockIDs.remove(blockID);
        //and delete the block from the jpanel
        currentBlockCanvas.remove(currentBlock);
    }

    //FUNCTIONS FOR TRANSLATION

    public Block getBlockFromID(Integer selectedID) {
        // Returns null for an unknown or deleted ID. Callers such as setBlockValue use the result
        // without a check.
        if (blockIDs.containsKey(selectedID)) {
            return blockIDs.get(selectedID);
        }
        return null;
    }

    public LinkedList<Block> getAllBlocks() {
        return blockObjects;
    }

    /**
     * 
     * Connect block1's connector to block2's connector Wrapper for BlockCanvas connect method
     * 
     * @param block1
     *            Block 1 ID
     * @param connector
     *            Connection region of block 1 ("Next", "Previous", "True", "False", "Value")
     * @param block2
     *            Block 2 ID
     * @param connector2
     *            Connection region of block 2 ("Next", "Previous", "True", "False", "Value")
     */
    public void connectBlocks(Integer block1, String connector, Integer block2, String connector2) {

        // Both IDs are resolved first. The connection is made on the current canvas, then
        // remembered for undo.
        Block blockOne = getBlockFromID(block1);
        Block blockTwo = getBlockFromID(block2);
        currentBlockCanvas.connect(blockOne, connector, blockTwo, connector2);
        remember();//REMEMBER the action
    }

    /**
     * Returns the translated JavaScript block string from the blocks created in the JPanel Wrapper for TranslatorBlockToJS.translateBlocks()
     * 
     * @return translated block as Java string
     */
    public String translateBlocks() {
    	// Cleared first, so getParamsAdded returns null while a translation is under way.
    	this.paramsAddedByVisualLogic = null;
        TranslatorBlockToJS translator = new TranslatorBlockToJS(this, this.textArea, this.acceptor);
        String script = translator.translateBlocks();
        Prettifier pretty = new Prettifier();
        // The parent editor shows the prettified text, but this method returns the unprettified
        // translation, which is what history stores.
        this.parent.setScriptText(pretty.prettify(script));
        // Captured after translation, so it reflects only this run.
        paramsAddedByVisualLogic = translator.getParamsAdded();
        return script;
    }

    public HashMap<String, ArrayList<String>> getParamsAdded(){
    	return paramsAddedByVisualLogic;
    }
    
    /**
     * Returns a function by name
     * 
     * @param functionName
     *            Name of function to translate
     * @return translated block function as Java string
     */
    public String translateBlocks(String functionName) {
        // Translates one function without prettifying, updating the parent editor or recording
        // added parameters.
        TranslatorBlockToJS translator = new TranslatorBlockToJS(this, this.textArea, this.acceptor);
        return translator.translateBlocks(functionName);
    }

    /**
     * 
     * Show or hide the side panels
     * 
     */
    public void showHidePanels() {
        // Hiding saves both divider pixel positions: currentRightSplitLocation holds the
        // left-panel divider and currentSplitLocation the outer one. Showing restores them
        // exactly.
        if (panelsShown) {
            currentRightSplitLocation = leftPanelAndCanvasSplitPane.getDividerLocation();
            currentSplitLocation = leftPanelCanvasAndRightPanel.getDividerLocation();
            // The palette is collapsed at once. The left panels are collapsed on a later event,
            // after the outer split has laid out again.
            leftPanelCanvasAndRightPanel.setDividerLocation(1.0);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    leftPanelAndCanvasSplitPane.setDividerLocation(0.0);
                }
            });
            panelsShown = false;
        } else {
            leftPanelAndCanvasSplitPane.setDividerLocation(currentRightSplitLocation);
            leftPanelCanvasAndRightPanel.setDividerLocation(currentSplitLocation);
            panelsShown = true;
        }
    }

    /**
     * Gets all blocks, keyed by ID.
     * 
     * @returns Map of block IDs to blocks
     */
    public HashMap<Integer, Block> getBlocks(String functionName) {
        // Returns the live ID map for all functions, so callers see and can alter later changes.
        return blockIDs;
    }

    public void setBlockValue(Integer blockID, String argument, String value) {
        Block blockToSet = getBlockFromID(blockID);
        blockToSet.setValueOfAttribute(argument, value);
    }

    public void moveAllBlocks(int dx, int dy) {
        // Shifts every block on the current canvas only. Other functions' canvases do not move.
        currentBlockCanvas.moveAllBlocks(dx, dy);
    }

    /**
     * Automatically arranges the blocks on the current canvas
     * 
     */
    public void autoArrange() {
        // The arranger works through this editor's accessors. The canvas is resized after it moves
        // blocks, so their new positions fit.
        AutoArrange AR = new AutoArrange(this);

        AR.doArrange();
        currentBlockCanvas.resizeCanvas();
        remember();//REMEMBER the action
    }

    public void close() {
        // Releases the device discoverer, then each block. close is the IMustBeClosed hook.
        if (deviceDiscoverer != null) {
            deviceDiscoverer.close();
        }
        for (Block block : blockObjects) {
            block.close();
        }
    }

    public void clearAll() {
        // Blocks are deleted first, while every function canvas is still in canvases, so blocks on
        // non-Main canvases are removed from them too.
        deleteAllBlocks();
        int count = tabs.getTabCount();
        // Always removes index 1. Each removal shifts the next tab into that slot, so count-1
        // removals leave only "Main" at index 0.
        for (int i = 1; i < count; i++) {//don't count the one at 0, skip the first (which is "Main")
            tabs.removeTabAt(1);//the one after clearing will take the place of the currently removed
        }

        Collection<String> toRemove = new ArrayList<String>();

        // Every canvas is cleared, but only non-Main names are collected. They are removed after
        // the loop, because removing while iterating the key set would throw
        // ConcurrentModificationException.
        for (String function : canvases.keySet()) {
            canvases.get(function).clearAll();
            if (!"Main".equals(function)) {
                toRemove.add(function);
            }
        }
        for (String function : toRemove) {
            canvases.remove(function);
        }

        blockObjects.clear();
        blockIDs.clear();
        for (String function : scriptReaders.keySet()) {
            scriptReaders.get(function).clearAll();
        }
        // The selection set is static and shared, so it is emptied here along with the shared
        // registries below.
        Block.currentlySelectedID.clear();
        sidePanelBottom.clearAll();
        sidePanelTop.clearSearch();
        rightPanel.clearSearch();
        rightPanel.clearFunctions();
        FunctionsHandler.getSharedRegistry().clearAll();
        AddedObjectBlockMaker.getSharedRegistry().clearCreatedObjects(); 
        functionsToAdd.clear();
        // Ends with an empty text area, matching the now empty canvases.
        textArea.setText("");
    }

    public void deleteAllBlocks() {
        // Iterates a copy of the IDs, since deleting one block can remove others from blockIDs,
        // such as a variable's blocks.
        Set<Integer> keys = new HashSet<Integer>(blockIDs.keySet());
        for (Integer ID : keys) {
            for (String function : canvases.keySet()) {
                // Stops scanning canvases for this ID once an earlier deletion has already removed
                // it.
                if (!blockIDs.containsKey(ID))
                    break; // already deleted with a variable
                BlockCanvas thisCanvas = canvases.get(function);
                // Each canvas is asked to delete the ID. The false flag is passed on to
                // BlockCanvas.deleteBlock as given.
                thisCanvas.deleteBlock(ID, false);
                thisCanvas.remove(getBlockFromID(ID));
            }
        }

        blockIDs.clear();
        blockObjects.clear();
        // With history on, this records the empty translation, so undo can restore the blocks.
        remember();//REMEMBER the action
    }

    public void remember() {
        //record the script translated from the blocks in the history
        if (history.isOn()) // not while a script is read in or an undo reloads one
            history.remember(new TranslatorBlockToJS(this, textArea, acceptor).translateBlocks());
    }

    public void goBack() {
        // Moves the history back one step without reloading the canvas. UndoAction does the full
        // undo.
        history.goBack();
    }

    public void search(String searchText) {
        // Repeating the same text advances to the next match, while new text starts again at the
        // first. With three matches, four searches select matches 0, 1, 2, then 0 again.
        if (searchText.equals(lastSearchText)) {
            currentSearchIndex++;
        } else {
            currentSearchIndex = 0;
        }
        lastSearchText = searchText;
        // The previous selection is cleared so only the current match ends up selected.
        Block.currentlySelectedID.clear();
        int i = 0;
        int found = 0;
        for (Integer ID : blockIDs.keySet()) {
            Block block = getBlockFromID(ID);
            // Blank text un-dims every block and selects nothing. Non-matching blocks are dimmed
            // otherwise.
            if (searchText.trim().equals("") || searchText == null) {
                block.unDim();
            } else if (block.containsText(searchText)) {
                block.unDim();
                // Matches are counted in blockIDs key order, so "next" follows the map's iteration
                // order, not screen position.
                if (i == currentSearchIndex) {
                    block.selectThisBlock();
                    scrollTo(block);
                }
                i++;
                found++;
            } else {
                block.dim();
            }
        }
        // After the last match, or when there are none, the index drops to -1 so the next
        // identical search increments it back to 0.
        if (currentSearchIndex >= found - 1) {
            currentSearchIndex = -1;
        }
        this.repaint();
    }

    public void scrollTo(Block block) {
        // Scrolls the current canvas just enough to bring the block into view with a 10-pixel
        // margin.
        Rectangle blockbounds = block.getBounds();

        Rectangle scrollBounds = currentBlockCanvas.getVisibleRect();
        // newBounds is the same Rectangle as scrollBounds, so the min/max values are read before
        // it is changed.
        Rectangle newBounds = scrollBounds;

        int maxXSeen = (scrollBounds.x + scrollBounds.width);
        int minXSeen = scrollBounds.x;
        int maxYSeen = (scrollBounds.y + scrollBounds.height);
        int minYSeen = scrollBounds.y;

        int newX = newBounds.x;
        int newY = newBounds.y;

        //set the x
        if (blockbounds.x < minXSeen) {
            // If the block is off the left, the view starts 10 pixels before it.
            newX = blockbounds.x - 10;
        }
        if ((blockbounds.x + blockbounds.width) > maxXSeen) {
            // If it sticks out on the right, the view shifts by the overhang plus 10. With a view
            // at x=0 and width 500, a block at x=480 with width 60 overhangs by 40, so newX is 50.
            int difference = (blockbounds.x + blockbounds.width) - maxXSeen;
            newX = (newBounds.x + difference) + 10;
        }

        //now, we have to set the Y
        if (blockbounds.y < minYSeen) {
            // The vertical rules mirror the horizontal ones.
            newY = blockbounds.y - 10;
        }
        if ((blockbounds.y + blockbounds.height) > maxYSeen) {
            int difference = (blockbounds.y + blockbounds.height) - maxYSeen;
            newY = (newBounds.y + difference) + 10;
        }

        newBounds.setBounds(newX, newY, newBounds.width, newBounds.height);

        // Asks the canvas's scroll pane to show the adjusted rectangle.
        currentBlockCanvas.scrollRectToVisible(newBounds);
    }

    public void addBlockObject(Block currentBlock) {
        // Registers a block created elsewhere. addBlockID must also be called so the block has an
        // ID entry and a function name, as addNewBlock gives it.
        blockObjects.add(currentBlock);
    }

    public void addBlockID(Integer id, Block currentBlock) {
        blockIDs.put(id, currentBlock);
        
        // Tags the block with the current canvas's function name, the same way addNewBlock does,
        // or "none" if that canvas is not in canvases.
        String canvasName = "none";
        for (String function : canvases.keySet()) {
            if (canvases.get(function).equals(currentBlockCanvas)) {
                canvasName = function;
            }
        }
        blocksCanvasName.put(id, canvasName);
    }

    public void createNewObjectInSidePanel(String objectType, String varName) {
        // Variable block names use the form "name (Type)", for example "count (Integer)". The tab
        // listener hides and shows by that name.
        String blockName = varName + " (" + objectType + ")";
        // Recorded with an empty function name. The tab listener needs only the key in order to
        // hide the variable.
        addedVariableBlocks.put(blockName, "");

        // Associating with the current canvas keeps the variable visible while that function's tab
        // is selected.
        currentBlockCanvas.associateObject(blockName, objectType);
        sidePanelBottom.showObject(blockName);
        sidePanelBottom.createNewObject(objectType, varName);
    }

    public IStyledElementContext getCurrentContext() {
        return owner.getCurrentContext();
    }

    /**
     * Same path as the keyboard binding, with a synthetic ACTION_PERFORMED event from this panel.
     */
    public void undo() {
        UndoAction action = new UndoAction(history, "undo", this);
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public void redo() {
        UndoAction action = new UndoAction(history, "redo", this);
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public void removeBlocksWithTitle(String title) {
        // Collects the IDs first and deletes afterwards, because deleting while iterating blockIDs
        // would change the map under the loop.
        ArrayList<Integer> toDelete = new ArrayList<Integer>();
        for (Integer ID : blockIDs.keySet()) {
            Block thisBlock = getBlockFromID(ID);
            if (thisBlock.getDefinition().getTitle().equals(title)) {
                toDelete.add(ID);
            }
        }
        for (Integer ID : toDelete) {
            // Deletion goes through the current canvas, whichever canvas each block was added to.
            currentBlockCanvas.deleteBlock(ID, true);
        }
        // The definition is removed from the registry as well, so the title can no longer be added
        // as a new block.
        BlockReader.getSharedRegistry().removeDefinitionTitle(title);
        this.repaint();
    }

    //this is called when adding a block to a function either from the syntax editor or from user input
    public void addNewObject(String objectName, String varName, Color setColor) {
        // Registers the block type, the side-panel entry and the function-local object for the
        // current canvas's function.
        AddedObjectBlockMaker.getSharedRegistry().createNewObject(objectName, varName, setColor);
        sidePanelBottom.createNewObject(objectName,varName);
        FunctionArguments thisObject = new FunctionArguments();
        thisObject.setName(varName);
        thisObject.setType(objectName);
        //Now that you've created it, add it as a local object to the current function
        FunctionsHandler.getSharedRegistry().addObjectToFunction(thisObject, currentBlockCanvas.getName());

        String blockName = varName + " (" + objectName + ")";
        // The first function to declare a variable name keeps ownership in addedVariableBlocks. A
        // later declaration elsewhere only associates it with that canvas.
        if (!addedVariableBlocks.containsKey(blockName)) {
            addedVariableBlocks.put(blockName, currentBlockCanvas.getName());
        }

        currentBlockCanvas.associateObject(blockName, objectName);
        sidePanelBottom.showObject(blockName);

    }

    //need to do this when user deletes a local variable from the source editor
    public void removeVariableFromTranslator(String varName) {
        // Only the current canvas's association is removed. The variable block type and side-panel
        // entry stay.
        currentBlockCanvas.unAssociateObject(varName);
    }

    public void deleteVariable(String varName) {
        // Removes the entry from the local-variable panel with the true flag passed through, then
        // marks the document changed.
        sidePanelBottom.deleteObject(varName, true);
        owner.markDirty();
    }

    public IContextFinder getContextFinder() {
        // parentxml serves as the context finder for block definitions and ID lists.
        return parentxml;
    }

    public String[] getPanelElementIDs() {
        return parentxml.getListOfIDs(acceptor);
    }

    public void addNewEquipmentContext(String contextType, String objectID, String objectType, String id,
            Device mydevice, String nkDeviceName, boolean addSubscription) {
        // Forwards only contextType, objectID, objectType, the device and the subscription flag to
        // parentxml.
        parentxml.addContext(contextType, objectID, objectType, mydevice, addSubscription);
    }

    public void createNewDeviceInSidePanel(String deviceType, String deviceName) {
        sidePanelTop.createNewDevice(deviceType, deviceName);
    }

    public void addDeviceAPIIncludes(String deviceType) {

        // A null device type adds no API include.
        if (deviceType == null) {
            return;
        }
        parentxml.addDeviceAPIforDeviceType(deviceType);
    }

    public void setIconSize(String inSize) {
        // The size is set on Block statically, so it applies to every block on every canvas.
        Block.setIconSize(inSize);
        this.repaint();
    }

    public void reloadDevicesAndParameters() {
        // Rebuilds the tree from the discoverer's current model. The first argument is true here,
        // unlike the false used when the tree was first built.
        sidePanelTop.reload(deviceDiscoverer.getDeviceAndParametersTreeModel(true, true, true));
    }

    public void setOwner(OGScriptTextAreaContainer inOwner) {
        // Updates only parentxml's owner. This editor's own owner field stays unchanged.
        parentxml.setOwner(inOwner);
    }

    public void editFunction(String functionName, FunctionDefinition newFunc) {
        // Registers the changed definition with the true flag and queues the function so
        // addFunctionCanvases rereads it.
        FunctionsHandler.getSharedRegistry().AddFunction(functionName, newFunc, true);
        functionsToAdd.add(functionName);
    }

    //this is called when adding a function from a tag or by user-entered function
    public void addFunction(String functionName, FunctionDefinition newFunc) {
        addFunction(functionName, newFunc, false, null, "");
    }

    /**
     * API functions become blocks under blockName in the device tree at itemClicked. Other
     * functions go into the right palette. Both kinds use the block name "function_" plus the
     * function name and are queued for their own canvas.
     */
    public void addFunction(String functionName, FunctionDefinition newFunc, Boolean APIFunction, TreePath itemClicked, String blockName) {
        //blockName is only used if the function is an API function

        //First, make it into a block, for use in the functions
        if (APIFunction) {
            AddedFunctionBlockMaker.getSharedRegistry().createNewFunctionBlock(newFunc, blockName);
        } else {
            AddedFunctionBlockMaker.getSharedRegistry().createNewFunctionBlock(newFunc);
        }
        if (APIFunction) {
            sidePanelTop.addFunctionToTree(blockName, "function_" + functionName, itemClicked);
        } else {
            rightPanel.addFunctionToTree(functionName, "function_" + functionName);
        }
        // The handler is told whether this is an API function, so it can separate API functions
        // from local ones.
        FunctionsHandler.getSharedRegistry().AddFunction(functionName, newFunc, APIFunction);

        functionsToAdd.add(functionName);
    }

    public void addVariablesForFunction(String functionName) {
        // Like addVariableBlocksForFunction, but it registers each argument as a local variable on
        // the current canvas instead of placing blocks. The type mapping is the same.
        Collection<FunctionArguments> args = FunctionsHandler.getSharedRegistry().getFunctionArgsAndVariables(
                functionName);
        if (args != null) {
            for (FunctionArguments thisArg : args) {
                String objectName = "String";
                if (thisArg.getType().toLowerCase().equals("spinner")
                        || thisArg.getType().toLowerCase().equals("integer")
                        || thisArg.getType().toLowerCase().equals("number")) {
                    objectName = "Integer";
                }
                if (thisArg.getType().toLowerCase().equals("checkbox")
                        || thisArg.getType().toLowerCase().equals("boolean")) {
                    objectName = "Boolean";
                }

                String varName = thisArg.getName();
                String blockName = varName + " (" + objectName + ")";
                sidePanelBottom.showObject(varName);
                addNewObject(objectName, varName, Color.GRAY);
                // A non-empty returned name is recorded against functionName the first time and
                // the panel is reloaded. An empty name leads to another createNewObject call.
                String createdObjectName = sidePanelBottom.createNewObject(objectName, varName);

                currentBlockCanvas.associateObject(blockName, objectName);
                sidePanelBottom.showObject(blockName);

                if (createdObjectName.length() > 0) {
                    if (!addedVariableBlocks.containsKey(createdObjectName)) {
                        addedVariableBlocks.put(createdObjectName, functionName);
                    }
                    sidePanelBottom.reload();
                } else {
                    sidePanelBottom.createNewObject(objectName, varName);
                }
            }
        }
    }

    /**
     * Only the block type is created. The function is not queued, gets no canvas and is not
     * registered with FunctionsHandler.
     */
    public void addAPIFunction(String functionName, FunctionDefinition newFunc) {
        //create the block for the function
        //do not add it to the functions handler
        AddedFunctionBlockMaker.getSharedRegistry().createNewFunctionBlock(newFunc);
    }

    public String addFunctionCanvases() {
        // readInScript turns history back on at its end, so after each iteration history is on
        // again until the next readInScript turns it off.
        history.turnOff();
        String retVal = "";
        for (String name : functionsToAdd) {

            this.repaint();
            // addNewCanvas does nothing for a name that already has a canvas, so queued functions
            // that were seen before keep their canvases.
            addNewCanvas(name);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.getTitleAt(i).equals(name)) {
                    // Selecting the tab fires the listener, so the following readInScript goes to
                    // this function's reader and canvas.
                    tabs.setSelectedIndex(i);
                }
            }
            // Returns the result of the last function read, or "" if nothing is queued.
            retVal = readInScript("", name);
        }
        history.turnOn();
        return retVal;
    }

    public void addNewCanvas(String function) {
        // Idempotent: a function name with a canvas keeps its existing canvas and reader.
        if (canvases.containsKey(function)) {
            return;
        }
        BlockCanvas newBlockCanvas = new BlockCanvas(this);
        // Null layout, so blocks keep the positions passed to setLocation.
        newBlockCanvas.setLayout(null);
        newBlockCanvas.setName(function);

        ScriptReader newScriptReader = new ScriptReader(this, newBlockCanvas, sidePanelTop, deviceDiscoverer);
        // Main is made current directly, without relying on the tab listener.
        if (function.equals("Main")) {
            currentBlockCanvas = newBlockCanvas;
            currentScriptReader = newScriptReader;
        }
        // Both maps are filled before the tab is added, because adding the first tab selects it
        // and triggers the listener's lookup by title.
        canvases.put(function, newBlockCanvas);
        scriptReaders.put(function, newScriptReader);
        JScrollPane newMainScroll = new JScrollPane(newBlockCanvas);
        tabs.add(function, newMainScroll);
    }

    public Collection<Integer> getBlockIDs(String functionName) {
        // Returns the IDs tagged with this function that are still in blockIDs. Entries left in
        // blocksCanvasName by deleteBlock are filtered out here.
        Collection<Integer> returnVal = new ArrayList<Integer>();
        for (Integer id : blocksCanvasName.keySet()) {
            if (blocksCanvasName.get(id).equals(functionName)) {
                if (blockIDs.containsKey(id)) {
                    returnVal.add(id);
                }
            }
        }
        return returnVal;
    }

    public Collection<Integer> getBlocksFromCurrentCanvas() {
        // The canvas name is the function name set in addNewCanvas, which is the same value
        // addNewBlock stored in blocksCanvasName.
        return getBlockIDs(this.currentBlockCanvas.getName());
    }

    public void markDirty() {
        // Unlike the other dirty marks in this class, this one allows a null owner.
        if (owner != null) {
            owner.markDirty();
        }
    }

    public void selectTab(String newFunc) {
        // The last tab with a matching title is selected. With no match the selection stays as it
        // was.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTitleAt(i).toString().equals(newFunc)) {
                tabs.setSelectedIndex(i);
            }
        }
    }

    public void replaceFunction(FunctionDefinition previousFunctionDef, FunctionDefinition newFunc) {
        //What needs to be done:
        //1) replace the function block
        //2) replace the function in the functionsHandler
    }

    public void resizeCanvas() {
        currentBlockCanvas.resizeCanvas();
    }

    public void removeFunction(String functionName) {
        // Removes the function's tab, canvas, blocks, palette entry and handler registration, then
        // deletes call blocks titled with the function name from the other canvases.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTitleAt(i).toString().equals(functionName)) {
                tabs.removeTabAt(i);
            }
        }
        canvases.remove(functionName);
        
        // Iterates a copy of the keys so entries can be removed inside the loop. The block
        // returned by blockIDs.remove is then removed from blockObjects.
        for (Integer id : new ArrayList<Integer>(blocksCanvasName.keySet())) {
            if (blocksCanvasName.get(id).equals(functionName)) {
                blocksCanvasName.remove(id);
                blockObjects.remove(blockIDs.remove(id));
            }
        }
        rightPanel.removeFunction(functionName);
        FunctionsHandler.getSharedRegistry().RemoveFunction(functionName);
        functionsToAdd.remove(functionName);
        // Runs after the function's own blocks are removed from the maps, so it scans only the
        // blocks left on other canvases.
        removeBlocksWithTitle(functionName);
        owner.markDirty();

    }

    public Collection<String> getObjectNamesForCanvas(String functionName) {
        // An unknown function yields an empty list, not null.
        if (canvases.containsKey(functionName)) {
            return canvases.get(functionName).getAssociatedObject();
        } else {
            return new ArrayList<String>();
        }
    }

    public void printBlockConnections() {
        // Prints each block's connections, in blockIDs key order.
        for (int id : blockIDs.keySet()) {
            Block thisBlock = blockIDs.get(id);
            thisBlock.printConnections();
        }
    }

    public void turnOffHistory() {
        history.turnOff();
    }

    public void turnOnHistory() {
        history.turnOn();
    }

    public int getSelectedTab() {
        return tabs.getSelectedIndex();
    }

    public void setSelectedTab(int currentTab) {
        // Indexes at or past the tab count are ignored.
        if (currentTab < tabs.getTabCount()) {
            tabs.setSelectedIndex(currentTab);
        }
    }

    public String getObjectTypeForCanvas(String functionName, String varName) {
        // An unknown function yields "".
        if (canvases.containsKey(functionName)) {
            return canvases.get(functionName).getAssociatedObjectType(varName);
        } else {
            return "";
        }
    }

    public void removeBlocksForDevice(String contextID) {
        ArrayList<Integer> toDelete = new ArrayList<Integer>();
        for (Integer ID : blockIDs.keySet()) {
            Block thisBlock = getBlockFromID(ID);
            // Matches by name prefix. With contextID "dev", definitions named "devX" or
            // "param_devX" are both deleted.
            if (thisBlock.getDefinition().getName().startsWith(contextID)
                    || thisBlock.getDefinition().getName().startsWith("param_" + contextID)) {
                toDelete.add(ID);
            }
        }
        for (Integer ID : toDelete) {
            // As in removeBlocksWithTitle, IDs are collected first and deleted through the current
            // canvas.
            currentBlockCanvas.deleteBlock(ID, true);
        }
        this.repaint();
    }

    public void updateFunctionDefinition(String deviceName, String name, String label, String script) {
    }

    public String extractAndSaveAPIFunctionsFromTextEntry(String text) {
        // A fresh translator is built for each call, bound to this editor's text area and
        // acceptor.
        TranslatorBlockToJS translator = new TranslatorBlockToJS(this, this.textArea, this.acceptor);
        
        return translator.extractAndSaveAPIFunctionsFromTextEntry(text);
    }

    public void addFunctionToDeviceAPI(String deviceName, String functionName, String label, String functionText) {
        // Device API function blocks are named "function_" plus the function name, both in
        // parentxml and in the BlockReader registry.
        parentxml.addFunctionToDeviceAPI(deviceName, functionName, "function_" + functionName,
                functionText);
        BlockReader.getSharedRegistry().addFunctionToDeviceAPIBlocks(deviceName, "function_" + functionName);
    }

    public void editAPIFunction(TreePath itemClicked) {
        // Expects at least three path levels. The grandparent node's text holds the device type in
        // parentheses, so "Lamp (TypeA)" and "toggle" give "TypeA" and "TypeA_toggle". A label
        // without both "(" and ")" makes substring throw StringIndexOutOfBoundsException.
        String functionName = itemClicked.getLastPathComponent().toString();
        String deviceName = itemClicked.getParentPath().getParentPath().getLastPathComponent().toString();
        deviceName = deviceName.substring(deviceName.lastIndexOf("(") + 1, deviceName.lastIndexOf(")"));
        functionName = deviceName + "_" + functionName;
        String functionContent = DeviceCreator.getSharedRegistry().getFunctionTextForDevice(deviceName, functionName);
        //from this point, we have the name of the function, and the content of the function in the function text
        //Now, we need to add that function content to the script as it current stands
        String currentScript = this.parent.getScript(false);
        // The stored function text goes before the current script, separated by a blank line.
        currentScript = functionContent + "\n\n" + currentScript;
        //recalculate the version checksum so that you can open the version in the API panel
        TranslatorBlockToJS translator = new TranslatorBlockToJS(this, this.textArea, this.acceptor);
        // The checksum is recalculated after prepending, since the script text changed.
        currentScript = translator.recalculateChecksum(currentScript);        
        //set the script
        parent.setScript(ScriptType.API, currentScript, owner.getChildWindowParent()); 
        
    }

    public void deleteAPIFunction(TreePath itemClicked) {
        String functionName = itemClicked.getLastPathComponent().toString();
        // Parses the device type and full function name the same way as editAPIFunction.
        String deviceName = itemClicked.getParentPath().getParentPath().getLastPathComponent().toString();
        deviceName = deviceName.substring(deviceName.lastIndexOf("(") + 1, deviceName.lastIndexOf(")"));
        functionName = deviceName + "_" + functionName;
        //display confirmation dialog
        int returnVal = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to delete this API function for the " + deviceName + " device type.\n"
                    + "All devices of this type will no longer have this function.", "Delete the API function?",
            JOptionPane.YES_NO_OPTION);
        //if user selects, yes, delete it
        if (returnVal != JOptionPane.YES_OPTION) {
            // Anything but Yes, including closing the dialog, deletes nothing.
            return;
        }
        //now that we've confirmed, go do it
        //(1.) --remove the function from devicecreator
        DeviceCreator.getSharedRegistry().removeFunctionTextForDevice(deviceName, functionName,
                "function_" + functionName);
        //(2.) --remove all functions from functionshandler
        FunctionsHandler.getSharedRegistry().RemoveFunction(functionName, true);
        // The function is also removed from the queue, so addFunctionCanvases does not recreate
        // its tab.
        functionsToAdd.remove(functionName);
        //(3.) --remove the function block from blockreader
        BlockReader.getSharedRegistry().deleteFunctionToDeviceAPIBlocks(deviceName, "function_" + functionName);
        //(4.) --remove it from parentxml
        parentxml.addFunctionToDeviceAPI(deviceName, functionName, "function_" + functionName, "");
        //(5.) --remove it from the device tree
        sidePanelTop.removeFunction(itemClicked);
        //(6.) --remove the tab
        int count = tabs.getTabCount();
        int toRemove = -1;
        // Starts at 1 so the Main tab is never removed. If several tabs match, the last one is
        // removed.
        for (int i = 1; i < count; i++) {
            if (tabs.getTitleAt(i).equals(functionName)) {//don't count the one at 0, skip the first (which is "Main")
                toRemove = i;
            }
        }
        if (toRemove >= 0) {
            tabs.removeTabAt(toRemove);
        }
    }

    public void updateBlocks() {
        // Refreshes every block's title, across all canvases, since blockObjects spans all
        // functions.
        for (Block block : blockObjects) {
            block.updateTitle();
        }
    }

    public void setAutoSubscribe(boolean selected) {
        // The auto-subscribe setting is kept by the parent script editor. This only forwards it.
        parent.setAutoSubscribe(selected);
    }

}
