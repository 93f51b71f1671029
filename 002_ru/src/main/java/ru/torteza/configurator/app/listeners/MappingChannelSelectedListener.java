/*
 * Keeps a map from the integer key in table column 0 to the ComboBoxItem chosen in column 1 in
 * step with user edits. When a choice is already held by another row, that row gets this row's
 * previous choice, so the rows swap values. Every accepted change marks the configuration as
 * modified. Only UPDATE events are handled, and only the first row of each event is read.
 */
package ru.torteza.configurator.app.listeners;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;

public class MappingChannelSelectedListener implements TableModelListener {

    private final LazyInitializator initializator;
    private final Map<Integer, ComboBoxItem> mappingComboBoxes;
    private final TableModel tableModel;

    public MappingChannelSelectedListener(LazyInitializator initializator, final Map<Integer, ComboBoxItem> mapping, TableModel model) {
        this.initializator = initializator;
        this.mappingComboBoxes = mapping;
        this.tableModel = model;
    }

    public void tableChanged(TableModelEvent e) {
        if (e.getType() == TableModelEvent.UPDATE) {
            // Column 0 must hold text that Integer.parseInt accepts; anything else throws
            // NumberFormatException out of the listener.
            ComboBoxItem it = (ComboBoxItem) tableModel.getValueAt(e.getFirstRow(), 1);
            // The old value is read before the put below overwrites it, because it is handed to
            // the row that loses the new item.
            ComboBoxItem oldvalue = mappingComboBoxes.get(Integer.parseInt(tableModel.getValueAt(e.getFirstRow(), 0).toString()));
            // A null selection changes nothing: the map keeps its old value and the modified flag
            // is not set.
            if (it != null) {
                mappingComboBoxes.put(Integer.parseInt(tableModel.getValueAt(e.getFirstRow(), 0).toString()), it);
                // a channel may be mapped only once: the other row holding it gets the previous value
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    if (i != e.getFirstRow()) {
                        // Items with a null object, such as the "undefined" entry, are exempt, so
                        // several rows can stay unassigned. Example: rows 1→A and 2→B; the user
                        // sets row 1 to B; the map gets 1→B and row 2 is set to A.
                        if (it.getObject() != null) {
                            if (it.equals(tableModel.getValueAt(i, 1))) {
                                tableModel.setValueAt(oldvalue, i, 1);
                            }
                        }
                    }
                }
                initializator.setModifyState(true);
            }
        }
    }
}
