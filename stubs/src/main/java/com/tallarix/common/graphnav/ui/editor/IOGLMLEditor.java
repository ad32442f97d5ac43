/* Stand-in for the host program's interface: com.tallarix.common.graphnav.ui.editor.IOGLMLEditor */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

/**
 * An editor of an OGLML (panel) document.
 */
public interface IOGLMLEditor {

    ISelectionAcceptor getAcceptor();
}
