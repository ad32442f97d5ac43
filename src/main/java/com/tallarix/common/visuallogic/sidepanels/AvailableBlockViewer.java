/*
 * Presents the block palette as a searchable Swing tree that feeds blocks to the panel editor by
 * drag or double-click. A sorted map of dotted keys to name/type pairs is built into a full tree
 * under `root`. Two lookup maps tie each node's printed path to its block type and back. The tree
 * actually shown is `filteredRoot`, a fresh copy of `root` that drops hidden top-level labels and
 * nodes that fail the search text, so every structural change must be followed by `reload()` or
 * `clearSearch()` to reach the screen. Objects, devices and local functions are added to or
 * removed from `root` at run time.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.VLDebug;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.common.visuallogic.readers.AddedDeviceBlockMaker;
import com.tallarix.common.visuallogic.readers.AddedObjectBlockMaker;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.translator.FunctionsHandler;
import com.tallarix.swingbean.tree.ITreeSearchStrategy;
import com.tallarix.swingbean.tree.TreeHeaderPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AvailableBlockViewer
extends AvailableBlockSuperClass
{
	private static final long serialVersionUID = -2669651846252734077L;
	/**
	 * Shared by the search strategy, the mouse adapter and the transfer handler; its model root is
	 * switched between `root` and `filteredRoot`.
	 */
	protected JTree 		tree;
	/**
	 * Source data: key is a dot-separated position such as "logic.if", value[0] is the node label
	 * and value[1] the block type; each value needs at least two elements.
	 */
	protected Map<String,
	String[]> treeObjects; 
	/**
	 * Maps a node's `TreePath.toString()` (e.g. "[Root, Logic, If]") to its block type. String
	 * keys let a path from the filtered copy find the same entry, because the copies print the
	 * same labels.
	 */
	protected Map<String,
	String> treeObjectTypes;
	/**
	 * Reverse lookup from block type to path in `root`; a repeated type keeps only the last path
	 * put.
	 */
	protected Map<String,
	TreePath> treeObjectPath;

	/**
	 * Maps a dotted key to the node built for it, so later deeper keys can find their parent.
	 */
	protected Map<String, DefaultMutableTreeNode> parentNodesMap;
	protected DefaultMutableTreeNode 	root; 
	/**
	 * Shallow copy of `root` rebuilt by `createFilteredTree`; this is normally the model root
	 * shown in the tree.
	 */
	protected DefaultMutableTreeNode 	filteredRoot;
	protected AvailBlockTransferHandler dragHandle;
	protected PanelEditorSyntaxVisualLanguage 	panelEditor = null;
	protected JTextField 	  search;
	protected TreeHeaderPanel treeHeaderPanel;
	protected JButton 		  newButton;
	protected RightClickPopUpMenu  rightPopupMenu = null;
	protected ParentXML parentXML;
	protected JLabel category;
	protected boolean editEnabled;
	/**
	 * Labels of nodes left out of the filtered tree along with their whole subtree; changes show
	 * only after the filtered tree is rebuilt.
	 */
	protected Collection<String> hiddenObjects = new ArrayList<String>();

	protected AvailableBlockViewerPopUpMenu popupMenu;

	public AvailableBlockViewer( String 					name,
			SortedMap<String, String[]> inTree,
			Collection<String> 			inMenu,
			PanelEditorSyntaxVisualLanguage 						inPanelEditor,
			String 						inHelpString, 
			Boolean						deleteEnabled,
			Boolean						colorEnabled,
			Boolean						editEnabled,
			ParentXML					inParentXML )
	{
		panelEditor = inPanelEditor;
		parentXML = inParentXML;
		treeObjectTypes = new HashMap<String, String>();
		treeObjectPath = new HashMap<String, TreePath>();
		treeObjects = inTree; 
		parentNodesMap = new HashMap<>();
		dragHandle = new AvailBlockTransferHandler();
		newButton  = new JButton();

		// Order matters: `root` must exist before `createGUIElements` builds the JTree on it, and
		// `popupMenu` must exist before `createAddMenu` fills it.
		createTreeNodes();
		popupMenu = new AvailableBlockViewerPopUpMenu(this, panelEditor, parentXML);

		createGUIElements( inHelpString, inMenu, name );
		rightPopupMenu = new RightClickPopUpMenu(this, deleteEnabled, colorEnabled, editEnabled);
		this.editEnabled = editEnabled;
	}

	/**
	 * Parents are found only through `parentNodesMap`, so a key is attached only when its parent
	 * key was seen earlier; the sorted input puts "logic" before "logic.if". A key whose parent is
	 * missing gets a node that is never attached and is not recorded as a parent, but its path and
	 * type are still stored.
	 */
	public void createTreeNodes() {
		root = new DefaultMutableTreeNode("Root");
		DefaultMutableTreeNode current = null;
		DefaultMutableTreeNode parentTreeNode = null;

		for(Map.Entry<String, String[]> entry : treeObjects.entrySet()) {
			String key = entry.getKey();
			String[] value = entry.getValue();
			String name = value[0];
			String type = value[1];
			// For "logic.if" this gives depth 2 and parent key "logic"; a single-part key has
			// depth 1 and hangs directly under `root`.
			String[] fullNode = key.split("\\.");
			int depth = fullNode.length;
			String[] parentNodeArray = Arrays.copyOf(fullNode, fullNode.length - 1); 
			String parentNode = String.join(".", parentNodeArray);
			current = new DefaultMutableTreeNode(name);

			if(depth == 1) {
				parentTreeNode = root;
			}
			else {
				parentTreeNode = parentNodesMap.get(parentNode);
			}
			if(parentTreeNode != null) {
				parentTreeNode.add(current);
				parentTreeNode.getPath();
				parentNodesMap.put(key, current);
			}
			TreePath treepathToCurrent = new TreePath(current.getPath());
			// An empty type is stored as null, so category nodes report null from
			// `getTreeItemType`.
			if ("".equals(type)) {
				type = null;
			}
			treeObjectTypes.put(treepathToCurrent.toString(), type);
			treeObjectPath.put(type, treepathToCurrent);
		}
	}

	public Map<String, String[]> getTreeObject() {
		return treeObjects;
	}

	/**
	 * Grid layout: row 0 holds the title, an optional help button at column 2 and the add button
	 * at column 2 without help or column 3 with help; rows 1 and 2 hold the search header and the
	 * scrolling tree across all columns. The tree's drag handler and mouse listener are installed
	 * here.
	 */
	public void createGUIElements( 	String 						helpString,
			Collection<String> 			menuItems,
			String 						title )
	{   	
		Border border = BorderFactory.createRaisedBevelBorder();
		setBorder( border );
		setLayout( new GridBagLayout() );

		tree = new JTree(root);
		tree.setRootVisible(false);
		int span = 2;
		int lastrow = 2;
		if( helpString != null )
		{
			add( UIUtils.createHelpButton( helpString, true, true ), new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0 ) );
			span = 3;
			lastrow = 3;
		}
		createAddMenu(menuItems); 

		// Must run before the title label is added below, because it creates `category`.
		createSearchBar( title, tree );

		JScrollPane scroll = new JScrollPane(tree);

		add( category, new GridBagConstraints( 0, 0, span, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 4, 0, 0), 0, 0 ) );
		if (menuItems!=null) {
			add( newButton, new GridBagConstraints( lastrow, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 3), 0, 0 ) );
		}
		add( treeHeaderPanel, new GridBagConstraints( 0, 1, span+1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0 ) );
		add( scroll, new GridBagConstraints( 0, 2, span+1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0 ) );

		//setup listeners
		final DragMouseAdapter listener = new DragMouseAdapter();
		tree.addMouseListener(listener);
		tree.addMouseMotionListener(listener);

		tree.setTransferHandler(dragHandle);
	}

	// Sets up the add button and its drop down of new items
	protected void createAddMenu( Collection<String> menuItems )
	{
		if( menuItems != null )
		{
			ImageIcon addImg = new ImageIcon(Block.class.getResource("images/add-device.gif"));
			newButton.setIcon(addImg);
			newButton.setToolTipText("Add New Equipment");
			newButton.setBorder(BorderFactory.createEmptyBorder());
			newButton.setPreferredSize(new Dimension( 18, 18 ) );
			newButton.setMinimumSize(new Dimension( 18, 18 ) );
			newButton.setOpaque(false); 
			newButton.setContentAreaFilled(false); 
			newButton.setBorderPainted(false); 

			for (String item : menuItems) {
				popupMenu.addMenuItem(item);
			}

			newButton.addActionListener(actionEvent -> {
				popupMenu.show(newButton, 10, 10);
			});
		}
	}

	protected void createSearchBar(String title, JTree tree)
	{
		category = new JLabel( title );
		// A row height of zero lets each row take the height its renderer asks for.
		this.tree.setRowHeight( 0 );
		ITreeSearchStrategy treeSearchStrategy = new ITreeSearchStrategy()
		{
			@Override
			public void applySearch(String filterText) {
				DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
				Collection<TreePath> toExpand = new ArrayList<TreePath>();
				toExpand.clear();
				if (filterText.length() > 0 || !hiddenObjects.isEmpty()) {
					createFilteredTree(toExpand);
					model.setRoot(filteredRoot);
				}
				else  model.setRoot(root);
				// Setting the model to null and back makes the JTree drop its cached rows and
				// rebuild from the new root.
				tree.setModel(null);
				tree.setModel(model);
				for (TreePath thisPath : toExpand)
				{
					tree.expandPath(thisPath);
				}
			}

			@Override
			public void clearSearchField() {
				AvailableBlockViewer.this.clearSearch();
			}
		};

		treeHeaderPanel = new TreeHeaderPanel(tree, treeSearchStrategy);
		search = treeHeaderPanel.getSearchField();
	}

	/**
	 * With the text emptied every node matches, so the rebuilt tree differs from `root` only by
	 * hidden objects.
	 */
	public void clearSearch()
	{
		search.setText("");
		Collection<TreePath> toExpand = new ArrayList<TreePath>();
		toExpand.clear();
		createFilteredTree(toExpand);
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		model.setRoot(filteredRoot);
		tree.setModel(model);
	}


	/**
	 * Clearing the old copy first detaches its cloned children; `clone()` on a node copies only
	 * its label, not parent or children, so the new copy starts empty and is filled from `root`.
	 */
	public void createFilteredTree(Collection<TreePath> toExpand) {
		if(filteredRoot != null) {
			filteredRoot.removeAllChildren();
		}

		filteredRoot = (DefaultMutableTreeNode) root.clone();
		addNodesToFilteredTree(root, filteredRoot, toExpand);
	}

	/**
	 * A child is kept when it, one of its descendants or one of its ancestors matches the search.
	 * With "if", group "Logic" holding "If" and "Loop": Logic is kept and expanded, If is kept,
	 * and Loop is dropped because neither Loop, Logic nor Root contains "if". A hidden label drops
	 * the node and its entire subtree.
	 */
	private void addNodesToFilteredTree(DefaultMutableTreeNode originalNode, DefaultMutableTreeNode destinationNode, Collection<TreePath> toExpand) {
		for (int i = 0; i < originalNode.getChildCount(); i++) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) originalNode.getChildAt(i);

			if (hiddenObjects.contains(childNode.toString())) {
				continue;
			}
			if (containsMatchingChild(childNode) || containsMatchingParent(childNode)) {
				DefaultMutableTreeNode clonedNode = (DefaultMutableTreeNode) childNode.clone();
				destinationNode.add(clonedNode);

				if (!childNode.isLeaf()) {
					if (search.getText().length() > 0) {
						// Non-leaf nodes are queued for expansion only while search text is
						// present.
						toExpand.add(new TreePath(clonedNode.getPath()));
					}
					addNodesToFilteredTree(childNode, clonedNode, toExpand);
				}
			}
		}
	}

	/**
	 * Starts at the node itself and climbs to `root`, so a term matching "Root" keeps every node.
	 */
	private boolean containsMatchingParent(DefaultMutableTreeNode node) {
		DefaultMutableTreeNode currentNode = node;
		while (currentNode != null) {
			if (matchesFilter(currentNode)) {
				return true;
			}

			currentNode = (DefaultMutableTreeNode) currentNode.getParent();
		}

		return false;
	}

	/**
	 * The breadth-first enumeration includes the node itself as its first element.
	 */
	private boolean containsMatchingChild(DefaultMutableTreeNode node) {
		@SuppressWarnings("unchecked")
		Enumeration<DefaultMutableTreeNode> children = node.breadthFirstEnumeration();

		while (children.hasMoreElements()) {
			DefaultMutableTreeNode childNode = children.nextElement();
			if (matchesFilter(childNode)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Case-insensitive substring test on the node label; an empty search matches every node, while
	 * spaces-only text is not trimmed here.
	 */
	private boolean matchesFilter(DefaultMutableTreeNode node) {
		if (search.getText().length() == 0) {
			return true;
		}

		return node.toString().toLowerCase().contains(search.getText().toLowerCase());
	}

	/**
	 * Returns null both for unknown paths and for nodes whose stored type is null.
	 */
	public String getTreeItemType(TreePath selected )
	{
		String selectedString = selected.toString();
		if(treeObjectTypes.containsKey(selectedString)) {
			return treeObjectTypes.get(selectedString);
		}

		return null;
	}

	public TreePath getItemTypeTree(String type) {
		if( treeObjectPath.containsKey(type)) {
			return treeObjectPath.get(type);
		}
		return null;
	}
	
	/**
	 * Returns "" when the object has no registered blocks, and returns the existing label without
	 * adding anything when a top-level node with that label exists. For varName "x" and objectName
	 * "Timer" it adds top-level "x (Timer)" typed "x_Timer_variable", with one child per block
	 * keyed by the block definition's name.
	 */
	public String createNewObject(String objectName, String varName)
	{
		ArrayList<String> myBlocks = AddedObjectBlockMaker.getSharedRegistry().getCreatedObjectBlocks(objectName);
		
		if (myBlocks.isEmpty()) return "";
		DefaultMutableTreeNode parentTreeNode = root;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).toString().equals(varName + " (" + objectName + ")")) {
				return (varName + " (" + objectName + ")");
			}
		}

		DefaultMutableTreeNode toplevel = new DefaultMutableTreeNode(varName + " (" + objectName + ")");
		parentTreeNode.add(toplevel);
		parentTreeNode.getPath(); 
		TreePath treePath = new TreePath(toplevel.getPath());
		treeObjectTypes.put(treePath.toString(), varName + "_" + objectName + "_variable");
		treeObjectPath.put(varName + "_" + objectName + "_variable", treePath);
		for (int i=0; i<myBlocks.size(); i++)
		{
			BlockDefinition thisBlock = BlockReader.getSharedRegistry().getBlockDefinition(myBlocks.get(i));
			String type = thisBlock.getName();
			String name = thisBlock.getTitle();
			DefaultMutableTreeNode thisBlockNode = new DefaultMutableTreeNode(name);
			toplevel.add(thisBlockNode);
			toplevel.getPath(); 
			treePath = new TreePath(thisBlockNode.getPath());
			treeObjectTypes.put(treePath.toString(), type);
			treeObjectPath.put(type, treePath);
		}
		
		// The filtered tree is rebuilt from `root` so the new object becomes visible.
		filteredRoot = (DefaultMutableTreeNode) root.clone();
		reload();
		clearSearch();
		return (varName + " (" + objectName + ")");
	}
	
	/**
	 * Uses the last top-level child labelled "local functions" or creates one; that group is typed
	 * "" and the new function node is typed with `blockName`.
	 */
	public void addFunctionToTree(String functionName, String blockName) {
		clearSearch();
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		DefaultMutableTreeNode toplevel;
		DefaultMutableTreeNode parentTreeNode = root;
		boolean found = false;
		toplevel = null;
		TreePath treePath;
		String localFunctionsString = "local functions";
		for (int i = 0; i < parentTreeNode.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)parentTreeNode.getChildAt(i);
			if (localFunctionsString.equals(child.toString())) {
				toplevel = child;
				found = true;
			}
		}
		if (!found) {
			toplevel = new DefaultMutableTreeNode(localFunctionsString);
			parentTreeNode.add(toplevel);
		}

		parentTreeNode.getPath(); 
		treePath = new TreePath(toplevel.getPath());
		treeObjectTypes.put(treePath.toString(), "");
		DefaultMutableTreeNode thisBlockNode = new DefaultMutableTreeNode(functionName);
		toplevel.add(thisBlockNode);
		treePath = new TreePath(thisBlockNode.getPath());
		treeObjectTypes.put(treePath.toString(), blockName);
		treeObjectPath.put(blockName, treePath);
		filteredRoot = (DefaultMutableTreeNode) root.clone();
		model.reload(root);
		model.reload(filteredRoot);
		// Repeats the filter so the model ends up on the filtered copy that now includes the new
		// function.
		clearSearch();
	}

	public void clearAll() {
		clearSearch();
		root.removeAllChildren();
		reload();
	}

	/**
	 * Matches only top-level labels; with duplicates the last one wins, and the index passed on is
	 * its position under `root`, not a screen row.
	 */
	public void deleteObject(String objectName, Boolean hideOnly) {
		TreePath toDelete = null;
		Integer toDeleteRow = null;
		for (int i=0; i<root.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(i);
			if (child.toString().equals(objectName)) {
				toDelete = new TreePath(child.getPath());
				toDeleteRow = i;
			}
		}
		if (toDeleteRow != null) {
			deleteObjectFromTree(toDelete, toDeleteRow, hideOnly);
		}

	}

	public void editObjectFromTree(TreePath itemClicked, int itemRow, Boolean hideOnly) {

	}

	/**
	 * With `hideOnly` true, blocks titled after each child of the clicked node are also removed
	 * from the editor; in both cases the variable is removed from the translator and every
	 * top-level node with that label is dropped.
	 */
	public void deleteObjectFromTree(TreePath itemClicked, int itemRow, Boolean hideOnly) {
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)itemClicked.getLastPathComponent();
		for (int i=0; i<parentNode.getChildCount(); i++) {
			TreeNode childNode = parentNode.getChildAt(i);
			if (hideOnly) {
				panelEditor.removeBlocksWithTitle(childNode.toString());
			}
		}
		String varName = parentNode.toString();
		panelEditor.removeVariableFromTranslator(varName);
		for (int i = 0; i < root.getChildCount(); i++) {
			// Decrementing the index after a removal keeps the next sibling, which shifts into
			// this slot, from being skipped.
			if (root.getChildAt(i).toString().equals(varName))
				root.remove(i--);
		}
		reload();
		model.reload(root);
	}

	public void changeColor( TreePath itemClicked, int itemRow ) {
		VLDebug.warning("Need to change color of " + itemClicked.toString());
	}
	
	/**
	 * Returns `filteredRoot` only when trimmed search text is present and nothing is hidden;
	 * otherwise the full `root`.
	 */
	public TreeNode getRoot() {
		if (search.getText().trim().length() != 0 && hiddenObjects.isEmpty()) return filteredRoot;
		return root;
	}
 
	/**
	 * Adds top-level "var (Device)" typed "var_Device_device" with an "API" child holding the
	 * device's blocks. Unlike objects, an existing label is not checked, and a null block list
	 * leaves "API" empty.
	 */
	public void createNewDevice(String deviceName, String varName)
	{
		ArrayList<String> myBlocks = AddedDeviceBlockMaker.getSharedRegistry().getCreatedDeviceAPIBlocks(deviceName);
		
		DefaultMutableTreeNode toplevel;
		DefaultMutableTreeNode parentTreeNode = root;
		toplevel = new DefaultMutableTreeNode(varName+" (" + deviceName + ")");
		parentTreeNode.add(toplevel);
		parentTreeNode.getPath();
		TreePath treePath = new TreePath(toplevel.getPath());
		treeObjectTypes.put(treePath.toString(), varName+"_"+deviceName+"_device");
		treeObjectPath.put(varName+"_"+deviceName+"_device", treePath);
		DefaultMutableTreeNode apilevel = new DefaultMutableTreeNode("API");
		toplevel.add(apilevel);
		if (myBlocks != null)
		{
			for (int i=0; i<myBlocks.size(); i++)
			{
				BlockDefinition thisBlock = BlockReader.getSharedRegistry().getBlockDefinition(myBlocks.get(i));
				String type = thisBlock.getName();
				String name = thisBlock.getTitle();
				DefaultMutableTreeNode thisBlockNode = new DefaultMutableTreeNode(name);
				apilevel.add(thisBlockNode);
				apilevel.getPath();
				treePath = new TreePath(thisBlockNode.getPath());
				treeObjectTypes.put(treePath.toString(), type);
				treeObjectPath.put(type, treePath);
			}
		}
		reload();
	}

	/**
	 * Replaces the source map, rebuilds `root` from it and shows a fresh filtered copy; expansion
	 * paths collected here are not applied.
	 */
	public void reload(SortedMap<String, String[]> inTree) {
		treeObjects = inTree;
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		createTreeNodes();
		Collection<TreePath> toExpand = new ArrayList<TreePath>();
		createFilteredTree(toExpand);
		model.setRoot(filteredRoot);
		model.reload(filteredRoot);
	}

	/**
	 * Rebuilds the filtered copy from the current `root` and makes it the model root.
	 */
	public void reload() {
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		Collection<TreePath> toExpand = new ArrayList<TreePath>();
		createFilteredTree(toExpand);
		model.setRoot(filteredRoot);
		model.reload(filteredRoot);
	}


	/**
	 * Exports the selected node's block type as plain text for drops onto the editor; "no selected
	 * rows" is exported when nothing is selected.
	 */
	class AvailBlockTransferHandler extends TransferHandler
	{
		private static final long serialVersionUID = -1652281304332305218L;

		protected String exportString(JComponent component)
		{
			String blockTitle = "no selected rows";
			JTree treeComponent = (JTree) component;
			TreePath selected = treeComponent.getSelectionPath();
			if( selected == null )
				return blockTitle;
			else
				blockTitle = getTreeItemType(selected);
			return blockTitle;
		}

		public int getSourceActions(JComponent component)
		{
			return TransferHandler.COPY_OR_MOVE;
		}	

		protected Transferable createTransferable(JComponent component)
		{
			return new StringSelection(exportString(component));
		}
	}

	class DragMouseAdapter extends MouseAdapter{

		/**
		 * Each drag on the tree starts a copy export through the tree's transfer handler.
		 */
		public void mouseDragged(MouseEvent event){ 
			JComponent component = (JComponent) event.getSource();
			TransferHandler handler = component.getTransferHandler();
			handler.exportAsDrag(component, event, TransferHandler.COPY);
		}

		/**
		 * A right press selects the nearest row but opens the menu only when the press is on a
		 * row; a double-click adds the selected node's block type to the editor and marks it
		 * dirty.
		 */
		public void mousePressed( MouseEvent event) {
			if( SwingUtilities.isRightMouseButton( event ) ) {
				int row = tree.getClosestRowForLocation( event.getX(), event.getY() );
				tree.setSelectionRow(row);
				TreePath selectionPath = tree.getPathForLocation(event.getX(), event.getY());
				if (selectionPath == null) {
					return;
				}
				showRightClickPopupMenu(event, row, selectionPath);
			} else if (event.getClickCount() == 2) {  
				TreePath selected = tree.getSelectionPath();
				if( selected != null ) {
					String blockType = getTreeItemType(selected);
					panelEditor.addNewBlock( blockType );
					panelEditor.markDirty();
					repaint();
				} 
			}
		}

		/**
		 * Without edit rights the menu is offered only for top-level items; with edit rights only
		 * for entries inside the "local functions" group.
		 */
		private void showRightClickPopupMenu(MouseEvent event, int row, TreePath selectionPath) {
			if((!editEnabled && selectionPath.getParentPath().toString().equals("[Root]")) || (editEnabled && selectionPath.getParentPath().toString().equals("[Root, local functions]"))) {
			rightPopupMenu.setItemClick(selectionPath, row);
			rightPopupMenu.show(event.getComponent(), event.getX(), event.getY());
			}
		}
	}

	@Override
	public void addFunction(FunctionDefinition newFunction, TreePath itemClicked, String blockName )
	{
		// blockName is unused here because we can just get the function name from newFunction
		// but it is being kept as a parameter to keep the same signature as the ancestor
		panelEditor.addFunction(newFunction.getName(), newFunction);
		panelEditor.addNewCanvas(newFunction.getName());
	}

	@Override
	public void editDefinition( TreePath itemClicked, int itemRow ) {
		DefaultMutableTreeNode functionNode = (DefaultMutableTreeNode)itemClicked.getLastPathComponent();
		FunctionDefinition functionDefinition = FunctionsHandler.getSharedRegistry().getFunctionDef(functionNode.toString());
		panelEditor.removeFunction(functionDefinition.getName());
	}
	
	public void markDirty() {
		panelEditor.markDirty();
	}

	public void remember() {
		panelEditor.remember();
	}
	
	/**
	 * Inside "local functions", a group with a single child is removed whole without comparing the
	 * name; otherwise only children labelled `functionName` are removed. The filtered tree is then
	 * rebuilt.
	 */
	public void removeFunction(String functionName) {
		DefaultMutableTreeNode parentNode = root;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
			if (childNode.toString().equals("local functions")) {
				if (childNode.getChildCount() != 1) {
					for (int j = 0; j < childNode.getChildCount(); j++) {
						if (childNode.getChildAt(j).toString().equals(functionName))
							childNode.remove(j);
					}
				}
				else parentNode.remove(i);
			}
		}
		filteredRoot = (DefaultMutableTreeNode) root.clone();
		clearSearch();
		reload();
	}
	/**
	 * A label is stored once; the null check recreates the list if it was cleared.
	 */
	public void hideObject(String objectName) {
		if (hiddenObjects == null) hiddenObjects = new ArrayList<>();
		if (!hiddenObjects.contains(objectName)) {
			hiddenObjects.add(objectName);
		}
	}

	public void showObject(String objectName) {
		if (hiddenObjects == null) return;
		hiddenObjects.remove(objectName);
	}
	
	/**
	 * Drops the "local functions" group from `root` and refreshes the filtered view.
	 */
	public void clearFunctions() {
		DefaultMutableTreeNode parentNode = root;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
			if (childNode.toString().equals("local functions")) {
				parentNode.remove(i);
			}
		}
		reload();
	}
}
