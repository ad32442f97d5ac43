/* Stand-in for the host program's class: com.tallarix.common.graphnav.ui.AbstractOGScriptEditor */
package com.tallarix.common.graphnav.ui;

import javax.swing.JPanel;

/**
 * Base of the ogScript editor panels.
 */
public abstract class AbstractOGScriptEditor extends JPanel {
    private static final long serialVersionUID = 1L;

    public abstract String getScript();
}
