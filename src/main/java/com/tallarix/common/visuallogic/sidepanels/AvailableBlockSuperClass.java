/*
 * Defines a Swing panel type carrying the tree and block-editing operations of a side panel, with
 * every method either doing nothing or returning null. A subclass overrides the operations it
 * supports. Through this class alone, every getter yields null, so callers must handle null
 * results.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.visuallogic.VisualLogicTreeModel;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;

import javax.swing.JPanel;
import javax.swing.tree.TreePath;

public class AvailableBlockSuperClass extends JPanel {

    private static final long serialVersionUID = -1502270341480838326L;

    public void remember() {

    }

    /**
     * Null here, so no tree model exists unless a subclass supplies one.
     */
    public VisualLogicTreeModel getParamModel() {
        return null;
    }

    /**
     * Returns null for every path unless a subclass overrides it.
     */
    public String getTreeItemType(TreePath itemClicked) {
        return null;
    }

    public void addFunction(FunctionDefinition newFunc, TreePath itemClicked,
            String blockName) {
        
    }

    public TreePath getItemTypeTree(String type) {
        return null;
    }

    public void markDirty() {
        
    }

    public void deleteObjectFromTree(TreePath itemClicked, int nodeID,
            Boolean deleteDefinition) {
        
    }

    public void changeColor(TreePath itemClicked, int nodeID) {
        
    }

    public void editDefinition(TreePath itemClicked, int nodeID) {
        
    }

    public void addItemToMenu(String deviceType) {
        
    }

    public void addAPIFunctionBlock(TreePath itemClicked, int itemID,
            boolean overwrite) {
        
    }

    public void editAPIFunctionBlock(TreePath itemClicked, int itemID,
            boolean overwrite) {
        
    }

    public void deleteAPIFunctionBlock(TreePath itemClicked, int itemID,
            boolean overwrite) {
        
    }

    public void editObjectFromTree(TreePath itemClicked, int itemID,
            boolean overwrite) {
        
    }

    public void showExportHelpFor(TreePath itemClicked, int itemRow) {
        
    }

    public void showItem(TreePath itemClicked) {
        
    }


}
