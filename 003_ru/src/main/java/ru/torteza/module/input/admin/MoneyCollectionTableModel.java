/*
 * Read-only Swing table model listing money collections, one row each. Its columns show the
 * collection id, its formatted date and the cash sum held by its keeper. The headers come from the
 * constructor. getCollections exposes the backing array, so a row index is also the index into
 * that array.
 */
package ru.torteza.module.input.admin;

import java.text.SimpleDateFormat;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ru.torteza.hardware.device.cashin.MoneyCollection;

public final class MoneyCollectionTableModel implements TableModel {

    private MoneyCollection[] collections;
    private String[] headers;
    private SimpleDateFormat dateFormat;

    /**
     * The three strings become the headers of columns 0, 1 and 2, in that order.
     */
    public MoneyCollectionTableModel(MoneyCollection[] moneyCollections, String number, String date, String sum) {
        this.collections = moneyCollections;
        headers = new String[3];
        headers[0] = number;
        headers[1] = date;
        headers[2] = sum;
        // Dates appear as day.month.year followed by hours:minutes:seconds on a 24-hour clock.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    @Override
    public final int getRowCount() {
        // A null array shows as an empty table instead of failing.
        if (collections == null) {
            return 0;
        }
        return collections.length;
    }

    @Override
    public final int getColumnCount() {
        return 3;
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return headers[columnIndex];
    }

    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex must lie inside the array; the column index then picks which field of that
        // collection is returned.
        MoneyCollection mc = collections[rowIndex];
        if (columnIndex == 0) {
            return mc.getId();
        } else if (columnIndex == 1) {
            return dateFormat.format(mc.getDate());
        } else if (columnIndex == 2) {
            return mc.getKeeper().getCashSum().toString();
        }
        // Null is returned only for a column index past 2.
        return null;
    }

    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

    @Override
    public final void addTableModelListener(TableModelListener l) {
    }

    @Override
    public final void removeTableModelListener(TableModelListener l) {
    }

    public final MoneyCollection[] getCollections() {
        return collections;
    }
}
