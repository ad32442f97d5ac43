/* Stand-in for the host program's class: com.tallarix.gear.dashlight.contexts.editor.paramtree.SiblingMultiParamTreeModel */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.tree.AbstractTreeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Composes several tree models side by side under one root labelled rootName: the root's children are the children
 * of every sub-model root (the sub-model roots are hidden). Below them the nodes are the sub-models' own nodes.
 */
public class SiblingMultiParamTreeModel extends AbstractTreeModel {

    private final Object root;
    private final List<TreeModel> models = new ArrayList<TreeModel>();
    /** sub-model of every node below the root that was handed out */
    private final Map<Object, TreeModel> owners = new IdentityHashMap<Object, TreeModel>();

    public SiblingMultiParamTreeModel(final String rootName) {
        root = new Object() {
            @Override
            public String toString() {
                return rootName;
            }
        };
    }

    public void addTreeModel(TreeModel model) {
        models.add(model);
        model.addTreeModelListener(relay);
        fireTreeStructureChanged(new TreePath(root));
    }

    public Collection<TreeModel> getTreeModels() {
        return Collections.unmodifiableList(models);
    }

    /** The sub-model that owns the path (the one whose root has the path's second component as a child), or null. */
    public TreeModel getTreeModel(TreePath path) {
        if (path == null || path.getPathCount() < 2) {
            return null;
        }
        Object top = path.getPathComponent(1);
        TreeModel owner = owners.get(top);
        if (owner != null) {
            return owner;
        }
        for (TreeModel model : models) {
            if (model.getIndexOfChild(model.getRoot(), top) >= 0) {
                return model;
            }
        }
        return null;
    }

    /** Path in this model to the owning sub-model's path (the root is replaced by the sub-model root), or null. */
    public TreePath unwrapTreePath(TreePath path) {
        TreeModel owner = getTreeModel(path);
        if (owner == null) {
            return null;
        }
        Object[] nodes = path.getPath();
        nodes[0] = owner.getRoot();
        return new TreePath(nodes);
    }

    /** Sub-model path to path in this model: the sub-model root is replaced by the root. */
    public TreePath wrapTreePath(TreeModel sub, TreePath subPath) {
        if (subPath == null) {
            return null;
        }
        Object[] nodes = subPath.getPath();
        nodes[0] = root;
        for (int i = 1; i < nodes.length; i++) {
            owners.put(nodes[i], sub);
        }
        return new TreePath(nodes);
    }

    // The following receive a path of this model and ask the parameter sub-model that owns it.

    public IProductRootContext getContext(TreePath path) {
        ParamTreeModelBasicParamInfo model = paramModel(path);
        return model == null ? null : model.getContext();
    }

    public BasicParamInfo getBasicParamInfoAt(TreePath path) {
        ParamTreeModelBasicParamInfo model = paramModel(path);
        return model == null ? null : model.getBasicParamInfoAt(unwrapTreePath(path));
    }

    public int getParameterIndexAt(TreePath path) {
        ParamTreeModelBasicParamInfo model = paramModel(path);
        return model == null ? -1 : model.getParameterIndexAt(unwrapTreePath(path));
    }

    public Param<?> getCommandAt(TreePath path) {
        ParamTreeModelBasicParamInfo model = paramModel(path);
        return model == null ? null : model.getCommandAt(unwrapTreePath(path));
    }

    public String getContextID(TreePath path) {
        TreeModel model = getTreeModel(path);
        return model instanceof IParamTreeModel ? ((IParamTreeModel) model).getContextID() : null;
    }

    private ParamTreeModelBasicParamInfo paramModel(TreePath path) {
        TreeModel model = getTreeModel(path);
        return model instanceof ParamTreeModelBasicParamInfo ? (ParamTreeModelBasicParamInfo) model : null;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == root) {
            for (TreeModel model : models) {
                int count = model.getChildCount(model.getRoot());
                if (index < count) {
                    Object child = model.getChild(model.getRoot(), index);
                    owners.put(child, model);
                    return child;
                }
                index -= count;
            }
            return null;
        }
        TreeModel model = owners.get(parent);
        if (model == null) {
            return null;
        }
        Object child = model.getChild(parent, index);
        owners.put(child, model);
        return child;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == root) {
            int count = 0;
            for (TreeModel model : models) {
                count += model.getChildCount(model.getRoot());
            }
            return count;
        }
        TreeModel model = owners.get(parent);
        return model == null ? 0 : model.getChildCount(parent);
    }

    @Override
    public boolean isLeaf(Object node) {
        if (node == root) {
            return getChildCount(root) == 0;
        }
        TreeModel model = owners.get(node);
        return model == null || model.isLeaf(node);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        if (parent == root) {
            int offset = 0;
            for (TreeModel model : models) {
                int index = model.getIndexOfChild(model.getRoot(), child);
                if (index >= 0) {
                    return offset + index;
                }
                offset += model.getChildCount(model.getRoot());
            }
            return -1;
        }
        TreeModel model = owners.get(parent);
        return model == null ? -1 : model.getIndexOfChild(parent, child);
    }

    /** A sub-model change is passed on as a structure change of the wrapped path. */
    @Override
    protected void relay(TreeModelEvent e) {
        fireTreeStructureChanged(wrapTreePath((TreeModel) e.getSource(), e.getTreePath()));
    }
}
