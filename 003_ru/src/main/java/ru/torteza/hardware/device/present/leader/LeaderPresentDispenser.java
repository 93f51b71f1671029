/*
 * Leader-specific subclass of PresentDispenser that keeps its own options, queue, client and
 * status fields and overrides dispense, getCost and run, so queueing, state polling and handing
 * out presents all work on these private fields. Callers queue counts with dispense from any
 * thread. run, on its own thread, reads the state through LeaderClient, reports a PresentStatus
 * and waits up to ten seconds for the next request.
 */
package ru.torteza.hardware.device.present.leader;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.NetworkOptions;
import ru.torteza.hardware.device.present.PresentDispenser;
import ru.torteza.hardware.device.present.PresentDispenserOptions;
import ru.torteza.hardware.device.present.PresentStatus;
import ru.torteza.hardware.device.present.PresentStatusListener;

public final class LeaderPresentDispenser extends PresentDispenser {
    private PresentDispenserOptions options;
    private NetworkOptions networkOptions;
    private PresentStatusListener statusListener;
    private DeviceInfoConsumer infoListener;
    private BlockingQueue<Integer> queue;
    private LeaderClient client;
    private Logger logger;
    /**
     * Last raw state read by run; written only on the run thread.
     */
    private int status;

    public LeaderPresentDispenser(PresentDispenserOptions options, NetworkOptions networkOptions, PresentStatusListener statusListener, DeviceInfoConsumer infoListener) {
        if (options == null) {
            throw new NullPointerException("PresentDispenserOptions");
        }
        if (statusListener == null) {
            throw new NullPointerException("StatusListener");
        }
        if (infoListener == null) {
            throw new NullPointerException("DeviceInfoListener");
        }
        this.options = options;
        this.statusListener = statusListener;
        this.infoListener = infoListener;
        String host = networkOptions != null && networkOptions.getHost() != null && !networkOptions.getHost().isEmpty() ? networkOptions.getHost() : "127.0.0.1";
        int port = networkOptions != null && networkOptions.getPort() != null && networkOptions.getPort() > 0 ? networkOptions.getPort() : 20000;
        client = new LeaderClient(host, port);
        // Unbounded, so dispense never blocks the caller.
        this.queue = new LinkedBlockingQueue<Integer>();
        logger = Logger.getLogger("present");
    }

    @Override
    public final void dispense(int count){
        if (count > 0 && count <= 100) {
            queue.add(count);
        } else {
            throw new IllegalArgumentException("Count must be in range 1..100");
        }
    }

    @Override
    public final int getCost(){
        return options.getCost();
    }

    @Override
    public final void run() {
        logger.info("Start thread");
        DeviceInfo di = new DeviceInfo(DeviceType.LeaderCandy);
        di.setModel("Конфетница лидер");
        di.setVendor("Лидер");
        // Sent once each time run starts and before any network call, so device info arrives even
        // when the device is unreachable.
        infoListener.accept(di);
        try {
            // Exits when interrupted; poll and sleep throw InterruptedException, which leaves the
            // loop through the outer catch.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    status = client.getStatus();
                    logger.info("Status=" + LeaderStateMessages.getStateMessage(status));
                    // Translation of raw states: 207 gives 0, 174 gives 2, 223 gives 4, 191 gives
                    // 3, 255 gives 1, and any other value gives 10.
                    if (status == 207) {
                        statusListener.update(new PresentStatus(0));
                    } else if (status == 174) {
                        statusListener.update(new PresentStatus(2));
                    } else if (status == 223) {
                        statusListener.update(new PresentStatus(4));
                    } else if (status == 191) {
                        statusListener.update(new PresentStatus(3));
                    } else if (status == 255) {
                        statusListener.update(new PresentStatus(1));
                    } else {
                        statusListener.update(new PresentStatus(10));
                    }
                    // Waits at most ten seconds, so an idle loop rereads the state about that
                    // often, while a queued count is taken immediately.
                    Integer cnt = queue.poll(10, TimeUnit.SECONDS);
                    if (cnt != null) {
                        logger.info("Needs to give " + cnt + " presents");
                        // One extradite call per present, with a one-second pause after each; a
                        // false result is logged but still counted as handed out.
                        for (int i = 0; i < cnt; i++) {
                            boolean res;
                            try {
                                res = client.extradite();
                            } catch (IOException ex) {
                                // Put the presents not yet given back so they are handed out later.
                                queue.add(cnt - i);
                                // For example, cnt = 4 failing at i = 1 puts 3 back at the tail of
                                // the queue before the outer handler reports the failure.
                                throw ex;
                            }
                            logger.info("Give present " + i + ", result: " + res);
                            Thread.sleep(1000);
                        }
                        logger.info("Done");
                    }
                } catch (IOException ex) {
                    // Network or answer-format failures show as status 1, the same as raw state
                    // 255; the one-second pause limits the retry rate.
                    statusListener.update(new PresentStatus(1));
                    logger.error(ex);
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the thread's owner can observe the interrupt.
            Thread.currentThread().interrupt();
        }
        logger.info("Stop thread");
    }
}
