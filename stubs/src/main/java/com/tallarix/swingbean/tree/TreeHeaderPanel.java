/* Stand-in for the host program's class: com.tallarix.swingbean.tree.TreeHeaderPanel */
package com.tallarix.swingbean.tree;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeModel;

/**
 * Search field above a tree. Each edit filters the tree model (when it is ICanBeTextFiltered) and expands the rows,
 * or hands the text to the search strategy when there is one.
 */
public class TreeHeaderPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTree tree;
    private final ITreeSearchStrategy strategy;
    private final JTextField searchField = new JTextField();

    public TreeHeaderPanel(JTree tree) {
        this(tree, null);
    }

    public TreeHeaderPanel(JTree tree, ITreeSearchStrategy strategy) {
        super(new BorderLayout(4, 0));
        this.tree = tree;
        this.strategy = strategy;
        add(new JLabel("Search:"), BorderLayout.WEST);
        add(searchField, BorderLayout.CENTER);
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // attribute changes only
            }
        });
    }

    public JTextField getSearchField() {
        return searchField;
    }

    /** Empties the search (through the strategy when there is one). */
    public void clearSearch() {
        if (strategy != null) {
            strategy.clearSearchField();
        } else {
            searchField.setText("");
        }
    }

    private void search() {
        String text = searchField.getText();
        if (strategy != null) {
            strategy.applySearch(text);
            return;
        }
        TreeModel model = tree.getModel();
        if (model instanceof ICanBeTextFiltered) {
            ((ICanBeTextFiltered) model).applyFilter(text);
            for (int row = 0; !text.isEmpty() && row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
        }
    }
}
