/* Stand-in for the host program's interface: com.tallarix.swingbean.tree.ITreeSearchStrategy */
package com.tallarix.swingbean.tree;

/** Search behaviour plugged into a TreeHeaderPanel. */
public interface ITreeSearchStrategy {

    void applySearch(String filterText);

    void clearSearchField();
}
