/* Stand-in for the host program's interface: com.tallarix.common.graphnav.ui.editor.IChildWindowParent */
package com.tallarix.common.graphnav.ui.editor;

/**
 * Marker for the window that owns the child windows an editor opens.
 */
public interface IChildWindowParent {
}
