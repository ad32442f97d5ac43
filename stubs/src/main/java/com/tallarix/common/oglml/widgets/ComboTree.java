/* Stand-in for the host program's class: com.tallarix.common.oglml.widgets.ComboTree */
package com.tallarix.common.oglml.widgets;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

/**
 * A combo-box-like drop-down that shows a tree. The control shows the selected node; clicking a leaf
 * (or pressing Enter) in the tree closes the drop-down.
 */
public class ComboTree {
    private final JTree tree;
    private final JButton control;
    private final JPopupMenu popup;

    public ComboTree(JTree tree) {
        this.tree = tree;
        control = new JButton(" ");
        control.setHorizontalAlignment(SwingConstants.LEFT);
        popup = new JPopupMenu();
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new Dimension(300, 300));
        popup.add(scroll);

        control.addActionListener(e -> popup.show(control, 0, control.getHeight()));
        tree.addTreeSelectionListener(e -> showSelection());
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = ComboTree.this.tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && ComboTree.this.tree.getModel().isLeaf(path.getLastPathComponent())) {
                    popup.setVisible(false);
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    popup.setVisible(false);
                }
            }
        });
        showSelection();
    }

    private void showSelection() {
        TreePath path = tree.getSelectionPath();
        String text = path == null ? " " : String.valueOf(path.getLastPathComponent());
        control.setText(text);
        control.setToolTipText(path == null ? null : text);
    }

    public JComponent getComboControl() {
        return control;
    }

    public JTree getTree() {
        return tree;
    }
}
