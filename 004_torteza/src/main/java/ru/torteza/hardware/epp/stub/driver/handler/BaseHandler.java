/*
 * Runs a polled countdown that a handler's run() blocks on until another thread calls finish(),
 * the countdown expires or the thread is interrupted. Key events call reset() to restart it, and
 * done and counter are shared across threads under one lock.
 */
package ru.torteza.hardware.epp.stub.driver.handler;

public abstract class BaseHandler implements Handler {

    private final int timeout;
    private boolean done;
    private int counter;
    private final Object lock = new Object();

    public BaseHandler(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isComplete() {
        return isDone();
    }

    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    public void finish() {
        synchronized (lock) {
            done = true;
        }
    }

    public void reset() {
        synchronized (lock) {
            // The loop ticks every 100 ms, so timeout is in seconds: 30 gives 300 ticks, about 30
            // s without a reset.
            counter = timeout * 10;
        }
    }

    public void wait(Runnable onTimeout) {
        reset();
        synchronized (lock) {
            done = false;
        }
        while (true) {
            if (Thread.currentThread().isInterrupted() || isDone()) {
                break;
            }
            if (timeout > 0) {
                synchronized (lock) {
                    counter--;
                    if (counter == 0) {
                        onTimeout.run();
                        break;
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

}
