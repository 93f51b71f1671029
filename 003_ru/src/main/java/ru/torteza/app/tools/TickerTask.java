/*
 * Calls SecondTicker.tick about once a second until its thread is interrupted; an interrupt during
 * sleep sets the flag again so the owner can still see it.
 */
package ru.torteza.app.tools;

public final class TickerTask implements Runnable {

    /*(non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                SecondTicker.tick();
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException consumed) {
            Thread.currentThread().interrupt();
        }
    }

}
