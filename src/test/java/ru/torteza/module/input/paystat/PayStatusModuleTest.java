package ru.torteza.module.input.paystat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class PayStatusModuleTest {

    private static final Date NOW = new GregorianCalendar(2024, Calendar.MARCH, 10, 14, 0).getTime();

    @Test
    void acceptsDaysBackAndDatesWithinThreeDays() throws Exception {
        Date twoDaysBack = PayStatusModule.checkDate("2", NOW);
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 8, 14, 0).getTime(), twoDaysBack);
        assertNotNull(PayStatusModule.checkDate("08.03.2024", NOW));
    }

    @Test
    void rejectsFutureAndTooOldDates() throws Exception {
        assertNull(PayStatusModule.checkDate("11.03.2024", NOW));
        assertNull(PayStatusModule.checkDate("07.03.2024", NOW));
        assertNull(PayStatusModule.checkDate("4", NOW));
        assertThrows(java.text.ParseException.class, () -> PayStatusModule.checkDate("yesterday", NOW));
    }
}
