/* Stand-in for the host program's class: com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea */
package com.tallarix.common.graphnav.ui;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * The ogScript (JavaScript) text area of the panel editor.
 */
public class PanelEditorSyntaxTextArea extends RSyntaxTextArea {
    private static final long serialVersionUID = 1L;

    public PanelEditorSyntaxTextArea() {
        setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
        setCodeFoldingEnabled(true);
    }
}
