/* Stand-in for the host program's class: com.tallarix.swingbean.tree.SimpleTreeNode */
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.List;

/** A named tree node carrying a user object; it prints as its name. */
public class SimpleTreeNode {

    private final String name;
    private final Object object;
    private final List<SimpleTreeNode> children = new ArrayList<SimpleTreeNode>();

    /** Creates the node and, when parent is not null, adds it to the parent's children. */
    public SimpleTreeNode(SimpleTreeNode parent, String name, Object userObject) {
        this.name = name;
        this.object = userObject;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void addChild(SimpleTreeNode child) {
        children.add(child);
    }

    public void remove(SimpleTreeNode child) {
        children.remove(child);
    }

    public Object getObject() {
        return object;
    }

    public int getChildCount() {
        return children.size();
    }

    public SimpleTreeNode getChildAt(int index) {
        return children.get(index);
    }

    @Override
    public String toString() {
        return name;
    }
}
