package com.tallarix.common.visuallogic.canvas;

import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.IContextFinder;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.VLDebug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

/**
 * Represents the canvas onto which blocks can be added and connected
 * together.  This class is contained within {@link PanelEditorSyntaxVisualLanguage}.
 */

public class BlockCanvas extends JPanel {

	private static final long serialVersionUID = -6994439870002661263L;
	
	/**
	 * Key of the newest entry in connectors. It starts at -1 and is raised before each new
	 * connector, so the first key is 0. While a link is dragged, its temporary line sits under
	 * this key until the finished link replaces it or it is removed and the key handed back.
	 */
	private int connCount = -1;
	private Block mouseOverBlockPanel;
	private Block startConnectionBlock = null;
	private String startConnectionConnector = null;
	
	// Rectangle endpoints for group mouse select
	private int startRectangleX = -1;
	private int startRectangleY = -1;
	private int endRectangleX = -1;
	private int endRectangleY = -1;
	
	
	/**
	 * Hashmap for storing the list of block connectors
	 */
	
	HashMap<Integer, Connector> connectors = new HashMap<Integer, Connector>();
	
	/**
	 * Stores the type of the connection currently being dragged (-1 if none)
	 */
	
	private int currentConnectionType;
	
	/**
	 * Reference to the parent object
	 */
	
	private PanelEditorSyntaxVisualLanguage myParent = null;

	private boolean _DEBUG_LISTCONNECTORS = false;
	private boolean _DEBUG_PRINT_CONNECTIONS = false;

	private Collection<String> associatedObjects;
	
	private Map<String, String> associatedObjectTypes;
	
	/**
	 * Creates a new instance of this class with a reference to the parent object
	 * @param parent The parent object
	 */

	public BlockCanvas(PanelEditorSyntaxVisualLanguage parent){
		
		// Make sure to include the following line to get Java to make drags send BlockPanels over to this one
		putClientProperty("DragComponent", Boolean.TRUE);

		myParent = parent;
		associatedObjects = new ArrayList<String>();

		associatedObjectTypes = new HashMap<String, String>();
		Border border;
		border = BorderFactory.createRaisedBevelBorder();
		setBorder(border);			
		
		CanvasTransferHandler ph = new CanvasTransferHandler();
		setTransferHandler(ph);
		setPreferredSize(new Dimension(500, 500));
		
		// One adapter instance handles both motion and press/release events, because the selection
		// rectangle needs both.
		MouseMotionListener draglistener = new CanvasDragMouseAdapter();
		addMouseMotionListener(draglistener);
		addMouseListener((MouseListener) draglistener);
	
	}
	
	/**
	 * Returns the current context of the Visual Logic.
	 * @return The current context of the Visual Logic
	 */

	public ISimpleContext getCurrentContext() {
		return myParent.getCurrentContext();
	}
	
	/**
	 * Returns the context finder object
	 * @return The context finder object
	 */
	public IContextFinder getContextFinder() {
		return myParent.getContextFinder();
	}
	
	@Override
	public void paint(Graphics g) {

		// Children are painted before the connector lines, so lines appear over the blocks. The
		// selection rectangle is drawn over everything.
		super.paintComponent(g);
		super.paintBorder(g);
		super.paintChildren(g);

	    if (connectors != null){
			for (Integer key : connectors.keySet()) {
				connectors.get(key).paint(g);
			}
	    }
	    
	    // Only startRectangleX is tested, because the mouse adapter always sets and resets all
	    // four rectangle fields together. A value of -1 means there is no rectangle.
	    if (startRectangleX != -1){
	    	int x = startRectangleX;
	    	int y = startRectangleY;
	    	// Example: start (100,50) and end (40,80) give w = -60, so x becomes 40 and w becomes
	    	// 60, while h stays 30.
	    	int w = endRectangleX - x;
	    	int h = endRectangleY - y;
		    if (w < 0){
		    	x = endRectangleX;
		    	w = startRectangleX - x;
		    }
		    if (h < 0){
		    	y = endRectangleY;
		    	h = startRectangleY - y;
		    
		    }
		    // if the w and h are -ve, then reverse the rectangle so it gets drawn correctly
	    	
	    	g.drawRect(x,y, w,h);
	    	// Runs on every repaint while the rectangle exists, so the selection follows the drag.
	    	SelectBlocksInRectangle(x,y, w, h);
	    	
	    }

	}
	
