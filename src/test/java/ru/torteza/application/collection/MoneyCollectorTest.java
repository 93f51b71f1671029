/*
 * Checks MoneyCollector.collectFromHardware on a CashBox stored in a file. The box's counts go
 * into a MoneyCollection that is printed and queued for the server, and the box then starts from
 * zero. The collector finds the server connector and the print queue through the AppContext given
 * to setContext. Here that is a dynamic proxy that answers those two getters and returns null for
 * every other call. Both tests run two collections in a row to show that one collection, whether
 * it finished or failed, does not stop the next.
 */
package ru.torteza.application.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/** J31: taking the bill box out empties the box counters, prints the collection and queues it for the server. */
class MoneyCollectorTest {

    @Test
    void hardwareCollectionEmptiesTheBoxAndRecordsIt(@TempDir Path dir) {
        CashBox box = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashUnit r100 = new CashUnit(1, new Sum(10000), CashUnit.NOTE);
        CashUnit r500 = new CashUnit(2, new Sum(50000), CashUnit.NOTE);
        // 3 × 10000 + 50000 = 80000, the sum the first collection must carry.
        box.addCash(r100, 3);
        box.addCash(r500);
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        QueuedServerConnector server = new QueuedServerConnector(new StubConnector(), queue, false);
        List<MoneyCollection> printed = new ArrayList<>();
        // A print queue that only records each collection passed to enqueueMoneyCollection.
        PrintQueue printer = (PrintQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintQueue.class}, (p, m, a) -> {
                    if (m.getName().equals("enqueueMoneyCollection")) {
                        printed.add((MoneyCollection) a[0]);
                    }
                    return null;
                });
        AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> switch (m.getName()) {
                    case "getClientInterface" -> server;
                    case "getPrinterQueue" -> printer;
                    default -> null;
                });
        MoneyCollector collector = new MoneyCollector(box);
        collector.setContext(context);
        String terminalDir = System.getProperty("terminal.dir");
        // The restore in the finally block keeps the temp path from leaking into later tests.
        System.setProperty("terminal.dir", dir.toString()); // where the Z-report sums are kept
        try {
            collector.collectFromHardware();
            // The second run finds the box already empty.
            collector.collectFromHardware();
        } finally {
            HeadlessSkin.restore("terminal.dir", terminalDir);
        }

        assertTrue(box.getKeeper().getSum().isEmpty(), "the box counters start again from zero");
        assertEquals(2, printed.size(), "the second collection is not blocked by the first");
        // An empty box still yields a printed collection, with an empty sum.
        assertTrue(printed.get(1).getKeeper().getSum().isEmpty());
        MoneyCollection mc = printed.get(0);
        assertEquals(new Sum(80000), mc.getKeeper().getSum());
        assertEquals(DeviceClass.CashAcceptor, mc.getDeviceClass());
        // The queued collection is the very object handed to the printer.
        assertSame(mc, queue.getMoneyCollections()[0]);
        // A MoneyCollection event is queued alongside the collection itself.
        assertEquals(EventType.MoneyCollection, queue.getEvents()[0].getType());
        box.close();
    }

    @Test
    void aCollectionThatFailsDoesNotBlockTheNextOne(@TempDir Path dir) {
        CashBox box = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        box.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 2);
        QueuedServerConnector server = new QueuedServerConnector(new StubConnector(),
                new QueueStore(dir.resolve("queue.obj").toString(), null), false);
        List<MoneyCollection> printed = new ArrayList<>();
        PrintQueue printer = (PrintQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintQueue.class}, (p, m, a) -> {
                    // printed.add always returns true, so only the size decides: the first
                    // collection throws and the second passes.
                    if (m.getName().equals("enqueueMoneyCollection") && printed.add((MoneyCollection) a[0])
                            && printed.size() == 1) {
                        throw new IllegalStateException("printer queue stopped");
                    }
                    return null;
                });
        MoneyCollector collector = new MoneyCollector(box);
        collector.setContext((AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> switch (m.getName()) {
                    case "getClientInterface" -> server;
                    case "getPrinterQueue" -> printer;
                    default -> null;
                }));
        String terminalDir = System.getProperty("terminal.dir");
        System.setProperty("terminal.dir", dir.toString());
        try {
            // The printer's exception reaches the caller of collectFromHardware.
            assertThrows(IllegalStateException.class, collector::collectFromHardware);
            collector.collectFromHardware();
        } finally {
            HeadlessSkin.restore("terminal.dir", terminalDir);
        }

        // Both calls reached the printer, so the failed collection left nothing that blocks the
        // next one.
        assertEquals(2, printed.size(), "the collection after the failed one is not rejected");
        box.close();
    }
}
