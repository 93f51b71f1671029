package ru.torteza.application;

import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.torteza.app.state.PowerListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.display.DisplayManager;
import ru.torteza.system.util.display.DisplayManagerProvider;

/**
 * The terminal's night mode (point option night-mode). From 22:00 to 07:59, the hours in which
 * PaymentTimeoutWatcher leaves the terminal alone, the display is switched off, and at 08:00 it is
 * switched on again; each switch that succeeds goes to the display listener (the state engine
 * reports it to the server). A terminal that has worked through the day restarts once when the
 * night begins, with the flag file "_flag_schedule", so that the next start is known as a
 * scheduled one.
 */
public final class Rebooter implements Runnable {

    /** Pause between two checks. */
    static final long PERIOD = 60 * 1000L;

    private final Logger log = Logger.getLogger("maintenance");
    private final PowerListener displayListener;
    private final DisplayManager display;
    /** The display state last asked for here; null before the first switch. */
    private Boolean displayOn;
    /** Whether this process has seen day hours: only then does the night's restart happen. */
    private boolean sawDay;

    public Rebooter(PowerListener displayListener) {
        this(displayListener, DisplayManagerProvider.getInstance());
    }

    Rebooter(PowerListener displayListener, DisplayManager display) {
        this.displayListener = displayListener;
        this.display = display;
    }

    @Override
    public final void run() {
        log.info("Thread Start");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                check(new GregorianCalendar().get(GregorianCalendar.HOUR_OF_DAY), po != null && po.isUseNightMode());
                Thread.sleep(PERIOD);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                log.error(ex, ex);
            }
        }
        log.info("Thread Stop");
    }

    /**
     * One check at the given hour. Returns true when the night's restart was asked for.
     */
    final boolean check(int hour, boolean nightMode) {
        boolean night = nightMode && (hour < 8 || hour >= 22);
        switchDisplay(!night);
        if (!night) {
            sawDay = true;
            return false;
        }
        if (sawDay) {
            sawDay = false;
            log.info("Ночной режим: плановый перезапуск ПО");
            SafeReboot.getInstance().restart("_flag_schedule");
            return true;
        }
        return false;
    }

    /**
     * The display is only switched on again after it was switched off here. A failed switch is
     * logged once and not retried before the next change of day and night.
     */
    private void switchDisplay(boolean on) {
        if (on ? displayOn == null || displayOn : displayOn != null && !displayOn) {
            return;
        }
        displayOn = on;
        int rc = on ? display.turnOn() : display.turnOff();
        if (rc == DisplayManager.SUCCESS) {
            displayListener.onPowerChanged(on);
        } else {
            log.error("Не удалось " + (on ? "включить" : "выключить") + " дисплей, код " + rc);
        }
    }
}
