package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * J30: the staff payment export's header line is made of the column titles from the default texts
 * (i18n/messages.properties), not of "message, id=..." placeholders.
 */
class PaymentsCsvHeaderTest {

    @Test
    void headerHoldsTheColumnTitles() {
        String header = PaymentsCsvExporter.buildHeader(new Locale("ru"));

        String[] columns = header.trim().split("#");
        assertEquals(34, columns.length, header);
        assertEquals("Номер операции", columns[0]);
        assertEquals("Последняя обработка", columns[33]);
        assertFalse(header.contains("message, id="), header);
    }
}
