/*
 * Drives a networked present dispenser from a worker thread. dispense only queues request counts,
 * while run, on its own thread, polls the device state through LeaderClient, translates it into a
 * PresentStatus for the listener, then waits up to ten seconds for a queued count to hand out one
 * present at a time. The queue is the only hand-off between caller threads and the worker, and the
 * latest raw state is kept for getStatus. A static instance slot lets other code share one
 * dispenser.
 */
package ru.torteza.hardware.device.present;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.leader.LeaderClient;
import ru.torteza.hardware.device.present.leader.LeaderStateMessages;

public class PresentDispenser implements Runnable {
    private PresentDispenserOptions options;
    private NetworkOptions networkOptions;
    private PresentStatusListener statusListener;
    private DeviceInfoConsumer infoListener;
    /**
     * Unbounded, so dispense never blocks; each element is one request's count of presents.
     */
    private BlockingQueue<Integer> queue;
    private LeaderClient client;
    private Logger logger;
    /**
     * Written only by the run thread.
     */
    private int status;
    /**
     * Null until setInstance is called; setInstance replaces it without any check.
     */
    private static PresentDispenser instance;

    public PresentDispenser() {
    }

    public static PresentDispenser getInstance() {
        return instance;
    }

    public static void setInstance(PresentDispenser instance) {
        PresentDispenser.instance = instance;
    }

    /**
     * Accepts 1 to 100, so 0 or 101 throws. The count is only queued and handed out later by run,
     * and this needs the queue created by the four-argument constructor.
     */
    public void dispense(int count){
        if (count > 0 && count <= 100) {
            queue.add(count);
        } else {
            throw new IllegalArgumentException("Count must be in range 1..100");
        }
    }

    /**
     * The state the dispenser answered last (207 normal), 0 before the first answer.
     */
    public int getStatus() {
        return status;
    }

    public int getCost(){
        return options.getCost();
    }

    public PresentDispenser(PresentDispenserOptions options, NetworkOptions networkOptions, PresentStatusListener statusListener, DeviceInfoConsumer infoListener) {
        this();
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
        queue = new LinkedBlockingQueue<>();
        logger = Logger.getLogger("present");
    }

    @Override
    public void run() {
        logger.info("Start thread");
        // Device info is reported once per run call, before the first poll.
        DeviceInfo di = new DeviceInfo(DeviceType.LeaderCandy);
        di.setModel("Конфетница лидер");
        di.setVendor("Лидер");
        infoListener.accept(di);
        try {
            // Loops until the thread is interrupted; an interrupt during sleep or poll arrives as
            // InterruptedException and ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    status = client.getStatus();
                    logger.info("Status=" + LeaderStateMessages.getStateMessage(status));
                    // Raw states map to PresentStatus codes: 207 to 0, 174 to 2, 223 to 4, 191 to
                    // 3, 255 to 1, and anything else to 10.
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
                    // Also serves as the polling delay: with nothing queued, the state is read
                    // about every ten seconds, and a waiting request is taken at once.
                    Integer cnt = queue.poll(10, TimeUnit.SECONDS);
                    if (cnt != null) {
                        logger.info("Needs to give " + cnt + " presents");
                        // Each present is a separate extradite request followed by a one-second
                        // pause. A false result, meaning any answer other than 207, is only
                        // logged, and the loop still moves on.
                        for (int i = 0; i < cnt; i++) {
                            boolean res;
                            try {
                                res = client.extradite();
                            } catch (IOException ex) {
                                // Put the presents not yet given back so they are handed out later.
                                queue.add(cnt - i);
                                // Example: a batch of 5 failing at i = 2 requeues 3 at the tail,
                                // behind any other pending requests; rethrowing hands control to
                                // the outer handler.
                                throw ex;
                            }
                            logger.info("Give present " + i + ", result: " + res);
                            Thread.sleep(1000);
                        }
                        logger.info("Done");
                    }
                } catch (IOException ex) {
                    // A communication failure is reported as status 1, the same as raw state 255,
                    // and the loop then pauses a second before retrying.
                    statusListener.update(new PresentStatus(1));
                    logger.error(ex);
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so the owner of the thread
            // can still see it.
            Thread.currentThread().interrupt();
        }
        logger.info("Stop thread");
    }
}
