/*
 * Read-only Swing table model showing the cash held in a Keeper, with one row per CashUnit in the
 * given array and a final total row. Each unit row shows the nominal, how many of that unit the
 * keeper holds and the nominal times that count. The total row shows a label, the count summed
 * over every entry in the keeper's map and the keeper's cash sum. Values are read from the keeper
 * on every getValueAt call rather than cached.
 */
package ru.torteza.module.input.admin;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;

public final class CashUnitTableModel implements TableModel {

    private CashUnit[] units;
    private Keeper keeper;
    /**
     * Needs at least four entries: indexes 0 to 2 are the column headers and index 3 labels the
     * total row.
     */
    private String[] titles;

    public CashUnitTableModel(CashUnit[] units, Keeper keeper, String[] titles) {
        this.units = units;
        this.keeper = keeper;
        this.titles = titles;
    }

    @Override
    public final int getRowCount() {
        // With three units, rows 0 to 2 show the units and row 3 shows the total.
        return units.length + 1; // + сумма
    }

    @Override
    public final int getColumnCount() {
        return 3;
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return titles[columnIndex];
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
        if (rowIndex < units.length) { //купюра
            if (columnIndex == 0) {
                return units[rowIndex].getNominal().toString();
            } else if (columnIndex == 1) {
                // A unit missing from the keeper's map shows a count of 0 instead of null.
                return keeper.getCashUnits().get(units[rowIndex]) == null ? 0 : keeper.getCashUnits().get(units[rowIndex]);

            } else {
                int count = keeper.getCashUnits().get(units[rowIndex]) == null ? 0 : keeper.getCashUnits().get(units[rowIndex]);
                // For a unit with a count of 5, the cell holds its nominal multiplied by 5.
                return units[rowIndex].getNominal().mul(count);
            }
        } else { //сумма
            if (columnIndex == 0) {
                return titles[3];
            } else if (columnIndex == 1) {
                int count = 0;
                // Sums every entry in the keeper's map, so units that are absent from the units
                // array still count toward the total.
                for (CashUnit cu : keeper.getCashUnits().keySet()) {
                    count += keeper.getCashUnits().get(cu);
                }
                return Integer.toString(count);
            } else if (columnIndex == 2) {
                return keeper.getCashSum();
            }
        }
        // Reached only for a column past 2 in the total row.
        return "";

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
}
