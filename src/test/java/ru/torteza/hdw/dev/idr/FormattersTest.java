package ru.torteza.hdw.dev.idr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormattersTest {

    @Test
    void textFormatGivesFacilityThenCardNumberLowByteFirst() throws Exception {
        DataFormatter text = FormatterFactory.create("Text");
        assertEquals("007,12345", text.format(new byte[]{0x39, 0x30, 0x07}));
        assertEquals("error", text.format(new byte[]{1, 2}));
    }
}
