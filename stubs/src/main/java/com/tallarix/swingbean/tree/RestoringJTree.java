/* Stand-in for the host program's class: com.tallarix.swingbean.tree.RestoringJTree */
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTree that keeps its expanded paths and its selection when the model's structure changes: they are found again
 * by their node labels (AbstractTreeModel.restoreTreePath), so rebuilt or re-filtered models keep their look.
 * <p>
 * Swing models notify the listener added last first. The saver below is added after the tree's own handler and the
 * UI's, so it records the state before the UI clears it; the tree's handler, notified last, restores it.
 */
public class RestoringJTree extends JTree {

    private static final long serialVersionUID = 1L;

    private final TreeModelListener saver = new TreeModelListener() {
        @Override
        public void treeNodesChanged(TreeModelEvent e) {
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            save(e.getTreePath());
        }
    };
    private List<TreePath> savedExpanded;
    private TreePath[] savedSelection;

    /** The two flags are unused (the project always passes false, true). */
    public RestoringJTree(TreeModel model, boolean flag1, boolean flag2) {
        super(model);
        if (model != null) {
            model.addTreeModelListener(saver);
        }
    }

    @Override
    public void setModel(TreeModel model) {
        // saver is still null while JTree's constructor calls this
        if (saver != null && getModel() != null) {
            getModel().removeTreeModelListener(saver);
        }
        super.setModel(model);
        if (saver != null && model != null) {
            model.addTreeModelListener(saver);
        }
    }

    @Override
    protected TreeModelListener createTreeModelListener() {
        return new TreeModelHandler() {
            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                super.treeStructureChanged(e);
                restore();
            }
        };
    }

    private void save(TreePath changed) {
        savedExpanded = new ArrayList<TreePath>();
        Enumeration<TreePath> expanded = changed == null ? null : getExpandedDescendants(changed);
        while (expanded != null && expanded.hasMoreElements()) {
            savedExpanded.add(expanded.nextElement());
        }
        savedSelection = getSelectionPaths();
    }

    private void restore() {
        if (savedExpanded == null) {
            return;
        }
        for (TreePath path : savedExpanded) {
            TreePath found = find(path);
            if (found != null) {
                expandPath(found);
            }
        }
        List<TreePath> selection = new ArrayList<TreePath>();
        for (int i = 0; savedSelection != null && i < savedSelection.length; i++) {
            TreePath found = find(savedSelection[i]);
            if (found != null) {
                selection.add(found);
            }
        }
        if (!selection.isEmpty()) {
            setSelectionPaths(selection.toArray(new TreePath[selection.size()]));
        }
        savedExpanded = null;
        savedSelection = null;
    }

    /** The path in the changed model with the same labels as old (old itself for other models). */
    private TreePath find(TreePath old) {
        if (!(getModel() instanceof AbstractTreeModel)) {
            return old;
        }
        Object[] nodes = old.getPath();
        String[] labels = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            labels[i] = String.valueOf(nodes[i]);
        }
        return ((AbstractTreeModel) getModel()).restoreTreePath(labels);
    }
}
