/*
 * Tests how the daemon drives a fiscal register. The business-day HTTP routes and the scheduled
 * day close must reach the register's shift commands, and the kkm settings must pick the driver
 * class. The first test gives the daemon a dynamic proxy driver that records shift calls in a
 * queue. The second runs a register emulation over a pseudo-terminal and scans the frames it
 * receives. The third only builds drivers from properties.
 */
package pro.obvarel.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.app.hardware.kkm.DayCloseAction;
import pro.obvarel.daemon.app.hardware.kkm.KkmShiftPolicy;
import pro.obvarel.daemon.references.ReferenceStore;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayKkmDevice;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihPtyTest;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.job.PrintQueueThread;
import ru.torteza.hdw.dev.printer.kkm.KkmPrinterChannel;
import ru.torteza.io.Pty;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.status.PrinterStatus;

class DaemonKkmTest {

    @TempDir
    Path data;

    @Test
    void businessDayRoutesPrintTheZAndXReportsOnTheKkm() throws Exception {
        BlockingQueue<String> commands = new ArrayBlockingQueue<>(10);
        // The proxy answers the info, online and status calls with fixed values and records the
        // two shift commands; any other method returns null.
        KkmDriver kkm = (KkmDriver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {KkmDriver.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDeviceInfo": return new DeviceInfo((short) 2, "AtolKkm");
                        case "isOnline": return true;
                        case "getRenderer": return new PrinterStatus(true, false, false, false);
                        // Both shift commands fall into one branch, which records the method name
                        // and returns an OK ReportResult.
                        case "closeShift":
                        case "openShift":
                            commands.add(method.getName());
                            return new ReportResult(0, false, "OK");
                        default: return null;
                    }
                });
        Properties config = new Properties();
        config.setProperty("http.port", "0");
        config.setProperty("data.dir", data.toString());
        // The proxy is handed to the daemon directly, and the config carries no kkm settings.
        Daemon daemon = Daemon.start(config, kkm);
        try {
            HttpClient client = HttpClient.newHttpClient();
            // close is posted before totals, and each must answer 200 before the next is sent.
            for (String route : new String[] {"close", "totals"}) {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                        + daemon.getPort() + "/obvarel/local/system/device/kkm/businessday/" + route))
                        .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode(), response.body());
            }
            // The calls may arrive after the responses, so each poll waits up to 15 seconds; the
            // first recorded call must be closeShift and the second openShift.
            assertEquals("closeShift", commands.poll(15, TimeUnit.SECONDS));
            assertEquals("openShift", commands.poll(15, TimeUnit.SECONDS));
        } finally {
            daemon.stop();
        }
    }

    /**
     * The point's day close at its fiscalAutoCloseShift, on a Shtrih register played on a pty: the Z
     * report (0x41), then the next shift opened (0xE0) as the point's rule says.
     */
    @Test
    @Timeout(30)
    void scheduledDayCloseSendsTheZReportToTheRegister() throws Exception {
        // Skipped when native pty support is not built on this machine.
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        // fiscalAutoCloseShift becomes the start time DayCloseAction reports, checked against
        // 23:55 below.
        Files.writeString(data.resolve("references.json"), "{\"point\":{\"businessDayProfile\":"
                + "{\"fiscalAutoCloseShift\":\"23:55\",\"fiscalOpenShiftAfterClose\":true}}}");
        ReferenceStore references = new ReferenceStore(data.resolve("references.json").toFile());
        try (Pty pty = new Pty()) {
            // The register thread answers on the pty and collects each frame it receives in
            // frames, which the loop below reads while it runs.
            ShtrihPtyTest.Register register = new ShtrihPtyTest.Register(pty);
            register.start();
            Properties config = new Properties();
            config.setProperty("kkm.type", "ShtrihKkm");
            config.setProperty("kkm.port", pty.name());
            // createKkm builds the driver named by kkm.type on the pty's device name.
            KkmDriver kkm = Daemon.createKkm(config);
            // The queue prints through a channel that applies the point's shift rules from the
            // same ReferenceStore; its threads are started here and interrupted in finally.
            PrintQueueThread queue = new PrintQueueThread(new KkmPrinterChannel(kkm, new KkmShiftPolicy(references)),
                    new DeviceId((short) 2, "ShtrihKkm"), LoggerFactory.getLogger("kkm"));
            queue.getThreads().forEach(Thread::start);
            try {
                DayCloseAction close = new DayCloseAction(queue, references);
                assertEquals(LocalTime.of(23, 55), close.getStartTime());
                close.execute();
                // Every 100 ms this rescans for a frame whose byte at index 2 is the Z report
                // command and waits until at least one frame follows it; the Timeout ends the test
                // if that never happens.
                int z = -1;
                while (z < 0 || register.frames.size() <= z + 1) {
                    Thread.sleep(100);
                    // Once z is set the scan stops, so z marks the first such frame, not a later
                    // one.
                    for (int i = 0; z < 0 && i < register.frames.size(); i++) if (register.frames.get(i)[2] == 0x41) z = i;
                }
                assertEquals((byte) 0xE0, register.frames.get(z + 1)[2], "the next shift opened");
            } finally {
                // The queue and register threads are interrupted and the register is given up to
                // two seconds to end, before try-with-resources closes the pty.
                queue.getThreads().forEach(Thread::interrupt);
                register.interrupt();
                register.join(2000);
            }
        }
    }

    @Test
    void kkmSettingsChooseTheRegisterDriver() throws Exception {
        Properties config = new Properties();
        config.setProperty("kkm.type", "ComepayKkm");
        config.setProperty("kkm.port", "/dev/ttyS7");
        // A known kkm.type gives its device class, and building succeeds for a port name with no
        // device behind it in the test.
        assertTrue(Daemon.createKkm(config) instanceof ComepayKkmDevice);
        config.setProperty("kkm.type", "NoSuchKkm");
        // An unknown type raises CreatingException, and its message names the type.
        assertTrue(assertThrows(CreatingException.class, () -> Daemon.createKkm(config)).getMessage().contains("NoSuchKkm"));
    }
}
