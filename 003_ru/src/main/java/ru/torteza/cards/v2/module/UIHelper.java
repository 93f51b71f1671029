/*
 * Base for the blocking UI helpers. runAndWait puts a task on the NotificationsQueue thread and
 * waits on lockObject until a notifier from getNotifier clears needWait and wakes it.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

public class UIHelper {
    protected final UserInterfaceEventListener uiListener;
    protected final Logger log;

    public enum ActionType {
        NEXT, EXIT, BACK
    }

    protected final Object lockObject = new Object();
    private volatile boolean needWait;

    public UIHelper(final UserInterfaceEventListener uiListener, final Logger log) {
        this.uiListener = uiListener;
        this.log = log;
    }

    protected Runnable getNotifier() {
        final Runnable notifier;

        notifier = new Runnable() {
            @Override
            public void run() {
                synchronized (lockObject) {
                    needWait = false;
                    lockObject.notifyAll();
                }
            }
        };
        return notifier;
    }

    protected void runAndWait(final String threadName, final String processName, final Runnable task) {
        // Set before enqueueing, so a notifier that runs before the wait starts clears it, and the
        // wait is then skipped instead of blocking for good.
        needWait = true;
        NotificationsQueue.addTask(task, threadName);
        log.debug("Wait for '" + processName + "'");
        try {
            synchronized (lockObject) {
                if (needWait) lockObject.wait();
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the wait early, so the caller returns whatever result it holds.
            log.warn("Interrupted exception:" + ex.getMessage(), ex);
            Thread.currentThread().interrupt();
        }
        log.debug("Wait for '" + processName + "' finished");
    }
}
