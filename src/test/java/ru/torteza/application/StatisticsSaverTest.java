/*
 * Checks StatisticsSaver, which adds each server exchange to the day's NetworkStatistics stored in
 * app.home/data/network/stat.obj. Once the stored day is past, it queues those counts and starts a
 * new day. The test writes a stored day by hand and records one exchange with one saver. A second
 * saver on the same home then acts as a restart, and its thread sends the day.
 */
package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * J37: every server exchange counts in the day's network statistics (kept on disk across
 * restarts); once the day is over the counts go to the server queue and a new day starts from zero.
 */
class StatisticsSaverTest {

    @Test
    void dayOfNetworkCountsIsKeptThenQueued(@TempDir Path home) throws Exception {
        // Saved so the finally block can restore or clear it. The saver reads app.home to find its
        // file.
        String appHome = System.getProperty("app.home");
        System.setProperty("app.home", home.toString());
        try {
            NetworkStatistics yesterday = new NetworkStatistics();
            // Starts two days back, so the stored day is surely over when the saver thread checks
            // it.
            yesterday.setFrom(new Date(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
            yesterday.setNetworkTotal(5);
            yesterday.setNetworkError(2);
            // The path the saver reads, so the object written here is the state it loads.
            Path stat = Files.createDirectories(home.resolve("data/network")).resolve("stat.obj");
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(stat))) {
                out.writeObject(yesterday);
            }
            QueueStore queue = new QueueStore(home.resolve("queue.obj").toString(), null);
            QueuedServerConnector server = new QueuedServerConnector(new StubConnector(), queue, false);

            // One exchange, counted into both totals as the asserts show: 5 becomes 6 and 2
            // becomes 3.
            new StatisticsSaver(server).update(true);
            // A fresh saver has only the disk to learn the counts from, so the sent numbers prove
            // they outlive a restart.
            StatisticsSaver restarted = new StatisticsSaver(server);
            Thread thread = new Thread(restarted);
            thread.start();
            long end = System.currentTimeMillis() + 5000;
            // Polls every 20 ms, for 5 s at most, until the thread has queued the statistics. The
            // thread is then interrupted and joined.
            while (queue.getNetworkStatistics() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            thread.interrupt();
            thread.join(2000);

            NetworkStatistics sent = queue.getNetworkStatistics()[0];
            assertEquals(6, sent.getNetworkTotal());
            assertEquals(3, sent.getNetworkError());
            // The end time is set when the day is closed.
            assertNotNull(sent.getTo());
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(stat))) {
                // After queuing, the file holds the new day, whose total starts from zero.
                assertEquals(0, ((NetworkStatistics) in.readObject()).getNetworkTotal(), "the new day");
            }
        } finally {
            if (appHome == null) {
                System.clearProperty("app.home");
            } else {
                System.setProperty("app.home", appHome);
            }
        }
    }
}
