/* Stand-in for the host program's interface: com.tallarix.swingbean.tree.ICanBeTextFiltered */
package com.tallarix.swingbean.tree;

/** A tree model that can hide the nodes whose label does not contain a text. */
public interface ICanBeTextFiltered {

    void applyFilter(String filterText);
}