	/**
	 * Clears the selection once through the first block. It then selects every block whose test
	 * point (its origin plus 18,7) lies strictly inside the rectangle. Example: a block at (30,20)
	 * is tested at (48,27). With no blocks, nothing is cleared.
	 */
	private void SelectBlocksInRectangle(int x, int y, int w, int h){
		Collection<Integer> allBlocks = myParent.getBlocksFromCurrentCanvas();
		Boolean first = true;
		for (Integer key : allBlocks) {
			Block block = myParent.getBlockFromID(key);
			if (first){
				block.deselectAllBlocks();
				first = false;
			}
			int blockx = block.getX()+18;
			int blocky = block.getY()+ 7;
			if (blockx > x && blockx < x + w){
				if (blocky > y && blocky < y + h){
					block.selectThisBlock();
				}
			}
			
		}
		
	}
	

	/**
	 * x and y are offsets, not a position. The block and every other selected block move by the
	 * same offset. If any block ends up left of or above 0, all blocks are shifted so the smallest
	 * coordinate becomes 0. Example: a minX of -15 moves every block 15 to the right.
	 */
	public void moveBlock(Block block, int x, int y) {
		int newLocationX = block.getLocation().x + x;
		int newLocationY = block.getLocation().y + y;
		
		block.setLocation(newLocationX, newLocationY);
		int minX = newLocationX;
		int minY = newLocationY;
		
	    for (Integer SelectedID : block.getCurrentlySelected()){
	    	if (SelectedID != block.getID()){
				Block SelectedBlock = myParent.getBlockFromID(SelectedID);
				newLocationX = SelectedBlock.getLocation().x + x;
				newLocationY = SelectedBlock.getLocation().y + y;
				if (newLocationX < minX){minX = newLocationX;}
				if (newLocationY < minY){minY = newLocationY;}
				SelectedBlock.setLocation(newLocationX,newLocationY);
	    	}
	    }
	    // keep all blocks inside the canvas when any were moved past the top or left edge
	    if (minX < 0){
	    	moveAllBlocks(-minX, 0);
	    }
	    if (minY < 0){
	    	moveAllBlocks(0, -minY);
	    }
		this.resizeCanvas();
		myParent.markDirty();
	}
	
	/**
	 * Shifts every block by the given offset, selected or not.
	 */
	public void moveAllBlocks(int x, int y){
	    for (Block SelectedBlock : myParent.getAllBlocks()){
			int newLocationX = SelectedBlock.getLocation().x + x;
			int newLocationY = SelectedBlock.getLocation().y + y;
			SelectedBlock.setLocation(newLocationX,newLocationY);
	    }
	    myParent.markDirty();
	}
	
	public void deleteAllBlocks() {
		
		LinkedList<Block> allBlocks = myParent.getAllBlocks();
		for (Block SelectedBlock : allBlocks){

			// Passing false keeps deleteBlock from calling myParent.deleteBlock for each block;
			// the parent drops them all in one call after the loop.
			deleteBlock(SelectedBlock.getID(), false);
		}	
		myParent.deleteAllBlocks();
		myParent.markDirty();
	}
	
	/**
	 * Sizes the canvas to the farthest block edge plus a 20 by 10 margin, so scrolling reaches
	 * every block. Example: a block at (100,40) of size 120x30 gives 240x80. With no blocks, the
	 * starting sentinels remain and the size is negative.
	 */
	public void resizeCanvas(){
		Integer maxX = -99999999;
		Integer maxY = -99999999;
		
	    for (Block SelectedBlock : myParent.getAllBlocks()){
			int blockX1 = SelectedBlock.getLocation().x;
			int blockY1 = SelectedBlock.getLocation().y;
			int blockX2 = blockX1 + SelectedBlock.getSize().width;
			int blockY2 = blockY1 + SelectedBlock.getSize().height;


			if (blockX2 > maxX){
				maxX = blockX2;
			}
			if (blockY2 > maxY){
				maxY = blockY2;
			}
		}
	    this.setPreferredSize(new Dimension(maxX+20, maxY+10));
	    this.repaint();
	    this.doLayout();
	    myParent.repaint();
		
	}

