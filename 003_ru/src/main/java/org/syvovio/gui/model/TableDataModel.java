/*
 * Holds TableRow objects and forwards cell reads and writes to them; each write and each batch
 * append fires a TableChangeEvent with the model as source.
 */
package org.syvovio.gui.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.syvovio.gui.GUIException;

/**
 * Строки таблицы. Каждый добавленный объект (Map или объект со свойствами) становится строкой
 * TableRow.
 */
public class TableDataModel extends DataModel {

    private final List<TableRow> rows = new ArrayList<TableRow>();

    public int getRowCount() {
        return rows.size();
    }

    public TableRow getTableRow(int row) {
        return rows.get(row);
    }

    public int indexOf(TableRow row) {
        return rows.indexOf(row);
    }

    public Object getValue(int row, String key) {
        return rows.get(row).getValue(key);
    }

    public void setValue(int row, String key, Object value) throws GUIException {
        // If the row's setValue throws, no event is fired.
        rows.get(row).setValue(key, value);
        fireModelChanged(new TableChangeEvent(this, this, TableModelEvent.UPDATE, row, row, key));
    }

    public boolean isEditable(int row, String key) {
        return rows.get(row).isEditable(key);
    }

    public void addValueObjects(Collection<?> objects) throws GUIException {
        // Null or empty input fires no event.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // With 3 rows and 2 objects added, the single INSERT event covers rows 3 to 4.
        final int first = rows.size();
        for (Object object : objects) {
            // TableRow objects are kept as they are; anything else, null included, is wrapped in a
            // new TableRow.
            rows.add(object instanceof TableRow ? (TableRow) object : new TableRow(object));
        }
        fireModelChanged(new TableChangeEvent(this, this, TableModelEvent.INSERT, first, rows.size() - 1, null));
    }
}
