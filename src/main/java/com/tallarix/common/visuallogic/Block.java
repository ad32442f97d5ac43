/*
 * Builds one editable block for a visual logic canvas as a Swing panel. The panel's rows come from
 * a BlockDefinition and are placed in a GridBagLayout, while paintComponent draws the body, title
 * and connectors. Each paint also refills myAreas (hit rectangles) and areasPoints (line anchors),
 * which mouse handling and the canvas read back by connector name, such as "topflow", "external_A"
 * or "statement_S". Connections live in three maps keyed by that name, and widget values are read
 * and written through internalWidgets. ID counters, the selection list and the icon size are
 * static, so they are shared by all blocks. Extendable arguments and statements grow a new gray
 * placeholder row when the last one is used, and drop it again when the one before is emptied or
 * disconnected.
 */
package com.tallarix.common.visuallogic;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.widgets.ComboTree;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.blocks.CommentPopUpMenu;
import com.tallarix.common.visuallogic.blocks.ParameterInfo;
import com.tallarix.common.visuallogic.canvas.BlockCanvas;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockSuperClass;
import com.tallarix.common.visuallogic.sidepanels.DeviceDiscoverer;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ITreeSelectionRestore;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.TreeRestoreModelListener;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.swingbean.tree.AbstractTreeModel;
import com.tallarix.swingbean.tree.RestoringJTree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 *	A Block is a panel on the visual logic canvas. It has input arguments, an optional output, and statement connectors.
 *	
 *	Blocks can be connected together graphically; the connections represent script flow. 
 */
public class Block extends JPanel implements MouseInputListener, KeyListener, ITreeSelectionRestore, IMustBeClosed {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Last on-screen mouse position, set on press and moved on each drag so that mouseDragged can
	 * work out the step since the previous event.
	 */
	private int x;
	private int y;
	/**
	 * Set once by assignBlockID. It is the value stored in the shared selection list, and it is
	 * the number other blocks report as "ID:<n>" for a connection.
	 */
	private Integer ID;

	/**
	 * Holds one parameter choice from the parameter tree. createParamSelectionInfoString writes it
	 * as "context&oid[index]" and parseParamSelectionInfo reads that text back.
	 */
	protected static class ParameterSelectionInfo {
		private String contextID;
		private ObjectID oid;
		private int index;
		public ParameterSelectionInfo(String contextID, ObjectID oid, int index) {
			super();
			this.contextID = contextID;
			this.oid = oid;
			this.index = index;
		}
		
		/**
		 * Uses the same three fields as equals, so equal selections hash alike; a null field adds
		 * 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((contextID == null) ? 0 : contextID.hashCode());
			result = prime * result + index;
			result = prime * result + ((oid == null) ? 0 : oid.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			// The class must match exactly, so a subclass instance is never equal to this one.
			// Null fields compare equal only to null.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ParameterSelectionInfo other = (ParameterSelectionInfo) obj;
			if (contextID == null) {
				if (other.contextID != null)
					return false;
			} else if (!contextID.equals(other.contextID))
				return false;
			if (index != other.index)
				return false;
			if (oid == null) {
				if (other.oid != null)
					return false;
			} else if (!oid.equals(other.oid))
				return false;
			return true;
		}
		
	}
	
	/**
	 * This keeps track of the selected parameter for a node block.
	 *
	 */
	protected static class ParameterTreeSelectionListener implements TreeSelectionListener {

		/**
		 * The tree model that turns a selected TreePath into its context id, parameter info and
		 * index.
		 */
		private final VisualLogicTreeModel model;
		
		protected ParameterTreeSelectionListener(VisualLogicTreeModel model) {
			this.model = model;
		}
		
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// Writes the selection into the shared ParameterInfo registry, keyed by the path's
			// toString text. Nothing is recorded when there is no lead path or when the node has
			// no parameter info.
			TreePath selection = e.getNewLeadSelectionPath();
			if (selection != null) {
				String contextID = model.getContextID(selection);
				BasicParamInfo bpi = model.getBasicParamInfoAt(selection);
				if (bpi == null) {
					return;
				}
				int index = model.getParameterIndexAt(selection);
				// A negative index is stored as 0, the same clamp that
				// createParamSelectionInfoString applies.
				if (index < 0) {
					index = 0;
				}
				ParameterInfo.getSharedRegistry().setTreePathContext(selection.toString(), contextID);
				ParameterInfo.getSharedRegistry().setTreePathOID(selection.toString(), bpi.getOid());
				ParameterInfo.getSharedRegistry().setTreePathParamIndex(selection.toString(), index);
			} 
		}

	}
	
	/**
	 * Transparent margins around the drawn body; connectors are painted inside them. The body runs
	 * from leftSpace to width - rightSpace, and from topSpace to totalBlockHeight - bottomSpace.
	 */
	private int topSpace = 7;
	private int bottomSpace = 50;
	private int leftSpace = 18;
	private int rightSpace = 50;
	private int bottomInsideSpace = 3;
	private int topInsideSpace = 3;
	/**
	 * Grown by each make* step as rows are added, then recomputed from row counts by
	 * resizeToHeight.
	 */
	private int totalBlockHeight = 0;
	private int titleHeight = 20;
	private int archeight = 10;
	/**
	 * Height of one attribute or statement row. adjustWidth raises it to 31 for large fonts.
	 */
	private int barHeight = 24;
	/**
	 * Next free GridBag row on the left side. Rows 0 to 2 hold the top spacer, the title bar and
	 * the inside spacer, so the first attribute lands on row 3.
	 */
	private int currentGridY = 0;
	/**
	 * Full panel width including both margins. It can be changed by the definition, large fonts,
	 * spinner typing, setBlockWidth or dragging the resize handle.
	 */
	private int width = 175;
	/**
	 * Once the user drags the resize handle, didUserResize is set and spinner typing can only
	 * widen the block past resizedWidth, never narrow it.
	 */
	private int resizedWidth;
	private boolean didUserResize;
	private BlockCanvas inMainPanel;
	private BlockDefinition thisBlockDefinition;
	private DeviceDiscoverer deviceDiscoverer;
	
	/**
	 * Static, so every block in the process draws new IDs from the same counters.
	 */
	private static int currentID = 1000;
	private static int maxID = 1000;
	
	/**
	 * Area key found by the last whatWasClicked call. mouseDragged reads it to choose between
	 * moving, resizing and dragging a connection, and mouseReleased resets it to "nothing".
	 */
	private String currentlyClicked = "nothing";
	
	/**
	 * Debug switches: one paints the hit rectangles, the other makes the spacer and label
	 * components opaque so their bounds show.
	 */
	private boolean _debug_DrawDropAreas = false;
	private boolean _debug_ShowOpaque = false;
	
	/**
	 * Shows the gray icon while the block has no comment and the normal icon once addComment
	 * stores non-blank text.
	 */
	private final JButton editButton = new JButton();
	private ImageIcon editImg = null;
	private ImageIcon editImgGray = null;
	
	private String comments = "";
	/**
	 * When true, adjustColor paints with alpha 32 instead of 255.
	 */
	private boolean dim = false;
	private GridBagLayout myLayout;
	private JLabel spacerBottomInside;
	private JLabel spacerBottomRight;
	/**
	 * Suffix counters for extended copies. Attributes become "A_1", "A_2" and so on; statements
	 * use extendStatementCount, which starts at 0.
	 */
	private Integer extendArgumentCount = 0;
	private Integer extendStatementCount = 0;
	private AvailableBlockSuperClass deviceViewer = null;

	private BufferedImage bottomRightIcon;
	/**
	 * Static and read on every resize and paint, so a change affects every block the next time it
	 * is drawn.
	 */
	public static String iconSize = "small"; //can be "small","medium","large","none"

	/**
	 * Row of the next statement. It starts at 3, the first body row, and makeAllStatements moves
	 * it one lower when the block has an output.
	 */
	private int currentStatementY = 3;
	private int numAttributes;
	private boolean largeFontsUsed;
	/**
	 * This block's own copy of the definition's arguments. Its insertion order fixes the order of
	 * the rows.
	 */
	private LinkedHashMap<String,Attribute> myArguments;
	/**
	 * Extra string data per argument key. The parameter tree stores its "context&oid[index]"
	 * selection here under "PARAM".
	 */
	private LinkedHashMap<String,String> attributeData = new LinkedHashMap<>();
	
	/**
	 * Argument name to att type, filled for every argument that makeAllAttributes iterates,
	 * statements included.
	 */
	private Map <String, String> attTypes;
	/**
	 * The keys of these connector maps are GridBag row numbers. The draw methods turn a row into a
	 * pixel y with (row - 2) * barHeight.
	 */
	private Map <Integer, String> externalConnectors; //external attributes are those that have a connector on the left of block
	private Map <Integer, String> externalGhostConnectors;  //again, these are ones where the widget is hidden and shown as a connector only
	private Map <Integer, String> statementConnectors; //statements are similar to external but they are shown on right side of block
	private Map <String, Boolean> isExternal; //keeps track of external vs internal attributes
	private ArrayList<Integer> outputConnectors; //represent a return type
	private ArrayList<Integer> topConnectors; //only 1 of these. represents if there are blocks flowing into this one.
	private ArrayList<Integer> bottomConnectors; //only 1 of these. represents if this flows into other blocks.
	
	
	private boolean hasRightSideLabels = false; //if it is true that there is a label on the right side of the block
	private Map <Integer, Boolean> rightSideLabels;  //this is used to keep track if a row is used for both a main label (unnamed label used as tag) and a right side label
	/**
	 * Extended attributes with their widgets, labels and names. For text widgets the lists grow
	 * and shrink together, and their last entry is the gray placeholder.
	 */
	private ArrayList<Attribute> extendedAttributes;
	private ArrayList<JComponent> extendedAttributesWidgets;
	private ArrayList<JLabel> extendedAttributesLabels;
	private ArrayList<String> extendedAttributesNames;
	
	private ArrayList<Attribute> extendedStatements;
	private ArrayList<JComponent> extendedStatementWidgets;
	private ArrayList<String> extendedStatementNames;
	
	/**
	 * Connector key to {x1, y1, x2, y2} in block coordinates; areasPoints holds the point where
	 * connection lines attach. The draw methods fill both on each paint.
	 */
	private Map<String, Integer[]> myAreas;
	private Map<String, Point> areasPoints;
	
	/**
	 * Connection state keyed by local connector name. Outputs use "output_<linkId>", so one output
	 * can feed several blocks.
	 */
	private Map <String, Integer> connectionLinkID;
	private Map <String, Block> connectionBlockConnectedToConnector;
	private Map <String, String> connectionConnectorConnectedToConnector;
	private ArrayList<Integer> outputConnectionID;

	/**
	 * Argument name to its input widget. A parameter argument stores the ComboTree itself rather
	 * than a JComponent, which is why several methods check for ComboTree first.
	 */
	private Map <String, Object> internalWidgets;
	/**
	 * Name to att type. getValueOfAttribute and setValueOfAttribute use it to choose external,
	 * internal or statement handling.
	 */
	private HashMap <String, String> attributeType;
	private Map <String, JTextField> statementTags;

	/**
	 * Count of multi-line text areas; resizeToHeight adds three rows of height for each one.
	 */
	private int numTextArea;
	/**
	 * Static and shared by all blocks. It holds the IDs of every selected block on the canvas.
	 */
	public static ArrayList<Integer> currentlySelectedID = new ArrayList<>();

	private JLabel titlebartext;

	/**
	 * The last parameter tree choice. pathToParam is the selected path's text split into node
	 * names and is used to find the node again when the tree changes.
	 */
	private ParameterSelectionInfo paramSelectionInfo;
	private String[] pathToParam;
	
	/**
	 * Displays the block panel.
	 * 
	 * @param mainPanel BlockCanvas panel that is behind all of the blocks
	 * @param blockDef BlockDefinition that describes this block
	 * @param key the block ID to use, or null to create a new one
	 * @param inDeviceViewer This is the view with the devices and parameter so that parameters can be added to the Block
	 * @param discoverer 
	 */
	public Block(BlockCanvas mainPanel , BlockDefinition blockDef, Integer key, AvailableBlockSuperClass inDeviceViewer, DeviceDiscoverer discoverer){
		super();
		// Must run first, because the make* steps below write into the maps it creates.
		createDefaultPrivateVars();
		deviceViewer = inDeviceViewer;
		thisBlockDefinition = blockDef;
		
		inMainPanel = mainPanel;
		deviceDiscoverer = discoverer;
		numTextArea = 0;
		

		// assignBlockID very important. It assigns the ID of the block or creates a new one
		// if an ID is given, we don't change the ID
		assignBlockID(key);
		
		//adjusts the block width from the definition and the font size.
		adjustWidth();
		
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setOpaque(false);//blocks are not opaque; the outlines are drawn in paintComponent

		myLayout = new GridBagLayout();
		this.setLayout(myLayout);
		
		// A shallow clone: adding the "empty" spacer entry changes only this map, while the
		// Attribute objects are still shared with the definition.
		myArguments = (LinkedHashMap<String, Attribute>) thisBlockDefinition.getArguments().clone();
		
		// The call order fixes the GridBag rows. Statements are built before attributes so that
		// hasRightSideLabels is already set when the attribute column spans are chosen.
		makeTopBottomFlowConnectors();

		makeTopLeftSpacer();
		makeTopBar();
		makeTopInsideSpacer();	
		makeOutput();
		makeAllStatements();
		makeAllAttributes();
		makeBottomInsideSpacer();
		makeBottomRightSpacer();
		
		makeBottomRightIcon();

		// Must follow makeBottomRightSpacer, because resizeToHeight resizes spacerBottomRight.
		resizeToHeight();
		this.doLayout(); //make sure all elements are placed
		
		// Registers a new canvas object named from the definition plus this block's ID, so name
		// "v" on block 1005 gives "v_1005". The same name is written into the VARIABLE argument,
		// which is why the ID must be assigned first.
		if (thisBlockDefinition.getAddVar() != null){
			mainPanel.addNewObject(thisBlockDefinition.getAddVar(),thisBlockDefinition.getAddVarName() + "_" + this.getID(), hex2Rgb(thisBlockDefinition.getColor()));
			this.setValueOfAttribute("VARIABLE", thisBlockDefinition.getAddVarName() + "_" + this.getID());
		}
		
	}
	
	static void resetID(){
	}

	private void makeTopBottomFlowConnectors(){
		if (thisBlockDefinition.getTopFlow()){
			// Only the number of entries matters: the draw loops run once per entry and do not
			// read the stored 10.
			topConnectors.add(10);
		}
		if (thisBlockDefinition.getBottomFlow()){
			bottomConnectors.add(10);
		}
	}
	
	/**
	 * 
	 * The block width is taken from the block definition (if given) and scaled up when large fonts are used.
	 * 
	 */
	private void adjustWidth(){
		if (thisBlockDefinition.getWidth() != null){
			// The definition width covers only the body, so both margins are added: 120 gives 120
			// + 18 + 50 = 188.
			width = thisBlockDefinition.getWidth() + leftSpace + rightSpace;
		}
		if (UIUtils.isLargeFonts()){
			largeFontsUsed = true;
		}
		if (largeFontsUsed){
			// Large fonts scale the width by 1.3 (188 becomes 244) and enlarge the row and title
			// heights to match.
			width = (int)(width * 1.3);
			barHeight = 31;
			titleHeight = 27;
		}
	}
	