	/**
	 * Begins dragging a link from clickedConnector. A bottomflow or statement connector holds one
	 * link, so any existing link is first removed from both blocks. An output can feed several
	 * externals and keeps its links. Clicking an attached topflow or external detaches that link
	 * and restarts the drag from the block at its other end.
	 */
	public void startConnection(Block clickedBlock, String clickedConnector){
		
		startConnectionBlock = clickedBlock;
		startConnectionConnector = clickedConnector;
		Color color = Color.GREEN;
		currentConnectionType = -1;

		// logic connector -> make next connection
		if (clickedConnector.startsWith("bottomflow")) {
			Integer currentConnection = clickedBlock.getConnectionID("bottomflow");
			// Check to see what this logic connector is linked with - should only be one!
			
			
			if (currentConnection != null  && currentConnection != -1){
				// if there's already a connection, remove it
				Block toBlock = clickedBlock.getBlockAttachedToConnector("bottomflow");
				String connector = toBlock.getConnectorAttachedtoConnector("topflow");
				toBlock.removeConnectionTo("topflow");
				clickedBlock.removeConnectionTo(connector);
				connectors.remove(currentConnection);
				myParent.markDirty();
			}
			
			currentConnectionType = Line.LINE_TYPE_BOTTOM_TO_TOP_TEMP;
		}
		// output connector -> make new connection
		if (clickedConnector.startsWith("output")) {				
			
			currentConnectionType = Line.LINE_TYPE_SIDE_TO_SIDE;
		}
		
		// statement connector -> make new connection
		if (clickedConnector.startsWith("statement")) {
			Integer currentConnection = clickedBlock.getConnectionID(clickedConnector);
			if (currentConnection != null  && currentConnection != -1){
				// if there's already a connection, remove it from both blocks
				clickedBlock.getBlockAttachedToConnector(clickedConnector).removeConnectionTo("topflow");
				clickedBlock.removeConnectionTo(clickedConnector);
				connectors.remove(currentConnection);
				myParent.markDirty();
			}
			
			currentConnectionType = Line.LINE_TYPE_SIDE_TO_TOP_TEMP;
		}
		
		// Only do a drag if a valid connector was clicked
		
		if (currentConnectionType != -1) {
			// Reserves a new key for the temporary line. The point (10,10) is only a start until
			// updateTemporaryConnector moves the line's end.
			connCount ++;
			connectors.put(connCount, new Connector(startConnectionBlock, startConnectionConnector, 10, 10, currentConnectionType, color));
		
			
		}
	
	
		if (clickedConnector.startsWith("topflow")) {
			
			Integer currentConnection = clickedBlock.getConnectionID("topflow");
			if (currentConnection != -1){
				//There is a connection, so get the other end...
				
				// delete that link
				connectors.remove(currentConnection);
				myParent.markDirty();

				Block connectedBlock = clickedBlock.getBlockAttachedToConnector("topflow");
				String connectedBottomFlow = clickedBlock.getConnectorAttachedtoConnector("topflow");
				// mouseOverBlockPanel stands in for the clicked block here, so the clicked block
				// must be the one under the mouse.
				mouseOverBlockPanel.removeConnectionTo("topflow");
				connectedBlock.removeConnectionTo(connectedBottomFlow);
				
				// The drag continues from the other block's bottomflow, as if that end had been
				// grabbed.
				startConnection(connectedBlock, connectedBottomFlow);
			}
		}
		// Convert external to internal
		if (clickedConnector.startsWith("external")) {
			
			Integer currentConnection = clickedBlock.getConnectionID(clickedConnector);
			if (currentConnection != -1){
				//There is a connection, so get the other end...
				
				// delete that link
				connectors.remove(currentConnection);
				myParent.markDirty();

				Block connectedBlock = clickedBlock.getBlockAttachedToConnector(clickedConnector);
				String connectedOutputConnector = clickedBlock.getConnectorAttachedtoConnector(clickedConnector);
				mouseOverBlockPanel.removeConnectionTo(clickedConnector);
				connectedBlock.removeOutputConnectionID(currentConnection);
				// The freed external connector is turned back into an internal one before the drag
				// restarts from the output that fed it.
				mouseOverBlockPanel.convertExternalToInternal(clickedConnector);
				
				startConnection(connectedBlock, connectedOutputConnector);
				
			}
		}
		
		
		
		listConnectors();
		
	}
	
	
	/**
	 * Ends the connection between two connectors
	 */
	
