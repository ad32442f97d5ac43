/* Stand-in for the host program's class: com.tallarix.swingbean.tree.SimpleTreeNodeTreeModel */
package com.tallarix.swingbean.tree;

/** Tree model over SimpleTreeNodes; the path components are the nodes themselves. */
public class SimpleTreeNodeTreeModel extends AbstractTreeModel {

    private final SimpleTreeNode root;

    public SimpleTreeNodeTreeModel(SimpleTreeNode root) {
        this.root = root;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((SimpleTreeNode) parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return parent instanceof SimpleTreeNode ? ((SimpleTreeNode) parent).getChildCount() : 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i) == child) {
                return i;
            }
        }
        return -1;
    }
}
