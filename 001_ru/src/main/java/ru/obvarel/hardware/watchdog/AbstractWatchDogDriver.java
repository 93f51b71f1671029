/*
 * Base for watchdog drivers that run on their own thread and execute queued operations one at a
 * time. The constructor registers one thread that runs this object; run enters runLoop, which
 * connects on the first pass or after a failure, waits up to five seconds for an operation from
 * commands, and calls onIdle when none arrives. Subclasses supply connect, reset and onIdle, and
 * queued operations are executed by whichever thread runs run.
 */
package ru.obvarel.hardware.watchdog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;

public abstract class AbstractWatchDogDriver extends BaseDevice implements Runnable, WatchDogDevice, ThreadedDevice {

    protected static final Logger log = LoggerFactory.getLogger("ru.obvarel.hardware.watchdog.AbstractWatchDogDriver");

    /**
     * threads() returns this list itself, so callers see and can change the same list.
     */
    private final List<Thread> threadList = new LinkedList<>();

    /**
     * Operations are taken from here one at a time; the queue is cleared on an I/O failure, so
     * anything queued before a reconnect is dropped.
     */
    protected final BlockingQueue<WatchDogOperation> commands =
            new LinkedBlockingQueue<>();

    public AbstractWatchDogDriver(String name, String version) {
        super(new DeviceId((short) 5, name), version, log);
        threadList.add(new Thread(this, "drv(watchdog)"));
    }

    @Override
    public WatchDogDevice device() {
        return this;
    }

    @Override
    public List<Thread> threads() {
        return threadList;
    }

    @Override
    public void run() {
        log.info("Start driver");
        // при ошибке ввода-вывода цикл сбрасывает состояние и заново устанавливает связь с устройством,
        // любая другая ошибка останавливает драйвер
        try {
            runLoop();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            log.info("Interrupted");
        }
        catch (Throwable ex) {
            log.error("Unknown error", ex);
            notifyProblem("Unexpected driver stop: " + ex.getMessage());
            setStateCode(-7);
        }
        finally {
            log.info("Done");
        }
        log.info("Stop driver");
    }

    private void runLoop() throws InterruptedException {
        boolean init = false;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!init) {
                    connect();
                    init = true;
                }
                log.debug("Wait for operation");
                // The timeout bounds the wait, so onIdle runs about every five seconds while the
                // queue stays empty.
                WatchDogOperation cmd = commands.poll(5, TimeUnit.SECONDS);
                if (cmd != null) {
                    log.info("------------------------------------------------------------------------------------");
                    cmd.execute();
                    log.info("\n\n");
                }
                else {
                    // обрабатываем простой
                    onIdle();
                }
                onSuccess();
            }
            catch (IOException ex) {
                log.error("Error on i/o", ex);
                onError(ex);
                commands.clear();
                init = false;
                reset();
                // The five-second pause spaces out reconnect attempts; an interrupt during it
                // leaves runLoop and is handled in run.
                Thread.sleep(5000);
            }
        }
    }

    protected abstract void connect() throws IOException;

    protected abstract void reset();

    protected abstract void onIdle() throws IOException;

}