	public void endConnection(){
		
		if (currentConnectionType == -1){ return;}
		
		// The end connector is found from the live pointer position, converted into the hovered
		// block's own coordinates.
		Point pointerLocation = MouseInfo.getPointerInfo().getLocation();
		
		String endConn = null;
		if (mouseOverBlockPanel != null){
			SwingUtilities.convertPointFromScreen(pointerLocation,mouseOverBlockPanel);
			int x = (int) pointerLocation.getX();
			int y = (int) pointerLocation.getY();
			
	
			endConn = mouseOverBlockPanel.getCurrentConnector(x,y);
		}
		
		
		// endConn is null when no block is under the pointer; connectBlocks then discards the
		// temporary line.
		connectBlocks(startConnectionBlock, startConnectionConnector, mouseOverBlockPanel, endConn);
		startConnectionBlock = null;
		startConnectionConnector = null;
		currentConnectionType = -1;
		}
	
	/**
	 * Lists the current connectors when debugging is enabled
	 */
	
	private void listConnectors(){
		if (_DEBUG_LISTCONNECTORS) {
			for (Integer key : connectors.keySet()) {
				VLDebug.warning(key + ": " + connectors.get(key).toString());
			}
		}	
	}
	
	/**
	 * Updates the current temporary connector
	 * @param x The current x-coordinate of the temporary Connector
	 * @param y The current y-coordinate of the temporary Connector
	 */
	
	public void updateTemporaryConnector(int x, int y){
		
		if (currentConnectionType == -1) { return;}
		Color color = Color.GREEN;
		// Replaces the temporary line under the reserved key. x and y are canvas coordinates used
		// as the line's free end.
		connectors.remove(connCount);
		connectors.put(connCount, new Connector(startConnectionBlock, startConnectionConnector, x , y, currentConnectionType, color));

		repaint();

	}
	
	/**
	 * Sets the current block to where the mouse is over
	 * @param blockNew The Block where the mouse is hovering over
	 * @param blockTitle The title of the Block
	 */
	
	public void setCurrentBlock(Block blockNew, String blockTitle){
		mouseOverBlockPanel = blockNew;
	}
	

	/**
	 * Connects two Blocks together by defining the connector types
	 * @param startBlock The first block
	 * @param startConnector The type of the first block's connector
	 * @param endBlock The remaining block
	 * @param endConnector The type of the second block's connector
	 */
	