	/**
	 * assignBlockID is critical for assigning the IDs to blocks. 
	 * Do not change this method.
	 * @param key
	 */
	private void assignBlockID(Integer key) {
		// With no key, the block takes currentID and the counter moves on: 1000 gives ID 1000, and
		// both counters become 1001.
		if (key == null){
			ID = currentID;
			currentID++;
			maxID = currentID;
		}else{
			// A given key is kept as is. Only a key at or above maxID moves the counters: key 1500
			// sets maxID to 1501 and currentID to 1502. A lower key leaves the counters alone,
			// even if another block already has that ID.
			ID = key;
			if (ID >= maxID){
				maxID = key + 1;
				currentID = maxID + 1;
			}
		}
	}
	
	/**
	 * 
	 * Creates the empty collections used by the block.
	 * 
	 */
	private void createDefaultPrivateVars() {
		attTypes = new HashMap<>();
		externalConnectors  = new HashMap<>();
		externalGhostConnectors = new HashMap<>();
		statementConnectors = new HashMap<>();
        isExternal = new HashMap<>();
        outputConnectors = new ArrayList<>();
        topConnectors = new ArrayList<>();
        bottomConnectors = new ArrayList<>();
        extendedAttributes = new ArrayList<>();
        extendedAttributesWidgets = new ArrayList<>();
        extendedAttributesLabels = new ArrayList<>();
        extendedAttributesNames = new ArrayList<>();
        extendedStatements = new ArrayList<>();
        extendedStatementWidgets = new ArrayList<>();
        extendedStatementNames = new ArrayList<>();
        rightSideLabels = new HashMap<>();
		myAreas = new HashMap<>();
        areasPoints = new HashMap<>();
        connectionLinkID = new HashMap<>();
        connectionBlockConnectedToConnector = new HashMap<>();
        connectionConnectorConnectedToConnector = new HashMap<>();
        outputConnectionID = new ArrayList<>();
		internalWidgets = new HashMap<>();
		attributeType = new HashMap<>();
		statementTags = new HashMap<>();
	}

	/**
	 * Icons are set by the block xml file, and are shown with a specific icon size (small, medium, large) or none.
	 * 
	 */
	private void makeBottomRightIcon() {
		File iconFile = thisBlockDefinition.getIcon();
		if (iconFile != null){
			try {
				// If reading fails, the stack trace is printed and bottomRightIcon stays null, so
				// no icon is drawn. resizeToHeight still reserves icon space, because it checks
				// the definition's file rather than the image.
				bottomRightIcon = ImageIO.read(iconFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			bottomRightIcon = null;
		}
	}

	/**
	 * This method is used for scaling an icon to be smaller if necessary.
	 * 
	 * @param before
	 * @param d
	 * @return after
	 */
	private BufferedImage ScaleIcon(BufferedImage before, double d) {
		// The result keeps the source width and height; only the content is scaled into the
		// top-left corner. A 40x40 icon at 0.5 becomes 20x20 pixels inside a transparent 40x40
		// image.
		int w = before.getWidth();
		int h = before.getHeight();
		BufferedImage after = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		AffineTransform at = new AffineTransform();
		at.scale(d, d);
		AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
		after = scaleOp.filter(before, after);
		return after;
	}

	/**
	 * output is just 1 connector per block. you dont have to do this if you are a statement.
	 */
	private void makeOutput() {
		// With no tag, only the output connector is recorded. With a tag, a right-aligned label
		// also goes into column 3 of row 3, and that row is marked so the attribute there gives up
		// one column.
		if (thisBlockDefinition.getOutput()){
			String tag = thisBlockDefinition.getOutputTag();
			
			if (tag == null || tag.equals("")){
				// The stored 1 is read as a row by drawOutputConnectors. With default sizes its y
				// is 30 + 24 - 12 - 5 = 37.
				outputConnectors.add(1);
				return;
			}
			JLabel content = new JLabel( tag , SwingConstants.RIGHT);
			content.setHorizontalAlignment(SwingConstants.RIGHT);
			content.setOpaque(_debug_ShowOpaque);
			
			GridBagConstraints contentConstraint = new GridBagConstraints();
			contentConstraint.gridx = 3;
			contentConstraint.gridy = 3;
			contentConstraint.weightx = 0;
			contentConstraint.weighty = 1;
			contentConstraint.insets = new Insets(0, 0, 0, 0);
			contentConstraint.fill = GridBagConstraints.BOTH;
			this.add(content, contentConstraint);
			rightSideLabels.put(3, true);

			outputConnectors.add(1);
		}
	}

	/*
	 * Adds a connector on the right side for every statement argument. 
	 */
	private void makeAllStatements() {
		// With an output, statements start on row 4 so the first one does not share row 3 with the
		// output tag.
		if (thisBlockDefinition.getOutput()){
			currentStatementY++;
		}
		Iterator it = myArguments.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        String atttype = myArguments.get(pair.getKey()).getAttType();
	        String tag = myArguments.get(pair.getKey()).getTag();
	        String name = myArguments.get(pair.getKey()).getName();
	        String type = myArguments.get(pair.getKey()).getType();
	        Boolean extendable = myArguments.get(pair.getKey()).getExtendable();
	        

	        // Only "statement" arguments are handled here; makeAllAttributes handles the rest.
	        if (atttype.equals("statement")){
	        	makeStatement(name, atttype, type, tag, false);
	        	/* Adding a statement with an underscore suffix, similar to how extend arguments works. */
	        	if (extendable){
	        		Attribute newExtendedAttribute = new Attribute();
	        		newExtendedAttribute.setName(name + "_" + extendStatementCount);
	        		newExtendedAttribute.setAttType(myArguments.get(pair.getKey()).getAttType());
	        		newExtendedAttribute.setChoices(myArguments.get(pair.getKey()).getChoices());
	        		newExtendedAttribute.setDefaultValue(myArguments.get(pair.getKey()).getDefaultValue());
	        		newExtendedAttribute.setExtendable(true);
	        		newExtendedAttribute.setTag(myArguments.get(pair.getKey()).getTag());
	        		newExtendedAttribute.setType(myArguments.get(pair.getKey()).getType());
	        		
	        		makeStatement(name + "_" + extendStatementCount, atttype, type , "", true);
	        		extendedStatements.add(newExtendedAttribute);
	        	}
	        }
	    }
		// A provisional height from whichever side has more rows. numAttributes is still 0 here
		// because attributes are built later, and resizeToHeight recomputes the height in the end.
		int numStatements = statementConnectors.size();
		if (numStatements > numAttributes){
			totalBlockHeight = topSpace + titleHeight + topInsideSpace + (numStatements * barHeight);
		}else{
			totalBlockHeight = topSpace + titleHeight + topInsideSpace + (numAttributes * barHeight);
		}
		
	}

	
	/**
	 * Used for resizing the block height based on the number of statements and attributes. 
	 */
	private void resizeToHeight() {
		int numStatements = statementConnectors.size();
		// The space reserved below the body depends on the icon setting: small 18, medium 25,
		// large 35, and 10 when the icon is "none" or absent. Any other setting with an icon keeps
		// the previous value.
		if (!iconSize.equals("none") && thisBlockDefinition.getIcon() != null){
			if (iconSize.equals("small")){
				bottomSpace = 18;
			}
			if (iconSize.equals("medium")){
				bottomSpace = 25;
			}
			if (iconSize.equals("large")){
				bottomSpace = 35;
			}
		}else{
			bottomSpace = 10;
		}
		spacerBottomRight.setMaximumSize(new Dimension(rightSpace,bottomSpace));
		spacerBottomRight.setPreferredSize(new Dimension(rightSpace,bottomSpace));
		spacerBottomRight.setMinimumSize(new Dimension(rightSpace,bottomSpace));
		// The height follows whichever side has more rows. With default sizes, no icon and 3
		// attributes it is 7 + 20 + 3 + 10 + 3 + 72 = 115.
		if (numStatements > numAttributes){
			if (UIUtils.isClassicUI()){
				totalBlockHeight = topSpace + titleHeight + topInsideSpace + bottomSpace + bottomInsideSpace + (numStatements * barHeight);
			}else{
				// Outside the classic UI each statement row counts one pixel less.
				totalBlockHeight = topSpace + titleHeight + topInsideSpace + bottomSpace + bottomInsideSpace + (numStatements * (barHeight - 1));
			}
		}else{
			if (numTextArea == 0){
				totalBlockHeight = topSpace + titleHeight + topInsideSpace + bottomSpace + bottomInsideSpace + (numAttributes * barHeight);	
			}else {
				// Each text area adds three rows on top of its own attribute count, so 2
				// attributes with 1 text area are sized as 5 rows.
				int numAtt = numAttributes + (numTextArea * 3);
				totalBlockHeight = topSpace + titleHeight + topInsideSpace + bottomSpace + bottomInsideSpace + (numAtt * barHeight);	
				
			}
		}
		this.setSize(width, totalBlockHeight);
	}
	
	/**
	 * statements are mostly similar to external attributes except they are on the right side of block. 
	 * 
	 * @param name : the internal name of the argument, such as "array" or "entity" - can be anything the programmer likes
	 * @param atttype : "internal" "external" "statement" as was specified in the block XML file. 
	 * @param type : "entry" or "label" as was specified in the block XML file.
	 * @param tag : the text shown next to the statement connector.
	 * @param extended : is true if the statement got extended by the user. the statement S0, would become S0_2 and S0_3 as the user extends statements.
	 */
	private void makeStatement(String name, String atttype, String type, String tag, Boolean extended) {
		// Marks the name as a statement, so a value lookup returns the ID of the connected block.
		attributeType.put(name, "statement");
		// Once any statement exists, later attribute rows leave column 3 free for the right-side
		// labels.
		hasRightSideLabels = true;
		
		GridBagConstraints contentConstraint = new GridBagConstraints();
		contentConstraint.gridx = 3;
		contentConstraint.gridy = this.currentStatementY;
		contentConstraint.weightx = 0;
		contentConstraint.weighty = 1;
		contentConstraint.insets = new Insets(0, 0, 0, 3);
		contentConstraint.fill = GridBagConstraints.HORIZONTAL;

		// Text-field statements get an editable tag registered in statementTags; any other type
		// gets a fixed label.
		if (type != null && (type.equals("entry") || type.equals("WIDGET_TEXTBOX"))){
			if (extended)tag = ""; /*cleaner if we remove the dot */
			JTextField statementTextField = new JTextField(tag);
			statementTags.put(name, statementTextField);
			// A placeholder statement is drawn gray. Each edit calls extendStatement, which adds a
			// new placeholder when this last one is typed in, or removes the last one when the one
			// before it is emptied.
			if (extended){
				extendedStatementNames.add(name);
				if (UIUtils.isClassicUI()){
					statementTextField.setBackground(Color.lightGray);
				}else{
					statementTextField.setBackground(UIManager.getColor("extendBlockColor"));
				}
				
				extendedStatementWidgets.add(statementTextField);
				statementTextField.getDocument().addDocumentListener(new DocumentListener(){
		            @Override
		            public void changedUpdate(DocumentEvent arg0) {
		            	inMainPanel.remember();
		            	extendStatement(arg0.getDocument().getLength(), statementTextField);
		            	statementTextField.setToolTipText(statementTextField.getText());
		            }
		            @Override
		            public void insertUpdate(DocumentEvent arg0) {
		            	changedUpdate(arg0);
		            }
		            @Override
		            public void removeUpdate(DocumentEvent arg0) {
		            	changedUpdate(arg0);
		            }
					});
				// The suffix counter moves only for extended text fields, so the next placeholder
				// gets the next number.
				extendStatementCount++;
			}
			
			statementTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			statementTextField.setOpaque(_debug_ShowOpaque);
			contentConstraint.weightx = 1;
			contentConstraint.insets = new Insets(0, 5, 1, 3);
			this.add(statementTextField, contentConstraint);
		}else{
			JLabel content = new JLabel( tag , SwingConstants.RIGHT);
			content.setHorizontalAlignment(SwingConstants.RIGHT);
			content.setOpaque(_debug_ShowOpaque);
			this.add(content, contentConstraint);

		}
		
		// The row is marked as having a right label and registered as a statement connector;
		// drawing uses this row to place the arrow.
		rightSideLabels.put(currentStatementY, true);
		statementConnectors.put(currentStatementY, name);
		currentStatementY++;
	}
	
	private void makeAllAttributes(){
		numAttributes = 0;
		// A block with an output and no arguments gets one spacer row, so the body is tall enough
		// to carry the output connector.
		if (myArguments.size() == 0 && thisBlockDefinition.getOutput() == true){
			Attribute empty = new Attribute();
    		empty.setAttType("spacer");
    		empty.setChoices("");
    		empty.setDefaultValue("");
    		empty.setExtendable(false);
    		empty.setName("empty2");
    		empty.setTag("");
    		empty.setType("Label");
			myArguments.put("empty", empty);
		}
		Iterator it = myArguments.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        Attribute attribute = myArguments.get(pair.getKey());
	        String atttype = attribute.getAttType();
	        String tag = myArguments.get(pair.getKey()).getTag();
	        String name = myArguments.get(pair.getKey()).getName();
	        Boolean extendable = myArguments.get(pair.getKey()).getExtendable();
	        
	        // Recorded before dispatch, so statements are included too, even though none of the
	        // branches below handle them.
	        attTypes.put(name, atttype);
	        
	        // The prefix tests accept variants such as "internal..." or "external...". An att type
	        // matching none of them gets no row here.
	        if (atttype.startsWith("spacer")){
				makeSpacerAttribute(name, attribute, atttype, false);
			}
	        
	        if (atttype.startsWith("internal")){
	        	makeInternalAttribute(name, attribute, atttype, false);
	        	// An extendable internal argument gets two rows: the real one, then a gray
	        	// placeholder named with the next suffix.
	        	if (extendable) makeExtendableAttribute(name, attribute, atttype);
	        }
			if (atttype.startsWith("external")){
				// External arguments show only a label and a left connector; they have no input
				// widget.
				attributeType.put(name, atttype);
				makeExternalAttribute(name, tag);
			}
			
	    }
	}

	private void makeExtendableAttribute(String name, Attribute attribute, String atttype) {
		// Delegates to makeInternalAttribute with the extendable flag set, which adds the suffix
		// and the placeholder styling.
		Boolean extendable = true;
		makeInternalAttribute(name, attribute, atttype, extendable);
	}
	
	private void makeSpacerAttribute(String name, Attribute attribute, String atttype, Boolean extendable){
		// A spacer takes up one row and one row of height, and counts as an attribute for sizing.
		// Only a blank tag label is added.
		numAttributes++;
		String type = attribute.getType();
		String tag = attribute.getTag();
		String defaultVal = attribute.getDefaultValue();
			
		int span = 3;
		int pos = 1;
		// The three body columns are 1 to 3. A right-side label on this row, or on any statement,
		// takes column 3.
		if (hasRightSideLabels || (rightSideLabels.containsKey(currentGridY) && rightSideLabels.get(currentGridY))){
			span = span - 1;
		}
			
		if (type != null){
			tag = "";
			this.addTagLabel(tag, currentGridY, 2, extendable);
			span = span -1;
			pos = pos + 1;

			GridBagConstraints entryConstraint = new GridBagConstraints();
			entryConstraint.gridx = pos;
			entryConstraint.gridy = currentGridY;
			entryConstraint.weightx = 1;
			entryConstraint.weighty = 1;
			entryConstraint.gridwidth=span;
			entryConstraint.insets = new Insets(0, 7, 0, 7);
			entryConstraint.fill = GridBagConstraints.BOTH;
			}
			totalBlockHeight = totalBlockHeight + barHeight;
			currentGridY++;
	}
	
