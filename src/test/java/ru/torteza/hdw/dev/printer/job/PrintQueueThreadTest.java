package ru.torteza.hdw.dev.printer.job;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.ManagedPrinter;
import ru.torteza.hdw.dev.printer.PrinterChannel;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;

class PrintQueueThreadTest {

    @Test
    void queuedJobIsPrintedOnThePrinter() throws Exception {
        ManagedPrinter printer = (ManagedPrinter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ManagedPrinter.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDeviceInfo": return new DeviceInfo("vendor", "model", "driver");
                        case "getState": return new DeviceState((short) 0, 0);
                        case "getDeviceType": return (short) 0;
                        default: return null;
                    }
                });
        PrintQueueThread queue = new PrintQueueThread(printer, new DeviceId((short) 0, "pos"),
                LoggerFactory.getLogger("print"));
        BlockingQueue<PrinterChannel> printedOn = new ArrayBlockingQueue<>(1);
        queue.setStatusListener(printedOn::add);
        Thread thread = queue.getThreads().get(0);
        thread.start();
        try {
            assertSame(printer, printedOn.poll(10, TimeUnit.SECONDS));
        } finally {
            thread.interrupt();
        }
    }
}
