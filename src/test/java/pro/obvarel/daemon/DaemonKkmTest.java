package pro.obvarel.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayKkmDevice;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.status.PrinterStatus;

class DaemonKkmTest {

    @TempDir
    Path data;

    @Test
    void businessDayRoutesPrintTheZAndXReportsOnTheKkm() throws Exception {
        BlockingQueue<String> commands = new ArrayBlockingQueue<>(10);
        KkmDriver kkm = (KkmDriver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {KkmDriver.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDeviceInfo": return new DeviceInfo((short) 2, "AtolKkm");
                        case "isOnline": return true;
                        case "getRenderer": return new PrinterStatus(true, false, false, false);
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
        Daemon daemon = Daemon.start(config, kkm);
        try {
            HttpClient client = HttpClient.newHttpClient();
            for (String route : new String[] {"close", "totals"}) {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                        + daemon.getPort() + "/obvarel/local/system/device/kkm/businessday/" + route))
                        .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode(), response.body());
            }
            assertEquals("closeShift", commands.poll(15, TimeUnit.SECONDS));
            assertEquals("openShift", commands.poll(15, TimeUnit.SECONDS));
        } finally {
            daemon.stop();
        }
    }

    @Test
    void kkmSettingsChooseTheRegisterDriver() throws Exception {
        Properties config = new Properties();
        config.setProperty("kkm.type", "ComepayKkm");
        config.setProperty("kkm.port", "/dev/ttyS7");
        assertTrue(Daemon.createKkm(config) instanceof ComepayKkmDevice);
        config.setProperty("kkm.type", "NoSuchKkm");
        assertTrue(assertThrows(CreatingException.class, () -> Daemon.createKkm(config)).getMessage().contains("NoSuchKkm"));
    }
}
