package ru.torteza.srv.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * J15: a finished payment of an offline service is answered Ok at once and waits in the upload
 * queue for the sync thread; a payment made with protected (test) money is answered Ok and never
 * queued.
 */
class QueuedProcessingTest {

    private static Operation payment(boolean protectedMoney) {
        Service service = new Service(7);
        service.setProcessingType(ProcessingType.Offline);
        Keeper keeper = new Keeper();
        keeper.addPayback(new Sum(10000), protectedMoney);
        Operation op = new Operation();
        op.setService(service);
        op.setKeeper(keeper);
        op.setChange(new Keeper());
        return op;
    }

    @Test
    void offlinePaymentIsQueuedAndProtectedOneIsNot(@TempDir Path dir) throws Exception {
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        QueuedServerConnector server = new QueuedServerConnector(new StubConnector(), queue, false);

        Operation paid = payment(false);
        assertEquals(ProcessingResultType.Ok, server.process(paid).getType());
        assertEquals(ProcessingResultType.Ok, server.process(payment(true)).getType());

        assertEquals(1, queue.getOperations().length);
        assertSame(paid, queue.getOperations()[0]);
    }
}
