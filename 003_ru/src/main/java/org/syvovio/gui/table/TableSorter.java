/*
 * Wraps a Swing TableModel for a JTable: reads and writes pass through getRowForSortedRow, and the
 * wrapped model's events are refired with this wrapper as source, so listeners see the wrapper
 * rather than the inner model. Both row mappings return their argument.
 */
package org.syvovio.gui.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Модель-посредник между JTable и моделью данных: переводит номера строк вида в номера строк
 * модели и обратно. Строки не переставляются, поэтому номера совпадают.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    private static final long serialVersionUID = 1L;

    private TableModel model;

    /**
     * The old model loses this listener first, so its later events no longer reach this wrapper's
     * listeners.
     */
    public void setModel(TableModel newModel) {
        if (model != null) {
            model.removeTableModelListener(this);
        }
        model = newModel;
        if (model != null) {
            model.addTableModelListener(this);
        }
        // Fired even for null or the same model, so listeners rebuild their columns on every call.
        fireTableStructureChanged();
    }

    public TableModel getModel() {
        return model;
    }

    public int getRowForSortedRow(int sortedRow) {
        return sortedRow;
    }

    public int getSortedRowForRow(int row) {
        return row;
    }

    @Override
    public int getRowCount() {
        // Counts are 0 with no model; the other delegating methods need one set.
        return model == null ? 0 : model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return model == null ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(getRowForSortedRow(row), column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(getRowForSortedRow(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, getRowForSortedRow(row), column);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Rows, column and type are copied unchanged, which agrees with the identity row mapping;
        // only the source changes.
        fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
    }
}
