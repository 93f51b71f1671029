package ru.torteza.hardware.device.print.queue.fserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.torteza.fs.client.model.payment.FiscalData;

/**
 * The stand-in fiscal documents the queue makes while the fiscal server does not answer: the
 * full document number goes up by one per document on the same day.
 */
class FiscalDocNumberTest {

    @Test
    void eachStandInDocumentTakesTheNextFullNumber() throws Exception {
        FiscalPrinterQueue queue = new FiscalPrinterQueue(Files.createTempDirectory("fs").toString());
        Method generate = FiscalPrinterQueue.class.getDeclaredMethod("generateDocument", double.class);
        generate.setAccessible(true);
        FiscalData first = (FiscalData) generate.invoke(queue, 100.0);
        FiscalData second = (FiscalData) generate.invoke(queue, 100.0);
        assertEquals(first.getDocNum() + 1, second.getDocNum());
        assertEquals(first.getDocNumFull() + 1, second.getDocNumFull());
    }
}