	public void connectBlocks(Block startBlock, String startConnector, Block endBlock, String endConnector) {

		// if theres no prior or end blocks, exit routine
		if (startBlock == null || startConnector == null || endBlock == null || endConnector ==null){
			// An incomplete pair discards the temporary line and hands back its key, so the next
			// link reuses it.
			connectors.remove(connCount);
			connCount --;
			repaint();
			return;}
		
		Boolean isConnected = false;
		Boolean toSelf = false;
		// Self-links are refused. The test compares against the drag's start block field, not
		// startBlock.
		if (startConnectionBlock == endBlock){toSelf = true;};
		if (endConnector != "nothing" && !toSelf){
			
			// check if the attached connectors are already attached
			if (endConnector.startsWith("topflow")) {
				// topflow and external accept one link each, so any existing link into them is
				// dropped first. This happens before the pair is checked, so dropping onto an
				// occupied connector releases its old link even when no new link is made.
				Integer currentConnection = endBlock.getConnectionID("topflow");
				// Check to see what this logic connector is linked with - should only be one
				
				if (currentConnection != -1){
					//if theres already a connection, then get the other end...
					Block fromBlock = endBlock.getBlockAttachedToConnector("topflow");
					String fromConnector = endBlock.getConnectorAttachedtoConnector("topflow");
					fromBlock.removeConnectionTo(fromConnector);
					connectors.remove(currentConnection);
				}
			}
	
			if (endConnector.startsWith("external")) {
				Integer currentConnection = endBlock.getConnectionID(endConnector);
				// Check to see what this logic connector is linked with - should only be one
				
				if (currentConnection != -1){
					//if theres already a connection, then get the other end...
					Block fromBlock = endBlock.getBlockAttachedToConnector(endConnector);
					fromBlock.removeOutputConnectionID(currentConnection);
					connectors.remove(currentConnection);
				}
			}

			
			int type = Line.LINE_TYPE_BOTTOM_TO_TOP;
			Color color = Color.blue;
			
			
			// Only three pairs form a link: output to external, bottomflow to topflow, and
			// statement to topflow. Each records the link on both blocks under the key connCount.
			if (startConnector.startsWith("output") && endConnector.startsWith("external")) {
	
				isConnected = true;
				type = Line.LINE_TYPE_SIDE_TO_SIDE;
				connectors.remove(connCount);

				connectors.put(connCount, new Connector(startBlock, startConnector, endBlock, endConnector, type, color));
				endBlock.makeConnectionTo(endConnector, connCount, startBlock, startConnector);
				startBlock.addOutputConnectionID(connCount, endBlock, endConnector);
				
				// An external connector with a link is switched to its external form; deleting the
				// link switches it back.
				endBlock.convertInternalToExternal(endConnector);
				
			}
			
			
			// set logic connector linking 
			
			if (startConnector.startsWith("bottomflow") && endConnector.startsWith("topflow")) {
				isConnected = true;
				type = Line.LINE_TYPE_BOTTOM_TO_TOP;
				color = Color.red;
				connectors.remove(connCount);
				connectors.put(connCount, new Connector(startBlock, startConnector, endBlock, endConnector, type, color));
				
				
				endBlock.makeConnectionTo("topflow", connCount, startBlock, startConnector);
				startBlock.makeConnectionTo("bottomflow", connCount, endBlock, "topflow");
			}
	
			// set statement connectors
			if (startConnector.startsWith("statement") && endConnector.startsWith("topflow")) {
				isConnected = true;
				type = Line.LINE_TYPE_SIDE_TO_TOP;
				color = Color.red;
				connectors.remove(connCount);
				connectors.put(connCount, new Connector(startBlock, startConnector, endBlock, endConnector, type, color));
				
				endBlock.makeConnectionTo("topflow", connCount, startBlock, startConnector);
				startBlock.makeConnectionTo(startConnector, connCount, endBlock, "topflow");
			}
			
			
			
		}

		// Any other pair leaves isConnected false, which releases the temporary line and its key.
		// Only a real link is passed to remember().
		if (isConnected == false){
			connectors.remove(connCount);
			connCount --;
		}	else {
			myParent.remember();
		}
		repaint();
		printAllConnections();
		
	}
	
	public void printAllConnections(){
		
		if (_DEBUG_PRINT_CONNECTIONS){
			for (Block SelectedBlock : myParent.getAllBlocks()){
				SelectedBlock.printConnections();
			}
		}
	}
	
	
	/**
	 * Deletes a Block based on its index
	 * @param blockID The index of the Block to delete
	 */
	
