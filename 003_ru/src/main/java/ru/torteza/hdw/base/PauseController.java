/*
 * Standalone pause helper with the same lock-and-flag wake-up logic as the one in BaseDevice. A
 * wakeUp that comes before a pause makes that pause return at once instead of being lost.
 */
package ru.torteza.hdw.base;

import java.util.Random;

final class PauseController {
    private final Object lock = new Object();
    private final Random random = new Random();

    private boolean wakeupFlag;
	
    /** Стандартная пауза */
    private void pause(int timeout) throws InterruptedException {
        checkPositive(timeout, "Timeout");
        awaitWakeup(timeout);
    }

    /** Случайная пауза */
    private void pauseRandom(int maxTimeout) throws InterruptedException {
        checkPositive(maxTimeout, "MaxTimeout");
        // Adding 1 keeps the wait between 1 and maxTimeout ms, because wait(0) would block until
        // notified.
        awaitWakeup(1 + random.nextInt(maxTimeout));
    }

    /** Пауза с отклонением */
    private void pauseWithJitter(int constTimeout, int randomTimeout) throws InterruptedException {
        checkPositive(constTimeout, "ConstTimeout");
        checkPositive(randomTimeout, "RandomTimeout");
        // For example, (500, 500) waits 500 to 999 ms.
        awaitWakeup(constTimeout + random.nextInt(randomTimeout));
    }

    /** Ожидание с возможностью досрочного пробуждения */
    private void awaitWakeup(int timeout) throws InterruptedException {
        synchronized (lock) {
            // The flag is consumed only when set before waiting; wait releases the lock so wakeUp
            // can run during the pause.
            if (!wakeupFlag) {
                lock.wait(timeout);
            } else {
                wakeupFlag = false;
            }
        }
    }

    /** Разбудить */
    private void wakeUp() {
        synchronized (lock) {
            wakeupFlag = true;
            lock.notifyAll();
        }
    }

    private static void checkPositive(int timeout, String name){
        if (timeout <= 0){
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

}
