/* Stand-in for the host program's class: com.tallarix.gear.dashlight.contexts.editor.paramtree.ParamTreeModelBasicParamInfo */
package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.swingbean.tree.AbstractTreeModel;
import com.tallarix.swingbean.tree.ICanBeTextFiltered;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Tree of the parameters of the device behind a context: one node "Label (oid)" per parameter (commands only when
 * asked for), with element nodes "[0]", "[1]", ... below array parameters.
 */
public class ParamTreeModelBasicParamInfo extends AbstractTreeModel implements IParamTreeModel, IMustBeClosed, ICanBeTextFiltered {

    /** The root (no parameter), a parameter (index -1) or an element of an array parameter. */
    private static final class Node {
        private final String label;
        private final Param<?> param;
        private final int index;
        private final List<Node> children = new ArrayList<Node>();

        private Node(String label, Param<?> param, int index) {
            this.label = label;
            this.param = param;
            this.index = index;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final IProductRootContext context;
    private final Node root;
    private final List<Node> paramNodes = new ArrayList<Node>();

    /** The two middle arguments are unused (the project always passes null). */
    public ParamTreeModelBasicParamInfo(IProductRootContext context, Object unused1, Object unused2, boolean includeCommands) {
        this.context = context;
        Device device = new DeviceContextMatcher().getDevice(context);
        root = new Node(device != null ? device.getDeviceName() : getContextID(), null, -1);
        ParamTable table = device == null ? null : device.getParams();
        Param<?>[] params = table == null ? null : table.getOrderedParams(false);
        if (params != null) {
            for (Param<?> param : params) {
                if (param == null || (!includeCommands && param instanceof Command)) {
                    continue;
                }
                String name = param.getName() == null ? "" : param.getName() + " ";
                Node node = new Node(name + "(" + param.getOid() + ")", param, -1);
                for (int i = 0; param.getElementCount() > 1 && i < param.getElementCount(); i++) {
                    node.children.add(new Node("[" + i + "]", param, i));
                }
                paramNodes.add(node);
            }
        }
        root.children.addAll(paramNodes);
    }

    /** The context's "ContextID" attribute (the id of its context tag), else its primary identifier. */
    @Override
    public String getContextID() {
        Object id = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextID");
        return id != null ? id.toString() : context.getPrimaryIdentifier();
    }

    @Override
    public TreePath getPathTo(ObjectID oid, int index) {
        for (Node node : root.children) {
            if (node.param.getOid().equals(oid)) {
                if (index >= 0 && index < node.children.size()) {
                    return new TreePath(new Object[] {root, node, node.children.get(index)});
                }
                return new TreePath(new Object[] {root, node});
            }
        }
        return null;
    }

    /** Shows only the parameters whose label contains the text, ignoring case. */
    @Override
    public void applyFilter(String filterText) {
        String filter = filterText == null ? "" : filterText.toLowerCase();
        root.children.clear();
        for (Node node : paramNodes) {
            if (node.label.toLowerCase().contains(filter)) {
                root.children.add(node);
            }
        }
        fireTreeStructureChanged(new TreePath(root));
    }

    @Override
    public void close() {
        // the stand-in takes a snapshot of the parameters and holds no listeners on the device
    }

    IProductRootContext getContext() {
        return context;
    }

    /** The parameter of a parameter or element node, else null. */
    BasicParamInfo getBasicParamInfoAt(TreePath path) {
        Node node = nodeAt(path);
        return node == null ? null : node.param;
    }

    /** The element index of an element node, else -1. */
    int getParameterIndexAt(TreePath path) {
        Node node = nodeAt(path);
        return node == null ? -1 : node.index;
    }

    Param<?> getCommandAt(TreePath path) {
        Node node = nodeAt(path);
        return node != null && node.param instanceof Command ? node.param : null;
    }

    private Node nodeAt(TreePath path) {
        Object last = path == null ? null : path.getLastPathComponent();
        return last instanceof Node ? (Node) last : null;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((Node) parent).children.get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return parent instanceof Node ? ((Node) parent).children.size() : 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return parent instanceof Node ? ((Node) parent).children.indexOf(child) : -1;
    }
}
