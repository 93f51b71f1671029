/*
 * Checks PrinterStatusReporter, which turns a printer status into a DeviceStatus queued through
 * the stub-backed connector and sends error texts as events. The same QueueStore is read after
 * each update. This shows both that a repeated state is dropped and that a newer status takes the
 * place of the one held.
 */
package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * J38: a change of the printer's state goes to the server queue as the printer's status (offline
 * before paper end), a repeat of the same state does not, and the printer's error texts go as events.
 */
class PrinterStatusReporterTest {

    @Test
    void changedPrinterStateIsQueuedOnce(@TempDir Path dir) {
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        PrinterStatusReporter reporter = new PrinterStatusReporter(
                new QueuedServerConnector(new StubConnector(), queue, false), false);

        // This flag mix is queued as status 1 under the fiscal printer's class code.
        reporter.update(DeviceClass.FiscalPrinter, new PrinterStatus(true, false, true, false));
        DeviceStatus paperEnd = queue.getDeviceStatuses()[0];
        assertEquals(1, paperEnd.getStatus());
        assertEquals(DeviceClass.FiscalPrinter.getCode(), paperEnd.getDeviceClass().shortValue());

        reporter.update(DeviceClass.FiscalPrinter, new PrinterStatus(true, false, true, false));
        // assertSame proves that no new DeviceStatus object was queued for the repeated state.
        assertSame(paperEnd, queue.getDeviceStatuses()[0], "the same state is not sent again");

        // The second flag is now set as well as the third. The queue still holds one status, and
        // its value changes from 1 to -2.
        reporter.update(DeviceClass.FiscalPrinter, new PrinterStatus(false, true, true, false));
        assertEquals(1, queue.getDeviceStatuses().length, "the newest status replaces the old one");
        assertEquals(-2, queue.getDeviceStatuses()[0].getStatus());

        // The text passes unchanged into the comment of a KkmEvent.
        reporter.errorEvent("paper jam");
        assertEquals(EventType.KkmEvent, queue.getEvents()[0].getType());
        assertEquals("paper jam", queue.getEvents()[0].getComment());
    }
}
