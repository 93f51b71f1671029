package ru.torteza.hardware.device.present;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * J18: the gift dispenser on the network reports ready, and a gift won at the end of a session is
 * handed out one present per request.
 */
class PresentDispenserTest {

    @Test
    void readyDispenserHandsOutTheGifts() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket standIn = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // stand-in dispenser: one line per connection, answered "207" (ready / done)
            Thread server = new Thread(() -> {
                while (!standIn.isClosed()) {
                    try (Socket s = standIn.accept()) {
                        requests.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                        s.getOutputStream().write("207\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();
            NetworkOptions network = new NetworkOptions();
            network.setHost(InetAddress.getLoopbackAddress().getHostAddress());
            network.setPort(standIn.getLocalPort());
            List<PresentStatus> statuses = new CopyOnWriteArrayList<>();
            PresentDispenser dispenser = PresentDispenserFactory.create("leader", new PresentDispenserOptions(500), network,
                    statuses::add, info -> { });
            Thread worker = new Thread(dispenser);
            worker.start();
            dispenser.dispense(2);
            long end = System.currentTimeMillis() + 10000;
            while (requests.stream().filter(r -> r.startsWith("type=extradition")).count() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            worker.interrupt();
            worker.join(3000);

            assertEquals(new PresentStatus(0), statuses.get(0), "207 is ready");
            assertEquals("type=status", requests.get(0));
            assertEquals(List.of("type=extradition number=1", "type=extradition number=1"),
                    requests.stream().filter(r -> r.startsWith("type=extradition")).toList());
        }
    }

    @Test
    void presentsLeftWhenTheLineDropsAreHandedOutLater() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket standIn = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // stand-in dispenser: the first extradition gets no answer (the line drops), the rest "207"
            Thread server = new Thread(() -> {
                while (!standIn.isClosed()) {
                    try (Socket s = standIn.accept()) {
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                        requests.add(line);
                        if (!line.equals("type=extradition number=1") || requests.stream().filter(r -> r.startsWith("type=extradition")).count() > 1) {
                            s.getOutputStream().write("207\n".getBytes(StandardCharsets.US_ASCII));
                        }
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();
            NetworkOptions network = new NetworkOptions();
            network.setHost(InetAddress.getLoopbackAddress().getHostAddress());
            network.setPort(standIn.getLocalPort());
            PresentDispenser dispenser = PresentDispenserFactory.create("leader", new PresentDispenserOptions(500), network,
                    status -> { }, info -> { });
            Thread worker = new Thread(dispenser);
            worker.start();
            dispenser.dispense(2);
            long end = System.currentTimeMillis() + 15000;
            while (requests.stream().filter(r -> r.startsWith("type=extradition")).count() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            worker.interrupt();
            worker.join(3000);

            // the dropped one and both presents asked for again
            assertEquals(3, requests.stream().filter(r -> r.startsWith("type=extradition")).count());
        }
    }
}
