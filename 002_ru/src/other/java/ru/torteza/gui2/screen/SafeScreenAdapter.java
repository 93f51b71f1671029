/*
 * Lets one action or one popup through and then blocks further ones until init() resets the
 * counter. Repeated calls between two inits therefore reach the subclass only once. The lock is
 * shared by onAction and showPopup and guarded by this object's monitor. The remaining callbacks
 * are empty and do not touch it.
 */
package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Адаптер для предотвращения многократной обработки действий до повторной инициализации
 */
public abstract class SafeScreenAdapter implements ScreenListener {
    /**
     * Zero means open, 1 means one call has passed, and higher values count the blocked calls
     * since then.
     */
    private int lock;

    /**
     * Снять блокировку
     */
    public void init() {
        synchronized (this){
            lock = 0;
        }
    }

    @Override
    public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
        synchronized (this) {
            if (lock == 0) {
                lock = 1;
                // The subclass runs inside the synchronized block. Other threads calling init,
                // onAction or showPopup wait until it returns.
                onSafeAction(action, data, cancelListener);
            } else {
                // блокировка не снята вызовом init()
                lock++;
                // Blocked attempts raise a problem report at counts 3, 10, 20, 30 and so on. From
                // count 10 onward, each blocked attempt also requests a restart; the ninth blocked
                // call after a pass reaches count 10 and does both.
                if(lock == 3 || lock % 10 == 0) ProblemNotifier.notifyProblemOnce("SafeScreenAdapter: Try " + action + " action on locked notifier, count:" + lock);
                if(lock >= 10) ProblemNotifier.requestRestart("Action blocked=" + action);
            }
        }
    }

    public abstract void onSafeAction(String action, Map<String, Object> data, Runnable cancelListener);

    @Override
    public void onLocale(Locale locale) {
    }

    @Override
    public void onRedirect(final int serviceId) {
    }

    @Override
    public void onRedirect(final MenuItem menuItem) {
    }

    @Override
    public void onRedirect(final ServiceType serviceType) {
    }

    @Override
    public void showPopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
        synchronized (this) {
            if (lock == 0) {
                lock = 1;
                onSafePopup(sd, si, listener);
            } else {
                // блокировка не снята вызовом init()
                lock++;
                // The counter is shared with onAction, so blocked popups and blocked actions add
                // up toward the same thresholds.
                if(lock == 3 || lock % 10 == 0) ProblemNotifier.notifyProblemOnce("SafeScreenAdapter: Try Popup action on locked notifier, count:" + lock);
                if(lock >= 10) ProblemNotifier.requestRestart("Action blocked=Popup");
            }
        }
    }

    public abstract void onSafePopup(ScreenDescription sd, ScreenInit si, ScreenListener listener);

    @Override
    public void onRequest(String arg) {
    }
}
