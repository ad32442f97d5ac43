/* Stand-in for the host program's interface: com.tallarix.common.graphnav.ui.editor.IReplacementFixer */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.oglml.OGLMLException;
import org.w3c.dom.Element;

/**
 * Post-processes an element that replaces another one in the panel document.
 */
public interface IReplacementFixer {

    String getFixerID();

    Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException;
}
