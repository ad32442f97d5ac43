/* Stand-in for the host program's class: com.tallarix.gear.dashlight.contexts.editor.paramtree.TreeRestoreModelListener */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * After any change of the model it has the target restore its selection. This runs later on the event thread, once
 * the tree itself has processed the change (the tree clears selections on a structure change).
 */
public class TreeRestoreModelListener implements TreeModelListener {

    private final ITreeSelectionRestore target;

    public TreeRestoreModelListener(ITreeSelectionRestore target) {
        this.target = target;
    }

    @Override
    public void treeNodesChanged(TreeModelEvent e) {
        scheduleRestore();
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e) {
        scheduleRestore();
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent e) {
        scheduleRestore();
    }

    @Override
    public void treeStructureChanged(TreeModelEvent e) {
        scheduleRestore();
    }

    private void scheduleRestore() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (target.isSelectionRestoreNeeded()) {
                    target.restoreTreeSelection();
                }
            }
        });
    }
}
