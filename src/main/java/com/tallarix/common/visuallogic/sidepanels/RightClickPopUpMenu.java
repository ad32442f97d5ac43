/*
 * Provides the right-click menu for the block tree, whose items call back into an
 * AvailableBlockSuperClass for the tree path and row last stored by setItemClick. Every item uses
 * the same listener type, which acts on mouse release and picks the action by the item's text.
 * Menu labels and the strings compared in doPop must therefore stay identical. The constructor
 * builds an initial item set from three flags, and configTo later replaces it with a fixed set per
 * menu type.
 */
package com.tallarix.common.visuallogic.sidepanels;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class RightClickPopUpMenu extends JPopupMenu {
	private static final long serialVersionUID = 7209629017401624505L;
	JMenuItem anItem;
	AvailableBlockSuperClass availableBlockViewer;
	private TreePath itemClicked;
	private int itemRow;

	/**
	 * The three flags are unboxed, so each must be non-null.
	 */
	public RightClickPopUpMenu(AvailableBlockSuperClass abv,
			Boolean deleteEnabled, 
			Boolean colorEnabled, Boolean editEnabled) {
		this.availableBlockViewer = abv;
		
		JMenuItem delete = new JMenuItem("Delete");
		delete.addMouseListener(new PopClickListener());
		if (deleteEnabled) {
			this.add(delete);
		}

		JMenuItem addAPI = new JMenuItem("Add API Function Block");
		addAPI.addMouseListener(new PopClickListener());
		this.add(addAPI);
		JMenuItem exportHelp = new JMenuItem("Export Help");
		exportHelp.addMouseListener(new PopClickListener());
		this.add(exportHelp);

		if (colorEnabled) {
			JMenuItem changeColor = new JMenuItem("Change Color");
			changeColor.addMouseListener(new PopClickListener());
			this.add(changeColor);
		}
		if (editEnabled){
			JMenuItem editDef = new JMenuItem("Delete Function");
			editDef.addMouseListener(new PopClickListener());
			this.add(editDef);
		}
	}

	private class PopClickListener extends MouseAdapter {
		/**
		 * Actions hang on the mouse release over the item, not on the item's action event.
		 */
		public void mouseReleased(MouseEvent e) {
			doPop(e);
		}

		private void doPop(MouseEvent e) {
			// Each label matches at most one branch; the Edit, Edit API Function and Delete API
			// Function labels appear only in menus built by configTo.
			String text = ((JMenuItem) e.getComponent()).getText();
			if (text.equals("Delete")) {
				availableBlockViewer.deleteObjectFromTree(itemClicked, itemRow,
						true);
			}
			if (text.equals("Edit")) {
				availableBlockViewer.editObjectFromTree(itemClicked, itemRow,
						true);
			}// edit is the right click on Gear Device title.
			if (text.equals("Add API Function Block")) {
				availableBlockViewer.addAPIFunctionBlock(itemClicked, itemRow,
						true);
				availableBlockViewer.showItem(itemClicked);
			}
			if (text.equals("Edit API Function")){
				availableBlockViewer.editAPIFunctionBlock(itemClicked, itemRow, true);
			}
			if (text.equals("Delete API Function")){
				availableBlockViewer.deleteAPIFunctionBlock(itemClicked, itemRow, true);
			}
			if (text.equals("Export Help")) {
				availableBlockViewer.showExportHelpFor(itemClicked, itemRow);
			}
			if (text.equals("Change Color")){
				availableBlockViewer.changeColor(itemClicked, itemRow);
			}
			if (text.equals("Delete Function")){
				availableBlockViewer.editDefinition(itemClicked, itemRow);
			}
		}
	}

	/**
	 * Must be called before the menu is used, since every action passes these values on; until
	 * then the path is null and the row is 0.
	 */
	public void setItemClick(TreePath selPath, int row) {
		this.itemClicked = selPath;
		this.itemRow = row;
		
	}

	public void configTo(String menuType) {
		// Always removing index 0 clears the menu one item at a time without index shifts.
		int count = this.getComponentCount();
		for (int i = 0; i < count; i++) {
			this.remove(0);
		}
		// An unrecognised type leaves the menu empty; EditAPI, CustomAPI and Device each add their
		// own items, with Device adding Delete and Edit.
		if (menuType.equals("EditAPI"))
		{
			JMenuItem editAPI = new JMenuItem("Edit API Function");
			editAPI.addMouseListener(new PopClickListener());
			this.add(editAPI);
			
			JMenuItem deleteAPI = new JMenuItem("Delete API Function");
			deleteAPI.addMouseListener(new PopClickListener());
			this.add(deleteAPI);
			
		}
		
		if (menuType.equals("CustomAPI"))
		{

			JMenuItem addAPI = new JMenuItem("Add API Function Block");
			addAPI.addMouseListener(new PopClickListener());
			this.add(addAPI);

			JMenuItem exportHelp = new JMenuItem("Export Help");
			exportHelp.addMouseListener(new PopClickListener());
			this.add(exportHelp);
		}
		if (menuType.equals("Device")){
			JMenuItem delete = new JMenuItem("Delete");
			delete.addMouseListener(new PopClickListener());
			this.add(delete);
			JMenuItem edit = new JMenuItem("Edit");
			edit.addMouseListener(new PopClickListener());
			this.add(edit);
		}
			
	}
	
}
