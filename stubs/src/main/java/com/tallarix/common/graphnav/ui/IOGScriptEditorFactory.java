/* Stand-in for the host program's interface: com.tallarix.common.graphnav.ui.IOGScriptEditorFactory */
package com.tallarix.common.graphnav.ui;

/**
 * Creates the ogScript editor of a script container.
 */
public interface IOGScriptEditorFactory {

    AbstractOGScriptEditor createOGScriptEditor(OGScriptTextAreaContainer owner);
}
