/* Stand-in for the host program's class: com.tallarix.common.lnf.HideableTabbedPaneUI */
package com.tallarix.common.lnf;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed-pane UI bound to its pane before it is installed.
 */
public class HideableTabbedPaneUI extends BasicTabbedPaneUI {
    private JTabbedPane boundPane;

    public HideableTabbedPaneUI() {
    }

    public void setTabbedPane(JTabbedPane pane) {
        boundPane = pane;
    }
}
