/* Stand-in for the host program's class: com.tallarix.swingbean.dialog.StateValidatingDialog */
package com.tallarix.swingbean.dialog;

import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Modal OK/Cancel dialog around a content component.
 */
public class StateValidatingDialog {

    /** Shows the content in a modal dialog; true when the OK button closed it. */
    public static boolean showDialog(Component parent, JComponent content, String title, String cancelLabel, String okLabel) {
        Object[] buttons = { okLabel, cancelLabel };
        int choice = JOptionPane.showOptionDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, buttons, okLabel);
        return choice == 0;
    }
}
