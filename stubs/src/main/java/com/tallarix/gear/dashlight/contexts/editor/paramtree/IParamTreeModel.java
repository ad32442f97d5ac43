/* Stand-in for the host program's interface: com.tallarix.gear.dashlight.contexts.editor.paramtree.IParamTreeModel */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.gear.param.ObjectID;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** A tree of the parameters of one context. */
public interface IParamTreeModel extends TreeModel {

    String getContextID();

    /** Path to the node of parameter oid, to its element index when the parameter is an array; null if not shown. */
    TreePath getPathTo(ObjectID oid, int index);
}
