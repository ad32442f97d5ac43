/* Stand-in for the host program's class: com.tallarix.swingbean.dialog.StateValidatingDialog */
package com.tallarix.swingbean.dialog;

import java.awt.Component;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Modal OK/Cancel dialog around a content component.
 */
public class StateValidatingDialog {

    /**
     * Shows the content in a modal dialog; true when the OK button closed it. OK does not close it while the
     * content's input verifier refuses.
     */
    public static boolean showDialog(Component parent, JComponent content, String title, String cancelLabel, String okLabel) {
        JButton ok = new JButton(okLabel), cancel = new JButton(cancelLabel);
        JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
                new Object[] { ok, cancel }, ok);
        ok.addActionListener(e -> {
            if (content.getInputVerifier() == null || content.getInputVerifier().verify(content))
                pane.setValue(ok);
        });
        cancel.addActionListener(e -> pane.setValue(cancel));
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        dialog.dispose();
        return pane.getValue() == ok;
    }
}
