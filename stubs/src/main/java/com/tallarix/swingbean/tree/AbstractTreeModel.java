/* Stand-in for the host program's class: com.tallarix.swingbean.tree.AbstractTreeModel */
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Base of the read-only tree models: listeners, change events and path restoring from node labels. */
public abstract class AbstractTreeModel implements TreeModel {

    private final EventListenerList listenerList = new EventListenerList();

    /** Listens to the sub-models of a composite model and hands their changes to {@link #relay(TreeModelEvent)}. */
    protected final TreeModelListener relay = new TreeModelListener() {
        @Override
        public void treeNodesChanged(TreeModelEvent e) {
            relay(e);
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            relay(e);
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            relay(e);
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            relay(e);
        }
    };

    /** Passes a sub-model's change on; a composite model overrides it. */
    protected void relay(TreeModelEvent e) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    @Override
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // the models are not editable
    }

    /** Tells the listeners, last added first (as Swing models do), that the subtree below path has changed. */
    protected void fireTreeStructureChanged(TreePath path) {
        TreeModelEvent e = new TreeModelEvent(this, path);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
        }
    }

    /**
     * Finds the path whose nodes print as the given labels, the first label being the root's. The labels come from
     * TreePath.toString() split on ", ", so a label that itself contains ", " is matched by joining the pieces.
     */
    public TreePath restoreTreePath(String[] nodeLabels) {
        if (nodeLabels == null || getRoot() == null) {
            return null;
        }
        List<Object> path = new ArrayList<Object>();
        Object parent = null;
        int i = 0;
        while (i < nodeLabels.length) {
            Object found = null;
            String label = null;
            int j = i;
            for (; j < nodeLabels.length && found == null; j++) {
                label = j == i ? nodeLabels[i] : label + ", " + nodeLabels[j];
                if (parent == null) {
                    found = label.equals(String.valueOf(getRoot())) ? getRoot() : null;
                } else {
                    found = findChild(parent, label);
                }
            }
            if (found == null) {
                return null;
            }
            path.add(found);
            parent = found;
            i = j;
        }
        return path.isEmpty() ? null : new TreePath(path.toArray());
    }

    private Object findChild(Object parent, String label) {
        for (int i = 0; i < getChildCount(parent); i++) {
            Object child = getChild(parent, i);
            if (child != null && label.equals(child.toString())) {
                return child;
            }
        }
        return null;
    }
}
