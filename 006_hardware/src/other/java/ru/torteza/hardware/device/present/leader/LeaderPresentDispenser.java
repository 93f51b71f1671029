/*
 * Drives a Leader present dispenser over the network through LeaderApi, separating requests from
 * the slow device work. Callers of givePresent only put a count on a queue, and the run loop,
 * meant for its own thread, is what takes counts from it. Each pass of that loop polls the device
 * status, reports it to the status listener as a Status code, then waits up to 10 seconds for a
 * queued count and hands out that many items. The queue is the state shared between calling
 * threads and the run thread, and interrupting that thread ends the loop.
 */
package ru.torteza.hardware.device.present.leader;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;
import ru.torteza.hardware.device.present.Status;
import ru.torteza.hardware.device.present.StatusListener;

public class LeaderPresentDispenser extends Dispenser {

    private DispenserOptions pdo;
    private DispenserNetworkOptions pnc;
    private StatusListener statusListener;
    private DeviceInfoListener infoListener;
    /**
     * Carries pending counts from givePresent callers to the run thread; LinkedBlockingQueue is
     * thread-safe, so no other locking is used around it.
     */
    private BlockingQueue<Integer> queue;
    private LeaderApi api;
    private Logger log;
    /**
     * Last raw reply from api.getStatus(), written only inside run.
     */
    private int status;

    public LeaderPresentDispenser(DispenserOptions pdo, DispenserNetworkOptions pnc, StatusListener statusListener, DeviceInfoListener infoListener) {
        if (pdo == null) throw new NullPointerException("PresentDispenserOptions");
        if (statusListener == null) throw new NullPointerException("StatusListener");
        if (infoListener == null) throw new NullPointerException("DeviceInfoListener");
        this.pdo = pdo;
        this.pnc = pnc;
        this.statusListener = statusListener;
        this.infoListener = infoListener;
        api = new LeaderApi(
                pnc != null && pnc.getHost() != null && !pnc.getHost().isEmpty() ? pnc.getHost() : "127.0.0.1",
                pnc != null && pnc.getPort() != null && pnc.getPort() > 0 ? pnc.getPort() : 20000);
        queue = new LinkedBlockingQueue<Integer>();
        log = Logger.getLogger("present");
    }

    @Override
    public void givePresent(int count) {
        // This only queues the request. Items are actually dispensed on the run() thread.
        if (count <= 0 || count > 100) throw new IllegalArgumentException("Count must be in range 1..100");
        queue.add(count);
    }

    @Override
    public int getPresentCost(int count) {
        // The count is ignored, so the cost is the configured value whatever the count.
        return pdo.getCost();
    }

    @Override
    public void run() {
        log.info("Start thread");
        // Device info is published once per run call, before the first status poll.
        DeviceInfo di = new DeviceInfo(DeviceType.LeaderCandy);
        di.setModel("Конфетница лидер");
        di.setVendor("Лидер");
        infoListener.onDeviceInfo(di);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    status = api.getStatus();
                    log.info("Status=" + status);
                    // Any reply not matched below is reported as Status(10).
                    if (status == LeaderApi.STATUS_OK) {
                        statusListener.onStatus(new Status(0));
                    }
                    else if (status == LeaderApi.STATUS_JAMM) {
                        statusListener.onStatus(new Status(2));
                    }
                    else if (status == LeaderApi.STATUS_EMPTY) {
                        // The empty codes are crossed over: STATUS_EMPTY reports 4 while
                        // STATUS_EMPTY2 reports 3.
                        statusListener.onStatus(new Status(4));
                    }
                    else if (status == LeaderApi.STATUS_EMPTY2) {
                        statusListener.onStatus(new Status(3));
                    }
                    else if (status == LeaderApi.STATUS_CONN) {
                        // Code 1 is also what an IOException reports below, so listeners cannot
                        // tell a connection status reply from a failed request.
                        statusListener.onStatus(new Status(1));
                    }
                    else {
                        statusListener.onStatus(new Status(10));
                    }
                    // Waiting at most 10 seconds means the status is polled again at least that
                    // often while idle.
                    Integer cnt = queue.poll(10, TimeUnit.SECONDS);
                    if (cnt != null) {
                        log.info("Needs to give " + cnt + " presents");
                        // Items go out one per connection with a 1-second pause. Each result is
                        // only logged, so the loop carries on after a failed item.
                        for (int i = 0; i < cnt; i++) {
                            boolean res;
                            try {
                                res = api.givePresent();
                            } catch (IOException ex) {
                                // Put the presents not yet given back so they are handed out later.
                                queue.add(cnt - i);
                                // Rethrowing skips the "Done" log and lands in the outer handler.
                                throw ex;
                            }
                            log.info("Give present " + i + ", result: " + res);
                            Thread.sleep(1000);
                        }
                        log.info("Done");
                    }
                } catch (IOException ex) {
                    statusListener.onStatus(new Status(1));
                    log.error(ex);
                    // Pausing 1 second keeps a lost connection from being retried in a tight loop.
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt during the queue wait or either sleep ends the loop, and restoring the
            // flag lets the code that owns the thread see it.
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }
}
