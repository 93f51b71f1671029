package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.operation.Operation;

class PaymentsCsvExporterTest {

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

        assertTrue(csv.contains("#\"Account: 123\nPeriod: 05.24\"#"), csv);
    }
}
