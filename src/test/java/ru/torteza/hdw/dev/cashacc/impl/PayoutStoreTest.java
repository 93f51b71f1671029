package ru.torteza.hdw.dev.cashacc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.hardware.bvr.smpt.driver.Driver;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.Box;

class PayoutStoreTest {

    @Test
    void notesStoredInPayoutAreCountedInThePayoutBoxAfterTheCashBox() {
        Driver driver = new Driver("smpt", new SerialPort("none"), new BvrOptions(null), "RUB",
                Logger.getLogger("smpt-test"));
        Box[] boxes = driver.getStore().getBoxes();
        assertEquals(2, boxes.length);
        assertEquals(1, boxes[1].getBoxInfo().getType());

        Denomination r100 = new Denomination(1, 0, 10000, "RUB");
        driver.stackToPayout(r100);
        assertEquals(Integer.valueOf(1), boxes[1].getCounts().get(r100));
        assertNull(boxes[0].getCounts().get(r100));
    }
}
