/*
 * Checks that FiscalInfoReporter turns the last status of a KKM print queue into the fiscal state
 * held in DeviceState2. The queue is a dynamic proxy. It answers Kkm for the printer type and the
 * current content of a one-slot array for the last result, and null for every other call, so each
 * run sees the status set just before it.
 */
package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.DeviceState2;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.srv.api.fiscalinfo.FiscalState;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

class FiscalInfoReporterTest {

    @Test
    void kkmStateFollowsItsLastStatus(@TempDir Path dir) {
        // One-slot array, so the proxy's lambda can read a status that the test replaces between
        // runs.
        PrinterStatus[] last = {null};
        PrintQueue queue = (PrintQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintQueue.class}, (proxy, method, args) ->
                        method.getName().equals("getPrinterType") ? PrinterType.Kkm
                                : method.getName().equals("getLastResult") ? last[0] : null);
        // The queued connector over the stub connector, with its queue file in the temp folder,
        // serves as the reporter's server.
        QueuedServerConnector server = new QueuedServerConnector(new StubConnector(),
                new QueueStore(dir.resolve("queue.obj").toString(), null), false);
        FiscalInfoReporter reporter = new FiscalInfoReporter(server, queue);

        // No status has been seen yet, which must give ERROR.
        reporter.run();
        assertEquals(FiscalState.ERROR, DeviceState2.getFiscalInfo().getState());
        // This flag mix gives WARNING. The mix set further down differs only in its third flag and
        // gives ERROR.
        last[0] = new PrinterStatus(true, false, false, true);
        reporter.run();
        assertEquals(FiscalState.WARNING, DeviceState2.getFiscalInfo().getState());
        // A status built with no arguments gives OK.
        last[0] = new PrinterStatus();
        reporter.run();
        assertEquals(FiscalState.OK, DeviceState2.getFiscalInfo().getState());
        last[0] = new PrinterStatus(true, false, true, true);
        reporter.run();
        assertEquals(FiscalState.ERROR, DeviceState2.getFiscalInfo().getState());
    }
}
