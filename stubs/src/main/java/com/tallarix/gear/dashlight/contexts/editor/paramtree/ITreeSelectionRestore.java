/* Stand-in for the host program's interface: com.tallarix.gear.dashlight.contexts.editor.paramtree.ITreeSelectionRestore */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import javax.swing.tree.TreePath;

/** Something that selects again its tree node after the tree model has changed. */
public interface ITreeSelectionRestore {

    boolean isSelectionRestoreNeeded();

    TreePath restoreTreeSelection();
}