	/**
	 * 
	 * An internal attribute does not have a connection line on left side.
	 * 
	 */
	private void makeInternalAttribute(String name, Attribute attribute, String atttype, Boolean extendable) {
		numAttributes++;
		// The counter rises before use, so the first extension of "A" is "A_1". The stored copy is
		// not extendable itself and carries no default value.
		if (extendable){
			extendArgumentCount++;
			name = name + "_" + extendArgumentCount;
			Attribute newAttribute = new Attribute();
			newAttribute.setAttType(attribute.getAttType());
			newAttribute.setChoices(attribute.getChoices());
			newAttribute.setExtendable(false);
			newAttribute.setTag(attribute.getTag());
			newAttribute.setType(attribute.getType());
			newAttribute.setName(name);
			extendedAttributes.add(newAttribute);
		}

		// Keyed by the suffixed name for extensions, so each placeholder can be read on its own.
		attributeType.put(name, atttype);
		
		
		// The widget height is the row height minus this border allowance, which is 0 outside the
		// classic UI.
		int borderHeight = 2;
		if (!UIUtils.isClassicUI())
			borderHeight = 0; //Nimbus cruft
		String type = attribute.getType();
		String tag = attribute.getTag();
		String defaultVal = attribute.getDefaultValue();
		if (type != null){
			// The widget starts in column 1 and spans 3 columns. A right label takes one column,
			// and a tag moves the widget to column 2 and takes another; with both, the widget sits
			// in column 2 with span 1.
			int span = 3;
			int pos = 1;
			if (hasRightSideLabels || (rightSideLabels.containsKey(currentGridY) && rightSideLabels.get(currentGridY))){
				span = span - 1;
			}	
			if (tag != null && !tag.equals("")){

				// Tags of label-type arguments span 2 columns; the others span 1 and sit beside
				// the widget.
				if (type.equals("label") || type.equals("WIDGET_LABEL")){
					this.addTagLabel(tag, currentGridY, 2, extendable);
				}
				else{
					this.addTagLabel(tag, currentGridY, 1, extendable);
				}
				span = span - 1;
				pos = pos + 1;
			} else{
				// A null entry keeps extendedAttributesLabels in step with the widgets when a
				// placeholder has no tag.
				if (extendable){
					extendedAttributesLabels.add(null);
				}
			}

			GridBagConstraints entryConstraint = new GridBagConstraints();
			entryConstraint.gridx = pos;
			entryConstraint.gridy = currentGridY;
			entryConstraint.weightx = 1;
			entryConstraint.weighty = 1;
			entryConstraint.gridwidth = span;
			entryConstraint.insets = new Insets(0, 7, 1, 7);
			entryConstraint.fill = GridBagConstraints.BOTH;

			
			if (type.startsWith("entry") || type.startsWith("WIDGET_TEXTBOX")){

				JTextField content = new JTextField(defaultVal);
				internalWidgets.put(name, content);
				if (!UIUtils.isClassicUI()) 
					content.setBackground(Color.black);
				
				// The placeholder is drawn gray (or in the look and feel's extend color) until
				// extendBlock turns it into a normal field.
				if (extendable){
					extendedAttributesNames.add(name);
					if (UIUtils.isClassicUI()){
						content.setBackground(Color.lightGray);
					}else{
						content.setBackground(UIManager.getColor("extendBlockColor"));
					}
					extendedAttributesWidgets.add(content);
				}
				
				content.setOpaque(false);
				content.setPreferredSize( new Dimension( 100, barHeight - borderHeight ));
				if (!UIUtils.isClassicUI())
					content.setMinimumSize( new Dimension( 100, barHeight - borderHeight ));
				this.add(content, entryConstraint);
				
				// Clears the tooltip when the text is blank, so no empty tip pops up.
				content.addMouseListener(new MouseAdapter() {
		            public void mouseEntered(MouseEvent me) {
		                if (content.getText().length() == 0 || content.getText().trim().length() == 0) { 
		                    content.setToolTipText(null);
		                }
		            }

					@Override
					public void mouseExited(MouseEvent e) {
						
					}
		        });
				
				// All three document events do the same work: tell the canvas through remember(),
				// check whether to extend or shrink, and mirror the text into the tooltip.
				content.getDocument().addDocumentListener(new DocumentListener(){
		            @Override
		            public void changedUpdate(DocumentEvent arg0) {
		            	
		            	inMainPanel.remember();
		            	extendArgument(arg0.getDocument().getLength(), content);
			            content.setToolTipText(content.getText());
		            }
		            @Override
		            public void insertUpdate(DocumentEvent arg0) {
		            	inMainPanel.remember();
		            	extendArgument(arg0.getDocument().getLength(), content);
			            content.setToolTipText(content.getText());
		            }
		            @Override
		            public void removeUpdate(DocumentEvent arg0) {
		            	inMainPanel.remember();
		            	extendArgument(arg0.getDocument().getLength(), content);
			            content.setToolTipText(content.getText());
		            }
					});
				
			}
			
			// A multi-line field spans three GridBag rows. Together with the increment at the end
			// of the method it uses four rows, and resizeToHeight sizes it the same way.
			if (type.startsWith("WIDGET_MULTILINE_TEXT_ENTRY")){
				numTextArea++;					
				JTextArea content = new JTextArea(defaultVal);
				JScrollPane scrollPane = new JScrollPane(content);
				drawGreyBorder(scrollPane);

				internalWidgets.put(name, content);
				if (extendable){
					extendedAttributesNames.add(name);
					content.setBackground(Color.lightGray);
					extendedAttributesWidgets.add(content);
				}
				scrollPane.setOpaque(false);
				content.setOpaque(false);
				scrollPane.setPreferredSize( new Dimension( 100, barHeight - 8));
				scrollPane.setMinimumSize( new Dimension( 100, barHeight - 8 ));
				scrollPane.setMaximumSize( new Dimension( 100, barHeight - 8 ));
				
				entryConstraint.gridheight = 3;
				
				this.add(scrollPane, entryConstraint);	
				entryConstraint.gridwidth=span;				
				
				currentGridY++; //the text area spans three grid rows (gridheight)
				currentGridY++;
				currentGridY++;
				
				content.getDocument().addDocumentListener(new DocumentListener(){
		            @Override
		            public void changedUpdate(DocumentEvent arg0) {
		            	inMainPanel.remember();
		            	extendArgument(arg0.getDocument().getLength(), content);
			            content.setToolTipText(content.getText());
		            }
		            @Override
		            public void insertUpdate(DocumentEvent arg0) {
		            	inMainPanel.remember();
		            	extendArgument(arg0.getDocument().getLength(), content);
			            content.setToolTipText(content.getText());
		            }
		            @Override
		            public void removeUpdate(DocumentEvent arg0) {
		            	inMainPanel.remember();
		            	extendArgument(arg0.getDocument().getLength(), content);
			            content.setToolTipText(content.getText());
		            }
					});
				
			}
			
			// Typing widens the block by 8 pixels for each character beyond two: width 175 with
			// "12345" becomes 175 + 3 * 8 = 199. Without a user resize, two characters or fewer
			// restore the width the block had when the spinner was made.
			if (type.startsWith("spinInt") || type.startsWith("WIDGET_SPINNER")){
				JSpinner content = new JSpinner();
				Integer originalBlockWidth = width;
				Integer charWidth = 8;
				drawGreyBorder(content);

				internalWidgets.put(name, content);
				content.setOpaque(false);
				content.setPreferredSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMinimumSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMaximumSize( new Dimension( 100, barHeight - borderHeight ));
				JComponent editor = content.getEditor();
				final JFormattedTextField textfield = ((JSpinner.DefaultEditor) editor).getTextField();
				if (!UIUtils.isClassicUI()){
					textfield.setBorder(new EmptyBorder(0, 0, 0, 0));
				}
				
			    textfield.addKeyListener (new KeyListener(){
					public void keyTyped(KeyEvent e) {}
					public void keyReleased(KeyEvent e) {
						int computedWidth = originalBlockWidth + ((textfield.getText().length() - 2) * charWidth);
						if (!didUserResize){
							if (textfield.getText().length() > 2){
								width = computedWidth;
							}else{
								width = originalBlockWidth;
							}
						}else{
							if (computedWidth > resizedWidth){
								width = computedWidth;
								resizedWidth = width;
							}
						}
						repaintBlock();
				    }
					public void keyPressed(KeyEvent e) {}
			    } );
							    
				// The default is applied only if it is whole digits with an optional leading
				// minus: "-12" sets -12, and "1.5" is ignored.
				if (defaultVal != null && defaultVal.matches("^\\Q-\\E?\\d+$")){
					int defInt = Integer.parseInt(defaultVal);
					content.setValue(defInt);
				}
				
				this.add(content, entryConstraint);
				
				content.addChangeListener(new ChangeListener(){
					@Override
					public void stateChanged(ChangeEvent arg0) {
		            	inMainPanel.remember();
					}});
						
			}
			
			// The checkbox is a JCheckBoxMenuItem. The default value must not be null here. Only
			// "true" or "false", in any case, set the initial state.
			if (type.startsWith("checkbox") || type.startsWith("WIDGET_CHECKBOX")){
				JCheckBoxMenuItem content = new JCheckBoxMenuItem();
				drawGreyBorder(content);

				internalWidgets.put(name, content);
				
				content.setOpaque(false);
				content.setFocusPainted(false);
				content.setBackground(Color.lightGray);
				content.setBorderPainted(false);
				
				content.setPreferredSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMinimumSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMaximumSize( new Dimension( 100, barHeight - borderHeight ));
				if (!defaultVal.equals("")){
					if ("true".equals(defaultVal.toLowerCase()) || "false".equals(defaultVal.toLowerCase())){
						boolean defbool = Boolean.parseBoolean(defaultVal);
						content.setSelected(defbool);
					}
				}
				this.add(content, entryConstraint);
				
				content.addChangeListener(new ChangeListener(){
					@Override
					public void stateChanged(ChangeEvent arg0) {
		            	inMainPanel.remember();
					}});
				
			}
			
			// Choices come from the attribute's named choices. Failing that, an "id" type lists
			// the canvas element IDs, and other types split the choice string on commas.
			if (type.startsWith("dropdown") || type.startsWith("id") || type.startsWith("WIDGET_COMBO")){
				NamedChoice[] choices = (NamedChoice[])attribute.getNamedChoices();
				if(choices == null){
					String choicesAsString[] = null; 
					if (type.startsWith("id")){				
						choicesAsString = inMainPanel.getPanelElementIDs();
					} else {
						String specifiedChoices = attribute.getChoices();
						if (specifiedChoices != null) {
							// A doubled comma stands for a literal comma: "a,,b,c" becomes "a,b"
							// and "c".
							specifiedChoices = specifiedChoices.replace(",,", "_COMMAREPLACE_");
							choicesAsString = specifiedChoices.split(",");
							for (int i = 0; i < choicesAsString.length; i++){
								choicesAsString[i] = choicesAsString[i].replace("_COMMAREPLACE_", ",");							
							}
						}
					}

					// No choices gives a single blank entry, so the combo box always has something
					// to show. Built choices use the same text for name and value.
					if (choicesAsString == null || choicesAsString.length == 0){
						choices = new NamedChoice[]{new NamedChoice("","")};
					}else{
						choices = new NamedChoice[choicesAsString.length];
						for (int i = 0; i < choices.length; i++){
							choices[i] = new NamedChoice(choicesAsString[i], choicesAsString[i]);
						}
					}
				}
				JComboBox<NamedChoice> content = new JComboBox<>(choices);
				if (!UIUtils.isClassicUI())
					content.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
				
				internalWidgets.put(name, content);
				content.setPreferredSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMinimumSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMaximumSize( new Dimension( 100, barHeight - borderHeight ));
				content.setOpaque(false);
				this.add(content, entryConstraint);
				// A type containing "_EDITABLE" lets the user type free text, which
				// getValueOfInternalAttribute then reads with toString.
				if (type.contains("_EDITABLE")){
					content.setEditable(true);
				}
				
				// Selects the first item whose value string or name equals the default, and shows
				// its name as the tooltip.
				if (!defaultVal.equals("")){
					for (int i = 0; i < content.getItemCount(); i++){
						NamedChoice val = content.getItemAt(i);
						
						if ((val.getValueString() != null && val.getValueString().equals(defaultVal)) || val.getName().equals(defaultVal)) {
							content.setToolTipText(val.getName());
							content.setSelectedItem(val);
							break;
						}
					}
				}
				
				content.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						
		            	inMainPanel.remember();
					}});
				
			}
			if (type.startsWith("param")){
				String specifiedChoices = attribute.getChoices();
				if (specifiedChoices != null) {
					specifiedChoices.split(",");
				}
				// The tree comes from the device viewer's shared model. The model listener lets
				// this block, as ITreeSelectionRestore, put its selection back after the model
				// changes.
				VisualLogicTreeModel model = deviceViewer.getParamModel();
				JTree tree = new RestoringJTree(model, false, true);
				model.addTreeModelListener(new TreeRestoreModelListener(this));
				// Keeps the choice in two forms: paramSelectionInfo plus its text under "PARAM" in
				// attributeData, and the node names in pathToParam.
				tree.addTreeSelectionListener(new TreeSelectionListener() {
					@Override
					public void valueChanged(TreeSelectionEvent e) {
						TreePath treePath = e.getPath();
						if (treePath != null) {
							String path = treePath.toString();
							BasicParamInfo bpi = model.getBasicParamInfoAt(treePath);
							if (bpi != null) {
								paramSelectionInfo = new ParameterSelectionInfo(model.getContextID(treePath), bpi.getOid(), model.getParameterIndexAt(treePath));
								attributeData.put("PARAM", createParamSelectionInfoString());
							}
							// Strips the brackets from TreePath.toString, so "[Root, Dev, P]"
							// becomes {"Root", "Dev", "P"}. This runs even for nodes without
							// parameter info.
							path = path.substring(1, path.length() - 1);
							pathToParam = path.split(", ");
						}
						
					}
			    });
				// A second listener also publishes the choice to the shared ParameterInfo
				// registry.
				tree.addTreeSelectionListener(new ParameterTreeSelectionListener(model));
			    tree.setRootVisible(false);
				ComboTree combotree = new ComboTree(tree);
				JComponent content = combotree.getComboControl();
				// The ComboTree itself is stored, not its control, so value and visibility code
				// can reach the tree.
				internalWidgets.put(name, combotree);
				content.setPreferredSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMinimumSize( new Dimension( 100, barHeight - borderHeight ));
				content.setMaximumSize( new Dimension( 100, barHeight - borderHeight ));
				content.setOpaque(false);
				this.add(content, entryConstraint);	
				repaint();  
				
			}
		}else{ //type == null
			// With no widget type, only a tag label is shown.
			if (tag != null && !tag.equals("")){
				this.addTagLabel(tag, currentGridY, 1, extendable);			
			}
		}
		
		totalBlockHeight = totalBlockHeight + barHeight;
		// Att types ending in "only" get no ghost connector, so they have no left connector to
		// convert to an external input.
		if (!atttype.endsWith("only")){
			externalGhostConnectors.put(currentGridY, name);	
		}
		// Every internal argument starts with its widget in use rather than a connection.
		isExternal.put(name, false);
		currentGridY++;
	} 

	/**
	 * Parses a String in the format ContextID&OID[index] for a parameter.
	 * 
	 * @param data
	 */
	private void parseParamSelectionInfo(String data) {
		// Expects "context&oid[index]". If any of '&', '[' or ']' is missing, paramSelectionInfo
		// is left as it was. A non-numeric index makes parseInt throw.
		int delimiter = data.indexOf("&");
		int indexStartLocation = data.indexOf("[");
		int indexEndLocation = data.indexOf("]");
		if (delimiter != -1 && indexStartLocation != -1 && indexEndLocation != -1) {
			String contextId = data.substring(0, delimiter);
			String oid = data.substring(delimiter + 1, indexStartLocation);
			String index = data.substring(indexStartLocation + 1, indexEndLocation);
			paramSelectionInfo = new ParameterSelectionInfo(contextId, OIDUtils.getFrom(oid), Integer.parseInt(index));
		}
	}

	protected String createParamSelectionInfoString() {
		// paramSelectionInfo and its OID must be set. A negative index is written as 0, so index
		// -1 gives "...[0]".
		String param = paramSelectionInfo.contextID + "&" + paramSelectionInfo.oid.toString();
		int index = paramSelectionInfo.index;
		if (index < 0) {
			index = 0;
		}
		param += "[" + index + "]";
		return param;
	}
	
	/**
	 * if they are typing in keyboard for the last value of name, then add that textbox. this only works if extendable is set to true. 
	 * @param lengthOfText
	 * @param content
	 */
	private void extendStatement(int lengthOfText, JComponent content) {

		// The last widget is the gray placeholder, and the second to last is the newest active
		// one.
		JComponent previousExtend = null;
		JComponent currentExtend = null;
		if (extendedStatementWidgets.size() > 0){
			currentExtend = extendedStatementWidgets.get(extendedStatementWidgets.size()-1);
			if (extendedStatementWidgets.size()>1){
				previousExtend = extendedStatementWidgets.get(extendedStatementWidgets.size()-2);
			}
		}
		
		// Emptying the second-to-last field removes the placeholder. Any edit of the placeholder
		// adds a new one. The two checks test different widgets, so at most one of them fires.
		if (previousExtend != null && previousExtend == content && lengthOfText == 0){
			unExtendBlockStatement();
		}
		
		if (currentExtend != null && currentExtend == content){
			extendBlockStatement();
		}
	}

	/**
	 * Adds the statement and updates the block.
	 */
	public void extendBlockStatement(){
		
		// The current placeholder becomes a normal field (white in the classic UI, otherwise
		// black), and a new placeholder is built for every extendable statement argument.
		JComponent currentExtend = extendedStatementWidgets.get(extendedStatementWidgets.size()-1);

		if (UIUtils.isClassicUI()){
			currentExtend.setBackground(Color.WHITE);

		}else{
			currentExtend.setBackground(Color.BLACK);
		}
		// Points the left-side row counter past the placeholder, so the bottom spacers rebuilt
		// below land under it.
		currentGridY = myLayout.getConstraints(currentExtend).gridy + 1;
		LinkedHashMap<String, Attribute> attributes = getAttributes(false);
		for (String attName : attributes.keySet()) {
			if (attributes.get(attName).getExtendable()){
				Attribute temp = new Attribute();
				String name = attName;
				Attribute thisAtt = attributes.get(attName);
				String tag = thisAtt.getTag();
				String atttype = thisAtt.getAttType();
				temp.setName(name + "_" + extendStatementCount);
				temp.setAttType(atttype);
				temp.setChoices( thisAtt.getChoices());
				temp.setTag(tag);
				temp.setType( thisAtt.getType());
				
				if (atttype.startsWith("statement")){
					attributeType.put(name, atttype);
					makeStatement(name + "_" + extendStatementCount, atttype, temp.getType(), temp.getTag(), true);
					extendedStatements.add(temp);
				}
			}
		}
		// The bottom spacers are removed and their height taken off first; rebuilding them adds
		// the height back, so it is not counted twice.
		totalBlockHeight = totalBlockHeight - bottomInsideSpace;
		totalBlockHeight = totalBlockHeight - bottomSpace;
		remove(spacerBottomInside);
		remove(spacerBottomRight);
		currentGridY++; //for inside spacers
		makeBottomInsideSpacer();
		makeBottomRightSpacer();
		resizeToHeight();
		this.revalidate();
		this.doLayout();
		this.repaint();
	}

	/*removes an extended statement*/
	private void unExtendBlockStatement() {
		// At least two extended statement widgets must exist; extendStatement calls this only when
		// there is a previous one.
		String currentName = extendedStatementNames.get(extendedStatementWidgets.size()-1);
		JComponent previousExtend = extendedStatementWidgets.get(extendedStatementWidgets.size()-2);
		JComponent currentExtend = extendedStatementWidgets.get(extendedStatementWidgets.size()-1);
		if (UIUtils.isClassicUI()){
			previousExtend.setBackground(Color.lightGray);
		}else{
			previousExtend.setBackground(UIManager.getColor("extendBlockColor"));
		}
		extendedStatementWidgets.remove(extendedStatementWidgets.size()-1);
		extendedStatementNames.remove(extendedStatementNames.size()-1);
		extendedStatements.remove(extendedStatements.size()-1);
		extendStatementCount--;
		// The row counter moves back to the removed placeholder's row, so the next extension
		// reuses that row.
		currentStatementY = myLayout.getConstraints(currentExtend).gridy;
		
		totalBlockHeight = totalBlockHeight - bottomInsideSpace;
		totalBlockHeight = totalBlockHeight - bottomSpace;
		// The removed row's bar height comes off along with the spacers.
		totalBlockHeight = totalBlockHeight - barHeight;
		removeLastStatement(currentName);
		this.remove(currentExtend);
		remove(spacerBottomInside);
		remove(spacerBottomRight);
		makeBottomInsideSpacer();
		makeBottomRightSpacer();
		resizeToHeight();
		this.revalidate();
		this.doLayout();
		this.repaint();
	}
	
	private void removeLastStatement(String currentName) {
		
		// Drops the widget, the hit area and the connector entry of the removed statement, so it
		// is neither drawn nor clickable.
		internalWidgets.remove(currentName);
		if (myAreas.containsKey("statement_" + currentName)){
			myAreas.remove("statement_" + currentName);
		}
		
		int needToRemove = -1;
		for (int pos:statementConnectors.keySet()){
			if (statementConnectors.get(pos) == currentName){
				needToRemove = pos;
			}
		}
		if (needToRemove != -1){
			statementConnectors.remove(needToRemove);
		}
	}
	
	/**
	 * if they are typing in keyboard for the last value of name, then add that textbox. this only works if extendable is set to true. 
	 *
	 * @param lengthOfText : the length of the text in the edited widget
	 * @param content : the widget that was edited
	 */
	private void extendArgument(int lengthOfText, JComponent content) {
		// The same grow and shrink rule as extendStatement, applied to the extended argument
		// widgets.
		JComponent previousExtend = null;
		JComponent currentExtend = null;
		if (extendedAttributesWidgets.size() > 0){
			currentExtend = extendedAttributesWidgets.get(extendedAttributesWidgets.size()-1);
			if (extendedAttributesWidgets.size()>1){
				previousExtend = extendedAttributesWidgets.get(extendedAttributesWidgets.size()-2);
			}
		}
		
		if (previousExtend != null && previousExtend == content && lengthOfText == 0){
			unExtendBlock();
		}
		
		if (currentExtend != null && currentExtend == content){
			extendBlock();
		}

	}
	
	/**
	 * This is for an entry tag shown on the left side of the block, next to an external or internal attribute. 
	 * 
	 * @param tag : the label displayed
	 * @param gridy : the grid row of the label
	 * @param span
	 * @param extendable
	 */
	private void addTagLabel(String tag, int gridy, int span, Boolean extendable) {
		// A tag of "." is shown as a blank. The label's height is forced to one row so that its
		// line lines up with the connectors.
		if (tag.equals(".")) tag = " ";
		JLabel elementtag = new JLabel(tag);
		Dimension d = elementtag.getPreferredSize();
		d.height = barHeight;
		elementtag.setPreferredSize(d);
		
		
		GridBagConstraints labelConstraint = new GridBagConstraints();
		labelConstraint.gridx = 1;
		labelConstraint.gridy = gridy;
		labelConstraint.weightx = 0;
		labelConstraint.weighty = 1;
		labelConstraint.gridwidth = span;
		labelConstraint.insets = new Insets(0, 7, 0, 0);
		labelConstraint.fill = GridBagConstraints.BOTH;
		
		elementtag.setOpaque(_debug_ShowOpaque);
		elementtag.setBackground(Color.cyan);
		// Labels of extended arguments are tracked and drawn gray until extendBlock activates
		// them.
		if (extendable){
			extendedAttributesLabels.add(elementtag);
			elementtag.setForeground(Color.gray);
		}else{
			elementtag.setForeground(Color.BLACK);
		}
		this.add(elementtag, labelConstraint);
	}
	
	private void makeExternalAttribute(String name, String label) {
		numAttributes++;
		// A preferred width of 1 keeps the label from widening its column; the fill lets it
		// stretch across the span instead.
		JLabel content = new JLabel( label , SwingConstants.LEFT);
		content.setPreferredSize(new Dimension(1, barHeight));
		content.setMinimumSize(new Dimension(1, barHeight));
		content.setMaximumSize(new Dimension(1, barHeight));
		content.setHorizontalAlignment(SwingConstants.LEFT);
		content.setOpaque(_debug_ShowOpaque);
		
        GridBagConstraints contentConstraint = new GridBagConstraints();
        contentConstraint.gridx = 1;
        contentConstraint.gridy = currentGridY;
        contentConstraint.weightx = 1;
        contentConstraint.weighty = 0;
        // Spans 2 columns when a right-side label shares the row, otherwise 3.
        if (rightSideLabels.containsKey(currentGridY) && rightSideLabels.get(currentGridY)){
        	contentConstraint.gridwidth = 2;
        }else{
        	contentConstraint.gridwidth = 3;
        }
        contentConstraint.fill = GridBagConstraints.BOTH;
        contentConstraint.insets = new Insets(0, 8, 0, 0);
        content.setForeground(Color.BLACK);
        content.setBackground(Color.RED);
        
        this.add(content, contentConstraint);
        // Marks the argument as external and records the row for its left connector.
        isExternal.put(name, true);
		totalBlockHeight = totalBlockHeight + barHeight;
		externalConnectors.put(currentGridY, name);
		currentGridY++;
	}
	
	/**
	 * this spacer on top belongs to the title box
	 */
	private void makeTopInsideSpacer() {
		// A thin spacer row between the title bar and the first attribute.
		JLabel spacerTopInside = new JLabel(" ");
		spacerTopInside.setMaximumSize(new Dimension(10,topInsideSpace));
		spacerTopInside.setPreferredSize(new Dimension(10,topInsideSpace));
		spacerTopInside.setMinimumSize(new Dimension(10,topInsideSpace));
		spacerTopInside.setBackground(Color.pink);		
		spacerTopInside.setOpaque(_debug_ShowOpaque);
		
		GridBagConstraints spacerTIConstraint = new GridBagConstraints();
		spacerTIConstraint.ipadx = 0;
		spacerTIConstraint.ipady = 0;
		spacerTIConstraint.gridx = 1;
		spacerTIConstraint.gridy = currentGridY;
		spacerTIConstraint.weighty = 0;
		spacerTIConstraint.weightx = 1;
		spacerTIConstraint.fill = GridBagConstraints.HORIZONTAL;
		spacerTIConstraint.gridwidth = 3;
		
		this.add(spacerTopInside, spacerTIConstraint);
		totalBlockHeight = totalBlockHeight + topInsideSpace;
		currentGridY++;
	}
	
	private void makeBottomInsideSpacer() {
		
		spacerBottomInside = new JLabel(" ");
		spacerBottomInside.setMaximumSize(new Dimension(10,bottomInsideSpace));
		spacerBottomInside.setPreferredSize(new Dimension(10,bottomInsideSpace));
		spacerBottomInside.setMinimumSize(new Dimension(10,bottomInsideSpace));
		spacerBottomInside.setBackground(Color.green);		
		spacerBottomInside.setOpaque(_debug_ShowOpaque);
		// When any statement is extendable, one row is skipped so the spacer sits below the
		// placeholder statement row.
		Iterator it = myArguments.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        String atttype = myArguments.get(pair.getKey()).getAttType();
	        Boolean extendable = myArguments.get(pair.getKey()).getExtendable();
	        if (atttype.equals("statement") && extendable){
	        	currentGridY++;
	        	break;
	        }
	    }		
		
		GridBagConstraints spacerBIConstraint = new GridBagConstraints();
		spacerBIConstraint.ipadx = 0;
		spacerBIConstraint.ipady = 0;
		spacerBIConstraint.gridx = 1;
		spacerBIConstraint.gridy = currentGridY;
		spacerBIConstraint.weighty = 0;
		spacerBIConstraint.weightx = 1;
		spacerBIConstraint.fill = GridBagConstraints.HORIZONTAL;
		spacerBIConstraint.gridwidth = 3;
		
		// Kept in a field so that extend and unextend can remove it and add it again lower down.
		this.add(spacerBottomInside, spacerBIConstraint);
		totalBlockHeight = totalBlockHeight + bottomInsideSpace;
		currentGridY++;
	}
	
	private void makeBottomRightSpacer() {

		// Sits in column 5 and reserves the right margin and the bottom space without advancing
		// the row counter. resizeToHeight resizes it when the icon setting changes.
		spacerBottomRight = new JLabel(" ");
		spacerBottomRight.setMaximumSize(new Dimension(rightSpace,bottomSpace));
		spacerBottomRight.setPreferredSize(new Dimension(rightSpace,bottomSpace));
		spacerBottomRight.setMinimumSize(new Dimension(rightSpace,bottomSpace));
		spacerBottomRight.setBackground(Color.pink);		
		spacerBottomRight.setOpaque(_debug_ShowOpaque);
		
		GridBagConstraints spacerBRConstraint = new GridBagConstraints();
		spacerBRConstraint.ipadx = 0;
		spacerBRConstraint.ipady = 0;
		spacerBRConstraint.gridx = 5;
		spacerBRConstraint.gridy = currentGridY;
		spacerBRConstraint.weighty = 0;
		spacerBRConstraint.weightx = 0;
		this.add(spacerBottomRight, spacerBRConstraint);
		totalBlockHeight = totalBlockHeight + bottomSpace;
	}
	
	private void makeTopLeftSpacer() {
		// Row 0, column 0. Its fixed size creates the top and left margins where the flow and
		// input connectors are drawn.
		JPanel spacerTopLeft = new JPanel();
		spacerTopLeft.setMaximumSize(new Dimension(leftSpace,topSpace));
		spacerTopLeft.setPreferredSize(new Dimension(leftSpace,topSpace));
		spacerTopLeft.setMinimumSize(new Dimension(leftSpace,topSpace));
		spacerTopLeft.setBackground(Color.pink);		
		spacerTopLeft.setOpaque(_debug_ShowOpaque);
		
		GridBagConstraints spacerConstraint = new GridBagConstraints();
		spacerConstraint.ipadx = 0;
		spacerConstraint.ipady = 0;
		spacerConstraint.gridx = 0;
		spacerConstraint.gridy = 0;
		spacerConstraint.weighty = 0;
		spacerConstraint.weightx = 0;
		this.add(spacerTopLeft, spacerConstraint);
		totalBlockHeight = totalBlockHeight + topSpace;
		currentGridY++;
	}
	
	/**
	 * this is the top of the block where the color, name, and the help and edit icons are.
	 * 
	 */
	private void makeTopBar() {
		JPanel titlebar = new JPanel();
		titlebar.setLayout(new GridBagLayout());
		
		titlebartext = new JLabel(thisBlockDefinition.getTitle());
		titlebartext.getFontMetrics(titlebartext.getFont()).getHeight();
		titlebartext.setForeground(Color.black);
		Color color = hex2Rgb(thisBlockDefinition.getColor());
		// Dark colors get white title text. "#102030" gives 0.2126*16 + 0.7152*32 + 0.0722*48,
		// about 29.8, which is below 64.
		if (getLuminance(color.getRed(), color.getGreen(), color.getBlue()) < 64){
			titlebartext.setForeground(Color.white);
		}
		
		
		titlebartext.setMaximumSize(new Dimension(10,titleHeight));
		titlebartext.setPreferredSize(new Dimension(10,titleHeight));
		titlebartext.setMinimumSize(new Dimension(10,titleHeight));
		titlebartext.setHorizontalAlignment(SwingConstants.CENTER);
		titlebartext.setBackground(Color.green);		
		titlebartext.setOpaque(false);
		
		GridBagConstraints textConstraint = new GridBagConstraints();
		textConstraint.ipadx = 0;
		textConstraint.ipady = 0;
		textConstraint.gridx = 0;
		textConstraint.gridy = 0;
		textConstraint.weighty = 1;
		textConstraint.weightx = 1;
		textConstraint.fill = GridBagConstraints.HORIZONTAL;
		textConstraint.gridwidth = 1;

		titlebar.add(titlebartext, textConstraint);
		

		GridBagConstraints titleBarConstraint = new GridBagConstraints();
		titleBarConstraint.ipadx = 0;
		titleBarConstraint.ipady = 0;
		titleBarConstraint.gridx = 1;
		titleBarConstraint.gridy = currentGridY;
		titleBarConstraint.weighty = 0;
		titleBarConstraint.weightx = 1;
		titleBarConstraint.fill = GridBagConstraints.HORIZONTAL;
		titleBarConstraint.gridwidth = 3;
		
		totalBlockHeight = totalBlockHeight + titleHeight;
		
		// The icons are added to the title bar panel before that panel is placed into the block.
		makeTopBarIcons(titlebar);

		this.add(titlebar, titleBarConstraint);

		currentGridY++;	
	}

	private void makeTopBarIcons(JPanel parent) {
		Border emptyBorder = BorderFactory.createEmptyBorder();
		// The images are loaded from the classpath, relative to this class's package.
		editImgGray  = new ImageIcon(Block.class.getResource("images/editGrayedOut2.png"));
		editImg = new ImageIcon(Block.class.getResource("images/edit.png"));
		editButton.setIcon(editImgGray);
		editButton.setBorder(emptyBorder);
		final Block thisBlock = this;
		// Opens the comment dialog with a temporary frame as owner, and disposes of that frame
		// once setVisible returns.
		editButton.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent e){
	            CommentPopUpMenu dlg = new CommentPopUpMenu(new JFrame(), "comments",  comments, thisBlock);
	            dlg.setVisible(true);
	            dlg.getOwner().dispose();
	        }
	    });
		editButton.setBackground(Color.green);
		editButton.setContentAreaFilled(false);
		editButton.setBorderPainted(false);
		editButton.setOpaque(false);
		
		GridBagConstraints editButtonConstraint = new GridBagConstraints();
		editButtonConstraint.ipadx = 0;
		editButtonConstraint.ipady = 0;
		editButtonConstraint.gridx = 2;
		editButtonConstraint.gridy = 0;
		editButtonConstraint.weighty = 0;
		editButtonConstraint.weightx = 0;
		editButtonConstraint.fill = GridBagConstraints.NONE;
		editButtonConstraint.gridwidth = 1;
		editButtonConstraint.insets = new Insets(0, 0, 0, 0);
		// With a help button present, negative insets pull the two icons closer together.
		if (thisBlockDefinition.getHelp() != null && thisBlockDefinition.getHelp().length() > 0){
			editButtonConstraint.insets = new Insets(0, -3, 0, -3);
		}
		parent.add(editButton, editButtonConstraint);
		
		if (thisBlockDefinition.getHelp() != null && thisBlockDefinition.getHelp().length() > 0){
			// Newlines become <br> so the help text keeps its line breaks in the HTML tooltip.
			String help = thisBlockDefinition.getHelp().replaceAll("\\n", "<br>");
			JButton helpbutton = UIUtils.createHelpButton(help, true, false);

			GridBagConstraints helpButtonConstraint = new GridBagConstraints();
			helpButtonConstraint.ipadx = 0;
			helpButtonConstraint.ipady = 0;
			helpButtonConstraint.gridx = 3;
			helpButtonConstraint.gridy = 0;
			helpButtonConstraint.gridwidth = GridBagConstraints.REMAINDER;
			helpButtonConstraint.gridheight = GridBagConstraints.REMAINDER;
			helpButtonConstraint.weighty = 0;
			helpButtonConstraint.weightx = 0;
			helpButtonConstraint.anchor = GridBagConstraints.EAST;
			helpButtonConstraint.fill = GridBagConstraints.NONE;
			helpButtonConstraint.insets = new Insets(0, -3, 0, -3);

			parent.add(helpbutton, helpButtonConstraint);
			
			helpbutton.setToolTipText(help);
			
		}
			
	}

	/**
	 * Adds a comment to the block.
	 * 
	 * @param inComments
	 */
	public void addComment(String inComments) {
		// Blank or whitespace-only text shows the gray icon with no tooltip. The text is stored
		// exactly as given either way.
		if (inComments.trim().equals("")){
			editButton.setIcon(editImgGray);
			editButton.setToolTipText(null);
		}else{
			editButton.setIcon(editImg);
			editButton.setToolTipText(inComments);
		}
		comments = inComments;
	}
	
	private Color hex2Rgb(String colorStr) {
	    // Expects "#RRGGBB": "#ff8000" gives (255, 128, 0). A shorter string throws from
	    // substring.
	    return new Color(
	            Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
	            Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
	            Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) );
	}

	/**
	 * An external attribute is converted to an internal attribute. 
	 * This means, that there is now a new textbox for the attribute when it used to be a connection.
	 * 
	 * @param name : the name of the attribute connector such as "external_1"
	 * @return true to show the change is completed
	 */
	public Boolean convertExternalToInternal(String name){
		// isExternal is keyed by the bare name, so the "external_" prefix is removed first.
		isExternal.replace(name.replace("external_", ""), false);
		
		String connectorName = "unknown";
		Integer toRemove = -1;
		// Finds the connector row whose name ends the given name, then moves it from the external
		// map to the ghost map at the same row, which makes the widget usable again.
		for (Integer lineNum : externalConnectors.keySet()){
			connectorName = externalConnectors.get(lineNum);
			if (name.endsWith("_" + connectorName)){
				toRemove = lineNum;
				break;
			}
		}
		if (toRemove != -1){
			externalConnectors.remove(toRemove);
			externalGhostConnectors.put(toRemove, connectorName);
		}
		
		
		showWidgetFor(name);

		revalidate();
		repaint();
		// Returns true whether or not a matching connector was found.
		return true;
	}
	
	/**
	 * When an internal attribute is converted to an external one (a connector instead of just a textbox for the user to type).
	 * 
	 * @param name
	 */
	public void convertInternalToExternal(String name){
		isExternal.replace(name.replace("external_", ""), true);
		
		String connectorName = "unknown";
		Integer toRemove = -1;
		// The reverse of convertExternalToInternal: the ghost connector row becomes a real
		// external connector and the widget is hidden.
		for (Integer lineNum : externalGhostConnectors.keySet()){
			connectorName = externalGhostConnectors.get(lineNum);
			if (name.endsWith("_" + connectorName)){
				toRemove = lineNum;
				break;
			}
		}
		if (toRemove != -1){
			externalGhostConnectors.remove(toRemove);
			externalConnectors.put(toRemove, connectorName);
		}
		
		
		hideWidgetFor(name);

		revalidate();
		repaint();
	}
	
	private void hideWidgetFor(String name) {
		// Matches every widget whose name is the suffix after '_'. For a ComboTree the combo
		// control is hidden, since the ComboTree itself is not a component.
		for (String key : internalWidgets.keySet()){
			if (name.endsWith("_" + key)){
				if( internalWidgets.get(key) instanceof ComboTree ){
					(((ComboTree)internalWidgets.get(key)).getComboControl()).setVisible(false);
				}else {
					((JComponent)internalWidgets.get(key)).setVisible(false);
				}
			}
		}
		
	}

	private void showWidgetFor(String name) {
		for (String key : internalWidgets.keySet()){
			if (name.endsWith("_" + key)){
				if( internalWidgets.get(key) instanceof ComboTree ){
					((ComboTree)internalWidgets.get(key)).getComboControl().setVisible(true);
				} else{
					((JComponent)internalWidgets.get(key)).setVisible(true);
				}
			}
		}
	}
	
	private void doDrawing(Graphics graphicEngine) {
		Graphics2D g2 = (Graphics2D)graphicEngine;
		// Recomputes the size on each paint, so changes in row counts or icon size show without an
		// explicit resize.
		resizeToHeight();
		
		drawIcons(g2);
		drawBorder(g2);
		drawTitleBox(g2);
		drawSelection(g2);
		
		//areas are set up in the draw methods below
		drawTopConnectors(g2);
		drawBottomConnectors(g2);
		
		drawExternalConnectors(g2);
		drawExternalGhostConnectors(g2);
		drawOutputConnectors(g2);
		drawStatementConnectors(g2);
		
		
		// Drawn last so the handle sits on top of the border.
		drawResizeSquare(g2);
	}
	
	private void drawResizeSquare(Graphics2D g2) {
		// Only a selected block shows the 6x6 handle at the bottom-right corner of its body and
		// registers the "resize" area.
		if (currentlySelectedID.contains(ID)){
			RoundRectangle2D.Double border = null;
			int x = width - rightSpace;
			int y = totalBlockHeight - bottomSpace;
			border = new RoundRectangle2D.Double(x-3,y-3,6,6,0,0);			
			g2.setPaint(adjustColor(Color.LIGHT_GRAY));
			g2.fill(border);
			g2.setPaint(adjustColor(Color.DARK_GRAY));
			g2.draw(border);
			Integer[] area = {x-3,y-3,x+3,y+3};
			myAreas.put("resize",area);
			areasPoints.put("resize", new Point(x, y));			
		}
	}

	/**
	 * This sets a yellow box around the block.
	 * @param g2
	 */
	private void drawSelection(Graphics2D g2) {
		if (currentlySelectedID.contains(ID)){
			RoundRectangle2D.Double border = null;
			// A 2-pixel yellow outline drawn 1 pixel outside the body.
			border = new RoundRectangle2D.Double(leftSpace - 1, topSpace - 1, 
					width - leftSpace - rightSpace + 2, totalBlockHeight - topSpace - bottomSpace + 2, 0, 0);			
			g2.setPaint(adjustColor(Color.YELLOW));			
			Stroke before = g2.getStroke();
			g2.setStroke(new BasicStroke(2));
			g2.draw(border);
			g2.setStroke(before);
		}
	}

	private void drawStatementConnectors(Graphics2D g2) {
		//statement
		if (statementConnectors == null) return;

		Iterator<Integer> it = statementConnectors.keySet().iterator();
		while (it.hasNext()) {
	        int lineNum = (int)it.next();
	        String argName = statementConnectors.get(lineNum);
	        Integer x = width - rightSpace;
			// Row to pixel: base 30 + (row - 2) * 24 - 12 + 1, so a statement on row 3 gets y = 43
			// with default sizes, on the body's right edge.
			Integer y = (topSpace + titleHeight +  topInsideSpace) + ((lineNum-2) * barHeight) - (barHeight / 2) + 1;
					
			Polygon outFlow = new Polygon(); 
			outFlow.addPoint(x - 3, y - 5); 
			outFlow.addPoint(x + 7, y); 
			outFlow.addPoint(x - 3, y + 5);
			
			// The hit area is a 20x20 square around the arrow tip.
			Integer[] area = {x-10,y-10,x+10,y+10};

			myAreas.put("statement_" + argName, area);
			this.drawDropAreas(g2, area,Color.GREEN);
			g2.setPaint(adjustColor(Color.RED));
			g2.fill(outFlow);
			g2.setPaint(adjustColor(Color.BLACK));
			g2.draw(outFlow);
			areasPoints.put("statement_" + argName, new Point(x,y));
		}
		
	}

	private void drawOutputConnectors(Graphics2D g2) {
		//output

		if (this.hasBottomFlow() || this.hasTopFlow())
			return;
		// The output is hidden while the block has top or bottom flow links, and for "_variable"
		// blocks that already have an input connected.
		if (thisBlockDefinition.getName().endsWith("_variable") && this.hasInput()){
			return;
		}
		if (outputConnectors != null){
			for(int i = 0; i < outputConnectors.size(); i++){
				// Half-circle facing right (start 270, extent 180). With defaults, row 1 gives y =
				// 30 + 24 - 12 - 5 = 37, and lines attach at the arc's center (x + 5, 42).
				Integer x = width - rightSpace - (archeight/2);
				Integer y = (topSpace + titleHeight +  topInsideSpace) + (outputConnectors.get(i) * barHeight) - (barHeight / 2) - 5;
				Integer[] area = {x-10,y-10,x+archeight+15,y+archeight+10};
				myAreas.put("output", area);
				this.drawDropAreas(g2, area,Color.GREEN);
	        	Arc2D.Double externalConn1 = new Arc2D.Double(x, y,
	                    archeight, archeight, 270, 180, Arc2D.PIE);

	        	g2.setPaint(adjustColor(Color.YELLOW));
	        	g2.fill(externalConn1);	           
	        	g2.setPaint(adjustColor(Color.BLACK));
	        	g2.draw(externalConn1);

	        	areasPoints.put("output", new Point(x + (archeight / 2),y + (archeight / 2)));
			}
        }
		
	}

	private void drawExternalGhostConnectors(Graphics2D g2) {
		
		// "_variable" blocks with a connected output hide their left connectors.
		if (thisBlockDefinition.getName().endsWith("_variable") && this.hasOutput()){
			return;
		}
		
		if (externalGhostConnectors != null){
	        Iterator<Integer> it = externalGhostConnectors.keySet().iterator();
			while (it.hasNext()) {
		        int lineNum = (int)it.next();
		        String argName = externalGhostConnectors.get(lineNum);
				// Ghost connectors are drawn pale and one pixel further right. Their hit area
				// reaches 20 pixels to the left, against 10 for real connectors; row 3 gives y =
				// 37.
				Integer x = leftSpace - (archeight/2) + 1;
				Integer y = (topSpace + titleHeight +  topInsideSpace) + ((lineNum-2) * barHeight) - (barHeight / 2) - 5 ;
				Integer[] area = {x-20,y-10,x+archeight+15,y+archeight+10};
				myAreas.put("external_" + argName, area);

				this.drawDropAreas(g2, area,Color.BLUE);

	        	Arc2D.Double externalConn1 = new Arc2D.Double(x, y,
	                    archeight, archeight, 270, 180, Arc2D.PIE);

	        	Color lightGreen = new Color(205,255,205);
	        	g2.setPaint(adjustColor(lightGreen));
	        	g2.fill(externalConn1);
	        	g2.setPaint(adjustColor(Color.LIGHT_GRAY));
	        	g2.draw(externalConn1);
	        	areasPoints.put("external_" + argName, new Point(x + (archeight / 2),y + (archeight / 2)));
			}
		}
		
	}

	private void drawExternalConnectors(Graphics2D g2) {

		if (thisBlockDefinition.getName().endsWith("_variable") && this.hasOutput()){
			return;
		}
		

		if (externalConnectors != null){
	        Iterator<Integer> it = externalConnectors.keySet().iterator();
			while (it.hasNext()) {
		        int lineNum = (int)it.next();
		        String argName = externalConnectors.get(lineNum);
				// Same position formula as the ghost connectors, but filled green with a black
				// outline.
				Integer x = leftSpace - (archeight/2);
				Integer y = (topSpace + titleHeight +  topInsideSpace) + ((lineNum-2) * barHeight) - (barHeight / 2) - 5 ;
				Integer[] area = {x-10,y-10,x+archeight+15,y+archeight+10};
				myAreas.put("external_" + argName, area);

				this.drawDropAreas(g2, area,Color.BLUE);

	        	Arc2D.Double externalConn1 = new Arc2D.Double(x, y,
	                    archeight, archeight, 270, 180, Arc2D.PIE);

	        	g2.setPaint(adjustColor(Color.GREEN));
	        	g2.fill(externalConn1);	           
	        	g2.setPaint(adjustColor(Color.BLACK));
	        	g2.draw(externalConn1);
	        	areasPoints.put("external_" + argName, new Point(x + (archeight / 2),y + (archeight / 2)));
			}
		}
		
	}

	private void drawBottomConnectors(Graphics2D g2) {
		// The flow arrows are hidden once the block's output is connected.
		if (this.hasOutput())return;
		
		if (bottomConnectors != null){
			for(int i = 0; i < bottomConnectors.size(); i++){
				Polygon inFlow = new Polygon(); 
				// A downward triangle on the bottom edge of the body. Lines attach 5 pixels below
				// that edge.
				inFlow.addPoint(leftSpace+10, totalBlockHeight - bottomSpace - 2); 
				inFlow.addPoint(leftSpace+20, totalBlockHeight - bottomSpace - 2); 
				inFlow.addPoint(leftSpace+15, totalBlockHeight - bottomSpace - 2 + 8);
				Integer[] area = {leftSpace-2, (totalBlockHeight - bottomSpace - 2)-10, leftSpace+28, (totalBlockHeight - bottomSpace - 2) + 20};
				myAreas.put("bottomflow", area);

				this.drawDropAreas(g2, area,Color.GREEN);
				g2.setPaint(adjustColor(Color.RED));
				g2.fill(inFlow);
				g2.setPaint(adjustColor(Color.BLACK));
				g2.drawPolygon(inFlow);
				areasPoints.put("bottomflow", new Point(leftSpace + 15,totalBlockHeight - bottomSpace + 5));
			}
		}
		
	}

	private void drawTopConnectors(Graphics2D g2) {
		Polygon inFlow;
		if (this.hasOutput())return;
		
		if (topConnectors != null){
			for(int i = 0; i < topConnectors.size(); i++){
				inFlow = new Polygon(); 
				// The same triangle on the top edge of the body. Lines attach at its top.
				inFlow.addPoint(leftSpace+10, topSpace - 2); 
				inFlow.addPoint(leftSpace+20, topSpace - 2); 
				inFlow.addPoint(leftSpace+15, topSpace - 2 + 8);
				Integer[] area = {leftSpace-2, topSpace-10, leftSpace+28, topSpace - 2 + 20};
				myAreas.put("topflow", area);
				this.drawDropAreas(g2, area,Color.GREEN);
				g2.setPaint(adjustColor(Color.RED));
	        	g2.fill(inFlow);
	        	g2.setPaint(adjustColor(Color.BLACK));
	        	g2.drawPolygon(inFlow);
	        	areasPoints.put("topflow", new Point(leftSpace + 15,topSpace - 2));
			}
		}
	}

	private void drawTitleBox(Graphics2D g2) {
		RoundRectangle2D.Double titleborder = null;
		// Records the title bar area, which mouse handling uses to start moving or selecting the
		// block.
		titleborder = new RoundRectangle2D.Double(leftSpace, topSpace, width - leftSpace - rightSpace, titleHeight, 0, 0);
		Integer[] area = {leftSpace,topSpace,width - rightSpace,titleHeight + topSpace};
		this.drawDropAreas(g2,area,Color.magenta);
		myAreas.put("titlebar", area);
		// The gradient runs from the block color at x = 0 to white at x = 250. Only the start
		// color is dimmed.
		GradientPaint redtowhite = new GradientPaint(0,0,adjustColor(hex2Rgb(thisBlockDefinition.getColor())),250,0,Color.white);
		g2.setPaint(redtowhite);
		g2.fill(titleborder);
		g2.setPaint(adjustColor(Color.BLACK));
		g2.draw(titleborder);
	}

	private void drawIcons(Graphics2D g2) {
		BufferedImage icon = null;
		if( bottomRightIcon != null){
			// An icon setting of "none" skips drawing even though the image was loaded.
			if (iconSize.equals("none")){
				return;
			}
			int x;
			int y;
			// "medium" scales the icon to 0.75 and "small" to 0.5; any other setting draws it at
			// full size. The position is worked out from the width and height minus the margins.
			if (iconSize.equals("medium")){
				icon = ScaleIcon(bottomRightIcon, .75);
				x = width - leftSpace - rightSpace - (bottomRightIcon.getWidth()/6);
				y = totalBlockHeight - topSpace - bottomSpace - (bottomRightIcon.getHeight()/3)-7;
			}else if (iconSize.equals("small")){
				icon = ScaleIcon(bottomRightIcon, .5);
				x = width - leftSpace - rightSpace;
				y = totalBlockHeight - topSpace - bottomSpace - 10;
			}else{
				icon = bottomRightIcon;
				x = width - leftSpace - rightSpace - (bottomRightIcon.getWidth()/6);
				y = totalBlockHeight - topSpace - bottomSpace - (bottomRightIcon.getHeight()/3)-8;
			}
			g2.drawImage(icon, x, y, null);
		}
	}

	private Color adjustColor(Color inColor) {
		// The input alpha is dropped; the result is fully opaque, or alpha 32 while the block is
		// dimmed.
		int red = inColor.getRed();
		int green = inColor.getGreen();
		int blue = inColor.getBlue();
		 
		int trans = 255;
		if (dim){		
			trans = 32;
		}
		 
		
		return new Color(red, green, blue, trans);

	}

	/**
	 * the border of the block
	 * @param g2
	 */
	private void drawBorder(Graphics2D g2) {
		RoundRectangle2D.Double border = null;
		// The light gray body fills the area inside the margins.
		border = new RoundRectangle2D.Double(leftSpace, topSpace, width - leftSpace - rightSpace, totalBlockHeight - topSpace - bottomSpace, 0, 0);			
		g2.setPaint(adjustColor(Color.LIGHT_GRAY));
		g2.fill(border);
		g2.setPaint(adjustColor(Color.BLACK));
		g2.draw(border);
	}


	/**
	 * The draw area debug feature makes viewable all connection areas. This allows a better intuition about why 
	 * the mouse is not doing what the user expects.  
	 * 
	 * @param g2
	 * @param area
	 * @param color
	 */
	private void drawDropAreas(Graphics2D g2, Integer[] area, Color color) {
		// Paints the hit rectangles only while the debug flag is set.
		if (_debug_DrawDropAreas){
			RoundRectangle2D.Double border = null; 					
			border = new RoundRectangle2D.Double(area[0], area[1], area[2] - area[0], area[3] - area[1], 0, 0);
			g2.setPaint(adjustColor(color));
			g2.fill(border);
			g2.setPaint(adjustColor(color));
			g2.draw(border);
		}
	}
	
	private void drawGreyBorder(JComponent content) {
		// Outside the classic UI, inputs get only a light gray underline.
		if (!UIUtils.isClassicUI())
			content.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
	}

	@Override
	public void paintComponent(Graphics g){
		// Runs Swing's normal painting first, then draws the block shape over it, since the panel
		// itself is not opaque.
		super.paintComponent(g);
		doDrawing(g);
	}

	public void mousePressed(MouseEvent event) {
        int blockX = event.getX();
        int blockY = event.getY();
        // Pressing on a connector starts a connection on the canvas. The title bar, the resize
        // handle and empty space do not. whatWasClicked also sets currentlyClicked for the drag
        // that follows.
        String clicked = whatWasClicked(blockX, blockY);
        if (! (clicked.equals("titlebar") || clicked.equals("nothing") || clicked.equals("resize")))inMainPanel.startConnection(this,clicked);
		this.x = event.getXOnScreen();
		this.y = event.getYOnScreen();
    }

    public void mouseDragged(MouseEvent event) {
	
		// The step since the last event. Adding it to x and y keeps them at the current screen
		// position for the next step.
		int dx = event.getXOnScreen() - this.x;
		int dy = event.getYOnScreen() - this.y;
		x += dx;
		y += dy;
		if (currentlyClicked.equals("titlebar")){
			// A title drag without Ctrl makes an unselected block the only selection before the
			// canvas moves it.
			if (!MouseEvent.getMouseModifiersText(event.getModifiers()).contains("Ctrl")){
				if (!isThisBlockSelected()){
					deselectAllBlocks();
					selectThisBlock();
				}
			}
			inMainPanel.moveBlock(this, dx,dy);
			getParent().repaint(this.getX(), this.getY(), this.getWidth(), this.getHeight());
		}else{
			if (currentlyClicked.equals("resize")){
				// Width follows the drag with a minimum of 100: width 120 dragged by -30 becomes
				// 100.
				this.width = this.width + dx;
				if (this.width < 100)this.width = 100;
				resizeToHeight();
				resizedWidth = width;
				didUserResize = true;
				validate();
				repaint();
				inMainPanel.repaint();
			}
			// Reports the pointer position in canvas coordinates, the block's location plus the
			// event's offset.
			inMainPanel.updateTemporaryConnector(this.getX() + event.getX(), this.getY() + event.getY());
		}
	}

	public String getCurrentConnector(int x, int y) {
		// Same as whatWasClicked, so calling it also overwrites currentlyClicked.
		return whatWasClicked(x,y);	
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}

    public void mouseClicked(MouseEvent event) {
        int blockX = event.getX();
        int blockY = event.getY();
        String clicked = whatWasClicked(blockX, blockY);
        // A click without Ctrl clears the selection of every block. A title bar click then toggles
        // this block, so Ctrl-clicks add to or remove from the selection.
        if (!MouseEvent.getMouseModifiersText(event.getModifiers()).contains("Ctrl"))deselectAllBlocks();
        if (clicked.equals("titlebar")){
        	selectThisBlock();
        }
	}

	public void deselectAllBlocks() {
		// The list is static, so this clears the selection for the whole canvas.
		currentlySelectedID.clear();
		
	}

	private Boolean isThisBlockSelected() {
		if (currentlySelectedID.contains(ID)){
			return true;
		}
		return false;
		
	}

	public void selectThisBlock() {
		// ID is an Integer, so remove(Object) is chosen and the ID is removed by value, not by
		// index. The parent is repainted so every block's outline updates.
		if (currentlySelectedID.contains(ID)){
			currentlySelectedID.remove(ID);
		}else{
			currentlySelectedID.add(ID);
		}
		this.getParent().repaint();
		this.requestFocus(); //this allows the arrow keys and keyboard keys to work.
		
	}

    @Override
    public void mouseEntered(MouseEvent e) {
		// Tells the canvas which block is under the mouse, and clears it on exit.
		inMainPanel.setCurrentBlock(this, thisBlockDefinition.getTitle());
    }
 
    @Override
    public void mouseExited(MouseEvent e) {
		inMainPanel.setCurrentBlock(null, null);
    }

	public void mouseReleased(MouseEvent event) {
		int blockX = event.getX();
        int blockY = event.getY();
        // Releasing anywhere but the title bar ends any connection in progress. A release on the
        // title bar follows a move, so the canvas is told through remember().
        String released = whatWasClicked(blockX, blockY);
        if (! (released.equals("titlebar"))){
        	inMainPanel.endConnection();
        }else{//we are releasing a block that was moved. 
        	inMainPanel.remember();
        }
        currentlyClicked = "nothing";
	}

	/**
	 * Returns the string, that represents the connection area on the block, if there is one.
	 * If "nothing" is returned, then you are not near a connector or border.
	 * 
	 * @param x : the x-position relative to the block of a user's click or hover
	 * @param y : the y-position relative to the block of a user's click or hover
	 * @return currentlyClicked : options are topflow, bottomflow, statement_a, external1_a0, etc.
	 */
	public String whatWasClicked(int x, int y) {
		// Area keys come from the last paint, and the test is strict inside. Where areas overlap,
		// the last match in the HashMap's order wins, and that order is not defined.
		currentlyClicked = "nothing";
		Set<String> possibleAreas = myAreas.keySet();
        for (String key : possibleAreas){
        	Integer[] thisArea = myAreas.get(key);
        	if (x > thisArea[0] && y > thisArea[1] && x < thisArea[2] && y < thisArea[3]){
        		currentlyClicked = key;
        	}
        }
		return currentlyClicked;
	}

	/**
	 * Gets the location of the connector in order to place an inline block there.
	 * 
	 * @param ConnectorName
	 * @return the point marking the location of the connector in x,y
	 */
	public Point getConnectorLocation(String ConnectorName) {
		// Falls back to (10, 10) for a connector that has not been drawn yet.
		if (areasPoints.containsKey(ConnectorName)){
			return areasPoints.get(ConnectorName);
		}else {
			return new Point(10,10);
		}
	}

	public Integer getID() {
		return ID;
	}

	public Integer getConnectionID(String connectorName) {
		// Returns -1 for an unconnected connector; hasTopFlow and hasBottomFlow also treat -1 as
		// no link.
		if (connectionLinkID.containsKey(connectorName)){
			return connectionLinkID.get(connectorName);
		}else{
			return -1;
		}
	}

	public void makeConnectionTo(String connectorName, int connectorID, Block fromBlock, String fromConnector) {
		connectionLinkID.put(connectorName, connectorID);	
		connectionBlockConnectedToConnector.put(connectorName, fromBlock);
		connectionConnectorConnectedToConnector.put(connectorName, fromConnector);
		
		// Connecting to the last extended argument's connector adds a new placeholder: connecting
		// "external_A_2" adds "A_3".
		if (extendedAttributesNames.size() > 0){
			String last = extendedAttributesNames.get(extendedAttributesNames.size()-1);
			if (connectorName.equals("external_" + last)){
				extendBlock();
			}
		}
	}

	public void removeConnectionTo(String connectorName) {
		connectionLinkID.remove(connectorName);
		connectionBlockConnectedToConnector.remove(connectorName);
		connectionConnectorConnectedToConnector.remove(connectorName);

		// Disconnecting the second-to-last extended argument removes the unused placeholder after
		// it.
		if (extendedAttributesNames.size() > 0 && extendedAttributesNames.size() > 1){
			String last = extendedAttributesNames.get(extendedAttributesNames.size()-2);
			if (connectorName.equals("external_" + last)){
				unExtendBlock();
			}
		}
	}

	/**
	 * Removes all of the connectors with output going to block
	 * @param block
	 */
	public void removeAllOutputGoingTo(Block block) {
		// Link IDs are gathered first and removed afterwards, so the map is not changed while it
		// is being iterated.
		ArrayList<Integer> toRemove = new ArrayList<Integer>();
		for (String connector : connectionBlockConnectedToConnector.keySet()){
			if (connector.startsWith("output") && connectionBlockConnectedToConnector.get(connector) == block){
				toRemove.add(connectionLinkID.get(connector));
			}
		}
		for (Integer id: toRemove){
			removeOutputConnectionID(id);
		}
		
	}

	public void addOutputConnectionID(Integer id, Block toBlock, String toConnector) {
		// Each outgoing link is keyed by "output_<id>", so a single output can feed several
		// blocks.
		outputConnectionID.add(id);	
		connectionLinkID.put("output_" + id, id);
		connectionBlockConnectedToConnector.put("output_" + id, toBlock);
		connectionConnectorConnectedToConnector.put("output_" + id, toConnector);
	}

	private void unExtendBlock() {
		// Needs at least two extended widgets and labels. The previous entry turns back into the
		// gray placeholder, and the last one is removed from every list, the counts and the
		// layout.
		String currentName = extendedAttributesNames.get(extendedAttributesWidgets.size()-1);
		JComponent previousExtend = extendedAttributesWidgets.get(extendedAttributesWidgets.size()-2);
		JComponent currentExtend = extendedAttributesWidgets.get(extendedAttributesWidgets.size()-1);
		JLabel currentExtendLabel = extendedAttributesLabels.get(extendedAttributesLabels.size()-1);
		JLabel previousExtendLabel = extendedAttributesLabels.get(extendedAttributesLabels.size()-2);
		if (previousExtendLabel != null)previousExtendLabel.setForeground(Color.GRAY);
		if (UIUtils.isClassicUI()){
			previousExtend.setBackground(Color.lightGray);
		}else{
			previousExtend.setBackground(UIManager.getColor("extendBlockColor"));
		}
		extendedAttributesLabels.remove(extendedAttributesLabels.size()-1);
		extendedAttributesWidgets.remove(extendedAttributesWidgets.size()-1);
		extendedAttributesNames.remove(extendedAttributesNames.size()-1);
		extendedAttributes.remove(extendedAttributes.size()-1);
		numAttributes--;
		extendArgumentCount--;
		// The row counter moves back to the removed row, so the rebuilt spacers move up.
		currentGridY = myLayout.getConstraints(currentExtend).gridy;
		
		totalBlockHeight = totalBlockHeight - bottomInsideSpace;
		totalBlockHeight = totalBlockHeight - bottomSpace;
		totalBlockHeight = totalBlockHeight - barHeight;
		removeLastArgument(currentName);
		this.remove(currentExtend);
		if (currentExtendLabel != null)this.remove(currentExtendLabel);
		remove(spacerBottomInside);
		remove(spacerBottomRight);
		
		makeBottomInsideSpacer();
		makeBottomRightSpacer();
		resizeToHeight();
		this.revalidate();
		this.doLayout();
		this.repaint();

	
	}

	private void removeLastArgument(String currentName) {
		
		// Removes the widget, the hit area and whichever connector map holds this name, so neither
		// a ghost nor a real connector stays behind.
		internalWidgets.remove(currentName);
		if (myAreas.containsKey("external_" + currentName)){
			myAreas.remove("external_" + currentName);
		}
		
		int needToRemove = -1;
		for (int pos:externalGhostConnectors.keySet()){
			if (externalGhostConnectors.get(pos) == currentName){
				needToRemove = pos;
			}
		}
		if (needToRemove != -1){
			externalGhostConnectors.remove(needToRemove);
		}
		
		needToRemove = -1;
		for (int pos:externalConnectors.keySet()){
			if (externalConnectors.get(pos) == currentName){
				needToRemove = pos;
			}
		}
		if (needToRemove != -1){
			externalConnectors.remove(needToRemove);
		}
	}

	/**
	 * This adds the next available extendable argument
	 * 
	 */
	public void extendBlock(){
		
		// Activates the current placeholder (its label turns black, its field white in the classic
		// UI, otherwise black) and builds the next one for each extendable argument.
		JComponent currentExtend = extendedAttributesWidgets.get(extendedAttributesWidgets.size()-1);
		JComponent currentExtendLabel = extendedAttributesLabels.get(extendedAttributesLabels.size()-1);
		
		if (currentExtendLabel != null)currentExtendLabel.setForeground(Color.BLACK);
		if (UIUtils.isClassicUI()){
			currentExtend.setBackground(Color.white);
		}else{
			currentExtend.setBackground(Color.black);
		}
		// New rows start just below the current placeholder's row.
		currentGridY = myLayout.getConstraints(currentExtend).gridy + 1;
		LinkedHashMap<String, Attribute> attributes = getAttributes(false);
		Attribute temp = new Attribute();
		for (String attName : attributes.keySet()) {
			if (attributes.get(attName).getExtendable()){
				String name = attName;
				Attribute thisAtt = attributes.get(attName);
				String tag = thisAtt.getTag();
				String atttype = thisAtt.getAttType();
				// The name carries the next suffix: with a count of 2 it becomes "A_3".
				// makeInternalAttribute is given the base name because it adds the suffix itself.
				temp.setName(name + "_" + (extendArgumentCount + 1));
				temp.setAttType(atttype);
				temp.setChoices( thisAtt.getChoices());
				temp.setTag(tag);
				temp.setType( thisAtt.getType());
				
				if (atttype.startsWith("internal")){
					attributeType.put(name, atttype);
					makeInternalAttribute(name, temp, atttype, true);
				}
				// External extensions add a labeled connector row and store the Attribute
				// directly; makeInternalAttribute does the storing for internal ones.
				if (atttype.startsWith("external")){
					attributeType.put(temp.getName(), atttype);
					makeExternalAttribute(temp.getName(), tag);
					extendedAttributes.add(temp); // makeInternalAttribute adds the internal ones
				}
			}
		}
		// As in extendBlockStatement, the spacer heights are taken off before the spacers are
		// rebuilt below the new rows.
		totalBlockHeight = totalBlockHeight - bottomInsideSpace;
		totalBlockHeight = totalBlockHeight - bottomSpace;
		remove(spacerBottomInside);
		remove(spacerBottomRight);
		
		makeBottomInsideSpacer();
		makeBottomRightSpacer();
		resizeToHeight();
		this.revalidate();
		this.doLayout();
		this.repaint();
	}

	public void removeOutputConnectionID(Integer id) {
		// id is an Integer, so the link is removed by value from the list.
		outputConnectionID.remove(id);
		connectionLinkID.remove("output_" + id);
		connectionBlockConnectedToConnector.remove("output_" + id);
		connectionConnectorConnectedToConnector.remove("output_" + id);
	}      

	public Block getBlockAttachedToConnector(String connectorName) {
		return connectionBlockConnectedToConnector.get(connectorName);
	}
	
	public String getConnectorAttachedtoConnector(String connectorName) {
		return connectionConnectorConnectedToConnector.get(connectorName);
	}

	/**
	 * These getters filter the connection maps by key prefix; the map order is not defined.
	 */
	public ArrayList<Integer> getAllLinkIDsAttachedToStatements() {
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		for (String name : connectionLinkID.keySet()){
			if (name.startsWith("statement")){
				retVal.add(connectionLinkID.get(name));
			}
		}
		return retVal;
	}

	/**
	 * Gets an ArrayList of all blocks connected to a statement      
	 *   
	 *   
	 * @return ArrayList<Block> : which is a sublist of connectionBlockConnectedToConnector
	 */
	public ArrayList<Block> getAllStatementConnectionBlocks() {
		ArrayList<Block> retVal = new ArrayList<Block>();
		for (String name : connectionBlockConnectedToConnector.keySet()){
			if (name.startsWith("statement")){
				retVal.add(connectionBlockConnectedToConnector.get(name));
			}
		}
		return retVal;
	}
	
	public ArrayList<String> getAllConnectorsAttachedToStatements() {
		ArrayList<String> retVal = new ArrayList<String>();
		for (String name : connectionBlockConnectedToConnector.keySet()){
			if (name.startsWith("statement")){
				retVal.add(name);
			}
		}
		return retVal;
	}

	public ArrayList<Integer> getAllLinkIDsAttachedToExternals() {
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		for (String name : connectionLinkID.keySet()){
			if (name.startsWith("external")){
				retVal.add(connectionLinkID.get(name));
			}
		}
		return retVal;
	}

	/**
	 * Gets an ArrayList of all blocks connected to a external      
	 *   
	 *   
	 * @return ArrayList<Block> : which is a sublist of connectionBlockConnectedToConnector
	 */
	public ArrayList<Block> getAllExternalConnectionBlocks() {
		// Sorting the rows returns the connected blocks in top-to-bottom order. Only connectors
		// that are currently external are included.
		ArrayList<Block> retVal = new ArrayList<Block>();
		Object[] keyset = externalConnectors.keySet().toArray();
		Arrays.sort(keyset);
		for (Object line : keyset){
			String thisname = "external_" + externalConnectors.get(line);
			if (connectionBlockConnectedToConnector.containsKey(thisname)){
				retVal.add(connectionBlockConnectedToConnector.get(thisname));
			}
		}
		return retVal;
	}
	
	public ArrayList<String> getAllConnectorsAttachedToExternals() {
		ArrayList<String> retVal = new ArrayList<String>();
		for (String name : connectionBlockConnectedToConnector.keySet()){
			if (name.startsWith("external")){
				retVal.add(name);
			}
		}
		return retVal;
	}

	public ArrayList<String> getAllConnectorsAttachedToOutput() {
		ArrayList<String> retVal = new ArrayList<String>();
		for (String name : connectionBlockConnectedToConnector.keySet()){
			if (name.startsWith("output")){
				retVal.add(name);
			}
		}
		return retVal;
	}
	
	public ArrayList<Integer> getAllLinkIDsAttachedToOutput() {
		// Returns the live list, not a copy.
		return outputConnectionID;
	}

	/**
	 * This is the relative brightness, based upon eye sensitivity. 
	 * The higher the value, the brighter the color. 
	 * It is used in this project to determine if the background for a block is dark or light,
	 * in order to set the color of the text above it. 
	 * 
	 * @param r
	 * @param g
	 * @param b
	 * @return a value between 0 (darkest) and 255 (brightest)
	 */
	public double getLuminance(int r, int g, int b) {
		// Weights each channel by how bright it looks: white gives 255 and pure blue gives about
		// 18.4.
		return (0.2126*r + 0.7152*g + 0.0722*b);
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Delete or Backspace removes every selected block on the canvas, not only this one, and
		// then clears the selection.
		if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE){
			for (Integer delid : currentlySelectedID){
				inMainPanel.deleteBlock(delid,true);
			}
			deselectAllBlocks();
			return;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {	
	}

	public ArrayList<Integer> getCurrentlySelected() {
		// Returns the shared static list itself.
		return currentlySelectedID;
	}

	public boolean hasTopFlow(){
		if (connectionLinkID.containsKey("topflow") && connectionLinkID.get("topflow") != -1){
			return true;
		}else{
			return false;
		}
	}

	public boolean hasBottomFlow(){
		if (connectionLinkID.containsKey("bottomflow") && connectionLinkID.get("bottomflow") != -1){
			return true;
		}else{
			return false;
		}
	}

	private boolean hasInput() {
		// True as soon as any external connector has a link.
		for (String key : connectionLinkID.keySet()){
			if (key.startsWith("external")){
				return true;
			}
		}
		return false;
	}

	public boolean hasOutput() {
		if (outputConnectionID != null && outputConnectionID.size() > 0){
			return true;
		}else{
			return false;
		}
	}

	public LinkedHashMap<String,Attribute> getAttributes(boolean includeExtended) {
		// With extended entries, a copy is returned with each extended attribute and statement
		// added under its suffixed name. Without them, the live map is returned.
		if (includeExtended){
			LinkedHashMap<String,Attribute>returnVal = (LinkedHashMap<String, Attribute>) myArguments.clone();
			for (Attribute extended : extendedAttributes){
				String name = extended.getName();
				returnVal.put(name, extended);
			}
			for (Attribute extended : extendedStatements){
				String name = extended.getName();
				returnVal.put(name, extended);
			}
			return returnVal;
		}else{
			return myArguments;
		}
	}

	public void setAttributes(LinkedHashMap<String,Attribute> att){
		// Replaces the map reference only; rows and widgets are not rebuilt.
		myArguments = att;
	}

	/**
	 * Returns the value of the named attribute:
	 * 		if it is connected to an external, then return the ID of the connected block
	 * 		if it is an internal attribute, then return the value (that the user typed or the selected NamedChoice value)
	 * 
	 * @param name
	 * @return the String representation 
	 */
	public String getValueOfAttribute(String name) {
		// Unknown names give "". Internal and external names must also be in isExternal, because
		// the Boolean is unboxed here.
		if (attributeType.containsKey(name)){
			if (attributeType.get(name).startsWith("external") || attributeType.get(name).startsWith("internal")){
				if (isExternal.get(name)){
					return getValueOfExternalAttribute(name);
				}else{
					return getValueOfInternalAttribute(name);
				}
			}else if (attributeType.get(name).startsWith("statement"))
				return getValueOfStatementAttribute(name);
		}
		return "";
	}

	private String getValueOfExternalAttribute(String name) {
		for (String keyName : connectionBlockConnectedToConnector.keySet()){
			if (keyName.startsWith("external") && keyName.endsWith("_" + name)) {
				// Gives "ID:" plus the connected block's ID, such as "ID:1003", for the first
				// matching connector.
				return "ID:" + connectionBlockConnectedToConnector.get(keyName).getID();
			}
		}
		
		return "";
	}
	
	private String getValueOfStatementAttribute(String name) {
		for (String keyName : connectionBlockConnectedToConnector.keySet()){
			if (keyName.startsWith("statement") && keyName.endsWith("_" + name)) {
				return "ID:" + connectionBlockConnectedToConnector.get(keyName).getID();
			}
		}
		
		return "";
	}

	private String getValueOfInternalAttribute(String name) {
		if (internalWidgets.containsKey(name)){
			Object widget = internalWidgets.get(name);
			// Stays "none" for a widget type not handled below.
			String widgetValue = "none";
			if (widget instanceof ComboTree){
				JTree tree = ((ComboTree)widget).getTree();
				TreePath selected = tree.getSelectionPath();
				if (selected == null) {
					widgetValue = "";
				} else {
					widgetValue = selected.toString();
				}
			} else if (widget instanceof JComboBox){
				@SuppressWarnings("unchecked")
				JComboBox<NamedChoice> nc = (JComboBox<NamedChoice>)widget;
				Object o = nc.getSelectedItem();
				if (o instanceof NamedChoice){
					widgetValue = ((NamedChoice) o).getValueString();
				}else {
					widgetValue = o.toString();
				}
				
			}else if (widget instanceof JTextField){
				widgetValue = ((JTextField)widget).getText();
			}else if (widget instanceof JTextArea){
				widgetValue = ((JTextArea)widget).getText();
			}else if (widget instanceof JSpinner){
				widgetValue = ((JSpinner)widget).getValue().toString();
			}else if (widget instanceof AbstractButton){
				// A checkbox reads its type from the attribute; types ending in "_integer" give 1
				// or 0 instead of true or false.
				Attribute thisArg = getAttributes(true).get(name);
				String argType = thisArg.getType();
				if (((AbstractButton)widget).isSelected()){
					if (argType.endsWith("_integer"))
						widgetValue = "1";
					else
						widgetValue = "true";
				}else{
					if (argType.endsWith("_integer"))
						widgetValue = "0";
					else
						widgetValue = "false";
				}
			}
			LinkedHashMap<String,Attribute> args = getAttributes(true);
			Attribute thisAtt = args.get(name);
			

			// Double quotes and newlines are turned into XML entities before any quoting.
			widgetValue = widgetValue.replaceAll("\"", "&quot;");
			widgetValue = widgetValue.replaceAll("\n", "&#10;");
			if (thisAtt != null){
				String type = thisAtt.getType();

				// Unquoted types, checkboxes and parameter trees are returned as they are.
				if (type.endsWith("_unquoted") 
						|| widget instanceof AbstractButton 
						|| widget instanceof ComboTree){
					return widgetValue;
				}
			}
			// Numbers pass without quotes ("12" and "1e3" both parse), and so does "null". Other
			// text is quoted: He said "hi" becomes "He said \&quot;hi\&quot;".
			try {
				Double.parseDouble(widgetValue);
				return widgetValue;
			}catch (NumberFormatException e) {
				if (widgetValue.equals("null")){
					return widgetValue;
				}
				widgetValue = widgetValue.replace("&quot;", "\\&quot;");
				// Collapses a doubled backslash in front of an entity, as happens when the text
				// already had one.
				widgetValue = widgetValue.replace("\\\\&quot;", "\\&quot;");
				return "\"" + widgetValue + "\"";
			}
		}
		return "";
	}

	public String getType() {
		return thisBlockDefinition.getName();
	}

	public BlockDefinition getDefinition(){
		return thisBlockDefinition;
	}


	public String getComments() {
		return comments;
	}
	
	/**
	 * Generally this is due to a connection from another block or a new incoming block. 
	 * @param name
	 * @param value is either a String or an ID value. Therefore, it is a pain to tell the difference between an ID and an incorrect String value.
	 */
	public void setValueOfAttribute(String name, String value){
		// Only internal arguments that have a widget are set; connected externals and statements
		// are left alone.
		if (attributeType.containsKey(name)){
			if (attributeType.get(name).startsWith("external") || attributeType.get(name).startsWith("internal")){
				if (!isExternal.get(name)){
					if (internalWidgets.containsKey(name)){
						Object widget = internalWidgets.get(name);
						if (widget instanceof JComboBox){
							Integer numericValue = null;
							// A value of digits only may also match a choice's numeric value. If
							// nothing matches, the current selection is kept.
							if (value != null && value.matches("^\\d+$")){
								numericValue = Integer.parseInt(value);
							}
							NamedChoice val = null;
							@SuppressWarnings("unchecked")
							JComboBox<NamedChoice> combo = (JComboBox<NamedChoice>)widget;
							int i = 0;
							for (i = 0; i < combo.getItemCount(); i++){
								val = combo.getItemAt(i);
								if ((val.getValueString() != null && val.getValueString().equals(value)) 
										|| val.getName().equals(value) 
										|| ((numericValue != null) && numericValue == val.getValue())) {
									combo.setToolTipText(value);
									combo.setSelectedItem(val);
									break;
								}					
							}
						}else if (widget instanceof JTextField){
							// Undoes the \" escape so the field shows plain quotes.
							value = value.replace("\\\"","\"");
							((JTextField)widget).setText(value);
							((JTextField)widget).setToolTipText(value);
						}else if (widget instanceof JTextArea){
							((JTextArea)widget).setText(value);
							((JTextArea)widget).setToolTipText(value);
						}else if (widget instanceof JSpinner){
							// An empty value sets 0; other text must parse as an int.
							if (value.length() > 0){
								((JSpinner)widget).setValue(Integer.parseInt(value));
							}else{
								((JSpinner)widget).setValue(0);
							}
						}else if (widget instanceof JCheckBoxMenuItem){
							// Only "true" or "1" select the checkbox; anything else clears it.
							if (value.equals("true")|| value.equals("1")){
								((JCheckBoxMenuItem)widget).setSelected(true);
							}else {
								((JCheckBoxMenuItem)widget).setSelected(false);
							}
						} else if (widget instanceof ComboTree) {
							ComboTree comboWidget = (ComboTree)widget;
							JTree tree = comboWidget.getTree();
							// A value not starting with '[' uses the "param_<node>[0]" form,
							// searched only among the children of the root's "Panel Parameters"
							// node.
							if (!value.startsWith("[")){
								TreeModel model = tree.getModel();
								Object root = tree.getModel().getRoot();
								ArrayList<Object> pathnodesArray = new ArrayList<>();
								pathnodesArray.add(root);					
								Boolean found = false;
								for (int i = 0; i <model.getChildCount(root); i++){
									Object child = model.getChild(root, i);
									if (child != null && child.toString().equals("Panel Parameters")){
										pathnodesArray.add(child);
										for (int j = 0; j <model.getChildCount(child); j++){
											Object nextValue = model.getChild(child, j);
											//param_Port_4_(169:174)[0]
											String search = "param_" + nextValue + "[0]";
											if (search.equals(value)){
												pathnodesArray.add(nextValue);
												found = true;
												break;
											}
										}
										break;
									}
								}
								// If no node matches, the tree selection is left as it was.
								if (found){	
									TreePath path = new TreePath(pathnodesArray.toArray());
									tree.setSelectionPath(path);
								}
							} else {
								// A bracketed path is split into node names. Stored "PARAM" data
								// is parsed first, and it is preferred over details read from the
								// path text.
								value = value.substring(1, value.length()-1);
								String paramData = attributeData.get(name);
								if (paramData != null) {
									parseParamSelectionInfo(paramData);
								}
								pathToParam = value.split(", ");
								TreeModel model = tree.getModel();
								TreePath treePath = null;
								// A VisualLogicTreeModel is searched by context, OID and index.
								// Any AbstractTreeModel then falls back to matching node names.
								if (model instanceof VisualLogicTreeModel) {
									VisualLogicTreeModel visualLogicTreeModel = (VisualLogicTreeModel) model;
									if (paramSelectionInfo != null) {
										treePath = visualLogicTreeModel.findTreePath(paramSelectionInfo.contextID, paramSelectionInfo.oid, paramSelectionInfo.index);
									} else {
										treePath = visualLogicTreeModel.findTreePath(getContextFromDeviceName(), getOidFromTreePath(), getIndexFromTreePath());		
									}
								}
								if (treePath == null && model instanceof AbstractTreeModel) {	
									treePath = ((AbstractTreeModel)model).restoreTreePath(pathToParam);
								}
								// If no path is found, null is passed, which clears the tree
								// selection.
								tree.setSelectionPath(treePath);
							}
						}
					}
				}
			}else if (attributeType.get(name).startsWith("statement"))
				return;
		}
	}

	private String getContextFromDeviceName() {
		// Path element 1, the node right under the root, is treated as the device name, so the
		// path needs at least two elements.
		if (deviceDiscoverer != null) {
			String deviceName = pathToParam[1];
			return deviceDiscoverer.getDeviceContext(deviceName);
		}
		return null;
	}

	private ObjectID getOidFromTreePath() {
		// When the last element ends in ']', it is an index node and the OID is read from its
		// parent. The OID text is what lies between the last "(" and ")": "Level (x)" gives "x".
		String elementToCheck = pathToParam[pathToParam.length - 1];	
		if (pathToParam.length > 1 && elementToCheck.endsWith("]")) {
			// The index has been set.
			elementToCheck = pathToParam[pathToParam.length - 2];
		}
		int openBracket = elementToCheck.lastIndexOf("(");
		int closeBracket = elementToCheck.lastIndexOf(")");
		if (openBracket >= 0 && closeBracket >= 0) {
			String oid = elementToCheck.substring(openBracket + 1, closeBracket);
			return OIDUtils.getFrom(oid);
		}
		return null;
	}
	
	private int getIndexFromTreePath() {
		// Reads the number in the last element's trailing brackets: "Level (x)[3]" gives 3. A
		// missing or unparsable index gives 0.
		int index = 0;
		String indexElement = pathToParam[pathToParam.length - 1];	
		if (indexElement.endsWith("]")) {
			int openBracket = indexElement.lastIndexOf("[");
			String indexString = indexElement.substring(openBracket + 1, indexElement.length() - 1);
			try {
				index = Integer.parseInt(indexString);
			} catch (NumberFormatException e) {
				index = 0;
			}
		}
		return index;
	}

	public boolean isExtendable(){
		// True if any argument of the definition is extendable.
		LinkedHashMap<String, Attribute> attributes = getAttributes(false);
		for (String key : attributes.keySet()){
			if (attributes.get(key).getExtendable()) return true;
		}
		return false;
	}

	/**
	 * Returns the background color of the block as a hex string such as "#a0b0c0".
	 * @return
	 */
	public String getColor() {
		Color color = hex2Rgb(thisBlockDefinition.getColor());
		// Returns the definition color normalized to lowercase: "#FF8000" gives "#ff8000".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	public void printConnections() {
	}

	/**
	 * This dims the whole block. It is used in the search find: when a search is performed
	 *   the block(s) not found are dimmed. 
	 */
	public void dim() {
		// The flag takes effect on the next paint; the caller must repaint.
		dim = true;
	}

	/**
	 * This undims the whole block. It is used in the search find: when a search is performed
	 *   the block(s) not found are dimmed. 
	 */
	public void unDim() {
		dim = false;	
	}

	/**
	 * This returns true if the block contains the text that you passed in. 
	 * @param text
	 * @return
	 */
	public boolean containsText(String text) {
		// Matching ignores case. It checks the title, then "id:<text>" against the ID's digits
		// ("id:10" matches 1005), then the attribute values, skipping "ID:" links to other blocks.
		text = text.toLowerCase();
		if (thisBlockDefinition.getTitle().toLowerCase().contains(text)){
			return true;
		}
		if (text.startsWith("id:")){
			String[] temp = text.split(":");
			String searchid = temp[1];
			if (this.ID.toString().toLowerCase().contains(searchid)){
				return true;
			}
		}
		LinkedHashMap<String, Attribute> arguments = getAttributes(true);
		for (String name : arguments.keySet()) {
			Attribute thisAtt = arguments.get(name);
			String value = getValueOfAttribute(thisAtt.getName());
			if (!value.startsWith("ID:") && value.toLowerCase().contains(text)){
				return true;
			}
		}
		return false;
	}

	/**
	 * This returns the name of the variable that was added by the block definition XML,
	 * or null if the definition adds no variable.
	 * @return
	 */
	public String getAddedVariable() {
		// Gives the same name the constructor registered on the canvas.
		if (thisBlockDefinition.getAddVarName() != null){
			return thisBlockDefinition.getAddVarName() + "_" + this.getID(); 
		}else{
			return null;
		}
	}

	public String getAddedVariableType() {
		if (thisBlockDefinition.getAddVar() != null){
			return thisBlockDefinition.getAddVar(); 
		}else{
			return null;
		}
	}

	/**
	 * Sets the icon size (small, medium, or large), or none, which means no icon shows.
	 * @param inSize
	 */
	public static void setIconSize(String inSize) {
		// Static, so it changes the icon setting for every block.
		iconSize = inSize;
	}

	/**
	 * Gets the text of the tag field of a statement. Tags are shown to the right of a statement 
	 * and can be set in the block definition XML file.
	 * 
	 * @param attName is the internal name of the attribute, not the tag name
	 * @return the text of the tag, or an empty String if there is none.
	 */
	public String getStatementTag(String attName) {
		// Only text-field statements have tags; others give "".
		if (statementTags.containsKey(attName)){
			JTextField textField = statementTags.get(attName);
			return textField.getText();
		}else{
			return "";
		}
		
	}

	public void setStatementTag(String attName, String value) {
		if (statementTags.containsKey(attName)){
			JTextField textField = statementTags.get(attName);
			textField.setText(value);
			textField.setToolTipText(value);
		}
		
	}

	public void setBlockWidth(Integer w) {
		// w is the unscaled body width; with large fonts 200 is stored as 260, and getBlockWidth
		// reports 260 back as 200.
		if (w != null){
			width = w;
			if (largeFontsUsed) width = (int)(w*1.3) ;
			resizeToHeight();
		}
		
	}

	public int getBlockWidth() {
		if (largeFontsUsed) return (int)(this.getWidth()/1.3);
		return this.getWidth();
	}
	
	/**
	 * Reloads this block's definition from the registry and updates its title if the definition is found. 
	 */
	public void updateTitle(){
		// Looks the definition up again by name. Only the title text is refreshed; the rows are
		// not rebuilt.
		BlockDefinition newDef = BlockReader.getSharedRegistry().getBlockDefinition(thisBlockDefinition.getName());
		if (newDef != null){
			thisBlockDefinition = newDef;
			titlebartext.setText(thisBlockDefinition.getTitle());
		}
	}

	/**
	 * Recomputes the block size and repaints the block and the canvas.
	 */
	private void repaintBlock() {
		// Used after spinner typing changes the width, so the block and the canvas behind it are
		// redrawn.
		resizeToHeight();		
		validate();
		repaint();
		inMainPanel.repaint();			
	}

	private JTree getParamTree() {
		// Only an argument named "PARAM" is treated as the parameter tree.
		Object widget = internalWidgets.get("PARAM");
		if (!(widget instanceof ComboTree)) {
			return null;
		}
		return ((ComboTree)widget).getTree();		
	}
	
	private AbstractTreeModel getParamTreeModel() {
		JTree tree = getParamTree();
		if (tree == null) {
			return null;
		}
		TreeModel model = tree.getModel();
		if (!(model instanceof AbstractTreeModel)) {
			return null;
		}
		return (AbstractTreeModel) model;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.dashlight.contexts.editor.paramtree.ITreeSelectionRestore#isSelectionRestoreNeeded()
	 */
	@Override
	public boolean isSelectionRestoreNeeded() {
		// Nothing is needed without a parameter tree. If the saved path cannot be restored, a
		// restore is reported as needed only while nothing is selected; otherwise it is needed
		// when the current selection differs.
		JTree tree = getParamTree();
		AbstractTreeModel paramTreeModel = getParamTreeModel();
		if (tree == null || paramTreeModel == null) {
			return false;
		}
		TreePath currentSelection = tree.getLeadSelectionPath();
		TreePath desiredSelection = paramTreeModel.restoreTreePath(pathToParam);
		if (desiredSelection == null) {
			return currentSelection == null;
		}
		return !desiredSelection.equals(currentSelection);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.dashlight.contexts.editor.paramtree.ITreeSelectionRestore#restoreTreeSelection()
	 */
	@Override
	public TreePath restoreTreeSelection() {
		JTree tree = getParamTree();
		AbstractTreeModel model = getParamTreeModel();
		if (tree == null || model == null) {
			return null;
		}
		// The selection is changed only when the saved path can be found again; the found path, or
		// null, is returned.
		TreePath desiredSelection = model.restoreTreePath(pathToParam);
		if (desiredSelection != null) {
			tree.setSelectionPath(desiredSelection);
		}
		return desiredSelection;
	}

	
	public String getAttributeData(String name) {
		return attributeData.get(name);
	}
	
	public void putAttributeData(String key, String data) {
		// Data is kept only for keys that are arguments of this block.
		if (myArguments.containsKey(key)) {
			attributeData.put(key, data);
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.util.IMustBeClosed#close()
	 */
	@Override
	public void close() {
		// Closes the parameter tree's model when it needs closing; a block without a parameter
		// tree does nothing.
		JTree tree = getParamTree();
		if (tree == null) {
			return;
		}
		TreeModel model = tree.getModel();
		if (model instanceof IMustBeClosed) {
			((IMustBeClosed)model).close();
		}
	}

}
