package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Keeper;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * J33: a pass of the sync thread sends what waits in the upload queue and takes it out once the
 * server accepts it. The server is the program's own offline connector: the SOAP connector's package
 * header reads the hardware id through the native hwdlogic library, which is not here.
 */
class ServerSyncTaskTest {

    @Test
    void syncPassSendsTheQueueAndEmptiesIt(@TempDir Path dir) throws Exception {
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        queue.addEvent(new Event(EventType.MoneyCollection, "test"));
        queue.addMoneyCollection(new MoneyCollection(1, new Keeper(), DeviceClass.CashAcceptor, null, null));
        Thread sync = new Thread(new ServerSyncTask(queue,
                new CommandStore(dir.resolve("commands.obj").toString()), new StubConnector()));
        sync.start();
        try {
            // The thread waits 15 s after its start before the first pass.
            long end = System.currentTimeMillis() + 40000;
            while ((queue.getEvents() != null || queue.getMoneyCollections() != null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } finally {
            sync.interrupt();
            sync.join(5000);
        }
        assertNull(queue.getEvents());
        assertNull(queue.getMoneyCollections());
    }
}
