/* Stand-in for the host program's class: com.tallarix.swingbean.tree.SortedMultiTreeModel */
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Composes several tree models under one root labelled "root": its children are the roots of the sub-models,
 * sorted with the comparator. Below them the nodes are the sub-models' own nodes.
 */
public class SortedMultiTreeModel extends AbstractTreeModel {

    public static final Comparator<TreeModel> ALPHABETICAL_COMPARATOR = new Comparator<TreeModel>() {
        @Override
        public int compare(TreeModel a, TreeModel b) {
            return String.valueOf(a.getRoot()).compareToIgnoreCase(String.valueOf(b.getRoot()));
        }
    };

    private final Object root = new Object() {
        @Override
        public String toString() {
            return "root";
        }
    };
    private final boolean flag; // meaning unknown (the project passes false)
    private Comparator<TreeModel> comparator = ALPHABETICAL_COMPARATOR;
    private List<TreeModel> models = new ArrayList<TreeModel>();
    /** sub-model of every node below the sub-model roots that was handed out */
    private final Map<Object, TreeModel> owners = new IdentityHashMap<Object, TreeModel>();

    public SortedMultiTreeModel(boolean flag) {
        this.flag = flag;
    }

    public void setComparator(Comparator<TreeModel> comparator) {
        this.comparator = comparator;
    }

    /** Creates the list that receives the sub-models; called (again) each time a model is added, before sorting. */
    protected List<TreeModel> createModelList() {
        return new ArrayList<TreeModel>();
    }

    public void addTreeModel(TreeModel model) {
        List<TreeModel> list = createModelList();
        list.addAll(models);
        list.add(model);
        if (comparator != null) {
            Collections.sort(list, comparator);
        }
        models = list;
        model.addTreeModelListener(relay);
        fireRootChange();
    }

    public Collection<TreeModel> getTreeModels() {
        return Collections.unmodifiableList(models);
    }

    /** The sub-model that owns the path (its second component is the sub-model root), or null. */
    public TreeModel getTreeModel(TreePath path) {
        if (path == null || path.getPathCount() < 2) {
            return null;
        }
        Object top = path.getPathComponent(1);
        for (TreeModel model : models) {
            if (model.getRoot() == top) {
                return model;
            }
        }
        return null;
    }

    /** Sub-model path to path in this model: the root is put in front. */
    public TreePath wrapTreePath(TreeModel sub, TreePath subPath) {
        if (subPath == null) {
            return null;
        }
        Object[] nodes = subPath.getPath();
        Object[] wrapped = new Object[nodes.length + 1];
        wrapped[0] = root;
        System.arraycopy(nodes, 0, wrapped, 1, nodes.length);
        for (int i = 1; i < nodes.length; i++) {
            owners.put(nodes[i], sub);
        }
        return new TreePath(wrapped);
    }

    /** Path in this model to sub-model path: the root is removed. Null for the root itself. */
    public TreePath unwrapTreePath(TreePath path) {
        if (path == null || path.getPathCount() < 2) {
            return null;
        }
        Object[] nodes = path.getPath();
        Object[] unwrapped = new Object[nodes.length - 1];
        System.arraycopy(nodes, 1, unwrapped, 0, unwrapped.length);
        return new TreePath(unwrapped);
    }

    /** The whole tree has changed. */
    public void fireRootChange() {
        fireTreeStructureChanged(new TreePath(root));
    }

    /** Called after the sub-models were filtered: the visible nodes have changed. */
    public void modelVisibilityHasChanged() {
        fireRootChange();
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == root) {
            return models.get(index).getRoot();
        }
        TreeModel model = ownerOf(parent);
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
            return models.size();
        }
        TreeModel model = ownerOf(parent);
        return model == null ? 0 : model.getChildCount(parent);
    }

    @Override
    public boolean isLeaf(Object node) {
        if (node == root) {
            return models.isEmpty();
        }
        TreeModel model = ownerOf(node);
        return model == null || model.isLeaf(node);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        if (parent == root) {
            for (int i = 0; i < models.size(); i++) {
                if (models.get(i).getRoot() == child) {
                    return i;
                }
            }
            return -1;
        }
        TreeModel model = ownerOf(parent);
        return model == null ? -1 : model.getIndexOfChild(parent, child);
    }

    private TreeModel ownerOf(Object node) {
        for (TreeModel model : models) {
            if (model.getRoot() == node) {
                return model;
            }
        }
        return owners.get(node);
    }

    /** A sub-model change is passed on as a structure change of the wrapped path. */
    @Override
    protected void relay(TreeModelEvent e) {
        fireTreeStructureChanged(wrapTreePath((TreeModel) e.getSource(), e.getTreePath()));
    }
}