	public void deleteBlock(int blockID, boolean fromDeleteKey) {	
		
		// Unlinks every external, statement, output, topflow and bottomflow link of the block on
		// both ends, and removes their lines from connectors. fromDeleteKey decides whether the
		// block itself is also removed from the parent.
		Block currentBlock = myParent.getBlockFromID(blockID);
		
		// Search through and delete all of the blocks external connection links
		ArrayList<Integer> sideConnections = currentBlock.getAllLinkIDsAttachedToExternals();
		if (sideConnections != null){
			for (Integer SideConnectionID : sideConnections){
				connectors.remove(SideConnectionID);
			}
			
			for (String connector : currentBlock.getAllConnectorsAttachedToExternals()){
		
				Block fromBlock = currentBlock.getBlockAttachedToConnector(connector);
				String fromConnector = currentBlock.getConnectorAttachedtoConnector(connector);
				fromBlock.removeConnectionTo(fromConnector);
				currentBlock.removeConnectionTo(connector);
				// Remove outputs pointing to this one
				fromBlock.removeAllOutputGoingTo(currentBlock);
			
				
			}
		}
		// Search through and delete all of the blocks statement connection links
		
		for (Integer StatementConnectionID : currentBlock.getAllLinkIDsAttachedToStatements()){
			connectors.remove(StatementConnectionID);
		}
			
		for (String connector : currentBlock.getAllConnectorsAttachedToStatements()){
			Block toBlock = currentBlock.getBlockAttachedToConnector(connector);
			String toConnector = currentBlock.getConnectorAttachedtoConnector(connector);
			toBlock.removeConnectionTo(toConnector);
			currentBlock.removeConnectionTo(connector);
	
		}
		
		// Search through and delete all of the blocks output connections
		for (Integer OutputConnectionID : currentBlock.getAllLinkIDsAttachedToOutput()){
			connectors.remove(OutputConnectionID);
		}
			
		for (String connector : currentBlock.getAllConnectorsAttachedToOutput()){
			Block toBlock = currentBlock.getBlockAttachedToConnector(connector);
			String toConnector = currentBlock.getConnectorAttachedtoConnector(connector);
			// Targets of this block's outputs lose their link, so their external connector becomes
			// internal again.
			toBlock.convertExternalToInternal(toConnector);
			toBlock.removeConnectionTo(toConnector);
	
		}
		
		
		
		
		// check top connection 
		Integer topConnection = currentBlock.getConnectionID("topflow");
		if (topConnection != -1){
			// if there, delete it...
			Block topFromBlock = currentBlock.getBlockAttachedToConnector("topflow");
			String topFromConnector = currentBlock.getConnectorAttachedtoConnector("topflow");
			topFromBlock.removeConnectionTo(topFromConnector);
			currentBlock.removeConnectionTo("topflow");
			connectors.remove(topConnection);
			
		}
		
		//check bottom connection
		Integer bottomConnection = currentBlock.getConnectionID("bottomflow");
		if (bottomConnection != -1){
			// if there, delete it...
			Block bottomFromBlock = currentBlock.getBlockAttachedToConnector("bottomflow");
			String bottomFromConnector = currentBlock.getConnectorAttachedtoConnector("bottomflow");
			bottomFromBlock.removeConnectionTo(bottomFromConnector);
			currentBlock.removeConnectionTo("bottomflow");
			connectors.remove(bottomConnection);
			
		
		}
		

		if (fromDeleteKey){
			myParent.deleteBlock(blockID);
			
		}
		
		String delVar;
		delVar = currentBlock.getAddedVariable();
	    if (delVar != null){
			String delVarType = currentBlock.getAddedVariableType();

	    	// The parent names variables as "name (type)". Example: variable count of type int is
	    	// removed as "count (int)".
	    	myParent.deleteVariable(delVar + " (" + delVarType + ")");
	    }
	    
		repaint();
		printAllConnections();
		myParent.remember();
		myParent.markDirty();

	}
	
	/**
	 * Processes the connection between two Blocks
	 * @param block1 The first Block
	 * @param connector The first Block's output connector
	 * @param block2 The second Block
	 * @param connector2 The second Block's input connector
	 */
	
