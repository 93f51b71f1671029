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
        List<PresentStatus> statuses = new CopyOnWriteArrayList<>();
        List<String> requests = dispenseTwo(false, 2, statuses);

        assertEquals(new PresentStatus(0), statuses.get(0), "207 is ready");
        assertEquals("type=status", requests.get(0));
        assertEquals(List.of("type=extradition number=1", "type=extradition number=1"),
                requests.stream().filter(r -> r.startsWith("type=extradition")).toList());
    }

    @Test
    void presentsLeftWhenTheLineDropsAreHandedOutLater() throws Exception {
        List<String> requests = dispenseTwo(true, 3, new CopyOnWriteArrayList<>());

        // the dropped one and both presents asked for again
        assertEquals(3, requests.stream().filter(r -> r.startsWith("type=extradition")).count());
    }

    /**
     * Asks a leader dispenser for two presents against a stand-in dispenser that answers each line
     * "207" (ready / done); with dropFirst the first extradition gets no answer (the line drops).
     * Waits until the stand-in has seen the given number of extraditions.
     */
    private static List<String> dispenseTwo(boolean dropFirst, int extraditions, List<PresentStatus> statuses) throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket standIn = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                while (!standIn.isClosed()) {
                    try (Socket s = standIn.accept()) {
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                        requests.add(line);
                        if (!dropFirst || !line.equals("type=extradition number=1") || requests.stream().filter(r -> r.startsWith("type=extradition")).count() > 1) {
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
                    statuses::add, info -> { });
            Thread worker = new Thread(dispenser);
            worker.start();
            dispenser.dispense(2);
            long end = System.currentTimeMillis() + 15000;
            while (requests.stream().filter(r -> r.startsWith("type=extradition")).count() < extraditions && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            worker.interrupt();
            worker.join(3000);
        }
        return requests;
    }
}
