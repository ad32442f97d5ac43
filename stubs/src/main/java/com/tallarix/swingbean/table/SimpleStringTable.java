/* Stand-in for the host program's class: com.tallarix.swingbean.table.SimpleStringTable */
package com.tallarix.swingbean.table;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * An editable table of strings.
 */
public class SimpleStringTable {
    private final DefaultTableModel model = new DefaultTableModel();
    private final JTable table = new JTable(model);

    /** One column holding the values, one row per value. */
    public void setValues(String columnName, String[] values) {
        String[][] rows = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = new String[] { values[i] };
        }
        setValues(new String[] { columnName }, rows);
    }

    public void setValues(String[] columnNames, String[][] rows) {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        model.setDataVector(rows, columnNames);
    }

    public JTable getTable() {
        return table;
    }

    /** The current rows, including a cell still being edited; empty cells are "". */
    public String[][] getValues() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        String[][] rows = new String[model.getRowCount()][model.getColumnCount()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                Object cell = model.getValueAt(r, c);
                rows[r][c] = cell == null ? "" : cell.toString();
            }
        }
        return rows;
    }
}