	public void connect(Block block1, String connector, Block block2, String connector2){
		
		// Reserves a fresh key, because connectBlocks expects it already taken. On failure,
		// connectBlocks hands it back.
		connCount ++;
		connectBlocks(block1, connector, block2, connector2);
		printAllConnections();
	}
	
	/**
	 * Clears all current connectors
	 */
	
	public void clearAll() {
		mouseOverBlockPanel = null;
		// Set to -1 so the next connector created gets key 0.
		connCount = -1;
		startConnectionBlock = null;
		startConnectionConnector = null;
		connectors.clear();
		currentConnectionType = -1;
	}
	
	public void remember(){
		
		myParent.remember();
	}
	
	public void addNewObject (String addVar, String name, Color color){
		myParent.addNewObject(addVar, name, color);
	}
	
	public String[] getPanelElementIDs(){
		return myParent.getPanelElementIDs();
	}
	
	
	/**
	 * Private class, used to support drag and drop functionality
	 *
	 */
	
	private class CanvasTransferHandler extends TransferHandler {
		
		private static final long serialVersionUID = -628322301063222786L;
		
		@Override
		public boolean importData(JComponent c, Transferable t) {
			
			
			try {
				String str = (String) t.getTransferData(DataFlavor.stringFlavor);

				Point pointerLocation = MouseInfo.getPointerInfo().getLocation();
				Point canvasLocation = c.getLocationOnScreen();
	
				// Pointer position minus the canvas's screen position gives canvas coordinates.
				// Example: a pointer at (400,300) over a canvas at (250,200) places the block at
				// (150,100).
				myParent.addNewBlock(str, pointerLocation.x - canvasLocation.x, pointerLocation.y - canvasLocation.y);
				myParent.markDirty();
	
				repaint();
				
					
			} catch (UnsupportedFlavorException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * Accepts any drop onto the canvas
		 */
		
		@Override
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			// Every drop reaches importData, which refuses data without a string flavor by
			// returning false.
			return true;
		}
	}
	
	
	private class CanvasDragMouseAdapter extends MouseAdapter{
		
		@Override
		public void mousePressed(MouseEvent e){
			startRectangleX = e.getX();
			startRectangleY = e.getY();
			endRectangleX = e.getX();
			endRectangleY = e.getY();
			repaint();
		}
		
		@Override
		public void mouseDragged(MouseEvent e){
			endRectangleX = e.getX();
			endRectangleY = e.getY();
			repaint();
		}
		
		@Override
		public void mouseReleased(MouseEvent e){
			
			// Setting all four fields to -1 hides the rectangle and stops the selection pass in
			// paint.
			startRectangleX = -1;
			startRectangleY = -1;
			endRectangleX = -1;
			endRectangleY = -1;
			repaint();	
			
		}
		
	}

	/**
	 * associatedObjects keeps the full name and ignores duplicates. The type map is keyed by the
	 * name cut at the first "(" and trimmed. Example: "speed (Motor)" is stored under the key
	 * "speed".
	 */
	public void associateObject(String blockName, String objectType) {
		if (associatedObjects.contains(blockName)){
			return;
		}
		associatedObjects.add(blockName);
		int parenIndex = blockName.indexOf("(");
		if (parenIndex > -1){
			blockName = blockName.substring(0,parenIndex).trim();
		}
		associatedObjectTypes.put(blockName, objectType);
	}
	
	public void unAssociateObject(String blockName) {
		associatedObjects.remove(blockName);
		associatedObjectTypes.remove(blockName.replaceFirst("\\(.*", "").trim()); // keyed without the "(type)" suffix
	}
	

	public Collection<String> getAssociatedObject() {
		// Returns the list itself, so callers see later changes.
		return this.associatedObjects;
	}
	
	public String getAssociatedObjectType(String varName){

		// Lookup uses the name without its "(type)" suffix; an unknown name returns "".
		if (associatedObjectTypes.containsKey(varName)){
			return associatedObjectTypes.get(varName);
		}
		return "";
	}
	
}
