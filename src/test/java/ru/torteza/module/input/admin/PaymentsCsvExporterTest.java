/*
 * Checks two row-building cases of the payment export: table items folded into one quoted cell
 * with a line per row, and a group child without a form given a dash for its name.
 */
package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

class PaymentsCsvExporterTest {

    /**
     * One table row holding a single element under its key.
     */
    private static TableItem row(String key, String title, String value) {
        TableItem ti = new TableItem();
        ti.getElements().put(key, new InputElement(key, title, value, null, 0));
        return ti;
    }

    @Test
    void tableItemsBecomeOneQuotedCellWithALinePerRow() {
        Operation op = new Operation();
        op.setTableItems(new TableItem[] {row("acc", "Account", "123"), row("per", "Period", "05.24")});

        String csv = PaymentsCsvExporter.buildRows(new Operation[] {op}, 1, Locale.ROOT);

        // Each row gives title, colon and value; rows are joined by a newline, and the whole cell
        // is quoted between # separators.
        assertTrue(csv.contains("#\"Account: 123\nPeriod: 05.24\"#"), csv);
    }

    @Test
    void groupChildWithoutFormGetsADashForItsName() {
        ChildOperation child = new ChildOperation();
        child.setForm(null);
        child.setSumOutcome(new Sum(10000));
        GroupOperation group = new GroupOperation();
        group.setChildOperations(List.of(child));

        String csv = PaymentsCsvExporter.buildRows(new Operation[] {group}, 1, Locale.ROOT);

        // The line ends with the dash for the name, the child's sum as Sum prints it, and a dash
        // in the last column.
        assertTrue(csv.endsWith("#\"-\"#\"" + new Sum(10000) + "\"#\"-\"\n"), csv);
    }
}
