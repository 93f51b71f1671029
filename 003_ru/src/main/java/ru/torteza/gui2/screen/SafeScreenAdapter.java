/*
 * Lets a listener accept one action or popup, and block further ones until init is called again. A
 * counter guarded by the instance monitor tracks this. The first call sets it to 1 and runs the
 * subclass handler. Later calls only count and report. The remaining listener callbacks do
 * nothing.
 */
package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public abstract class SafeScreenAdapter implements ScreenListener {
    private int lock;

    /**
     * Resetting to 0 allows exactly one more action or popup.
     */
    public void init(){
        synchronized (this) {
            lock = 0;
        }
    }

    @Override
    public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
        synchronized (this) {
            if (lock == 0) {
                lock = 1;
                // The handler runs while the monitor is held. Calls from other threads wait, and a
                // nested call from the same thread sees lock 1 and is counted as blocked.
                onSafeAction(action, data, cancelListener);
            } else {
                lock++;
                // The second blocked call makes lock 3 and reports once. From 10 on, every blocked
                // call asks for a restart and reports again at each multiple of 10.
                if (lock == 3 || lock % 10 == 0)
                    ProblemNotifier.notifyProblemOnce("SafeScreenAdapter: Try " + action + " action on locked notifier, count:" + lock);
                if (lock >= 10)
                    ProblemNotifier.requestRestart("Action blocked=" + action);
            }
        }
    }

    public abstract void onSafeAction(String action, Map<String, Object> data, Runnable cancelListener);

    @Override
    public void onRequest(String request) {
    }

    @Override
    public void onRedirect(int serviceId) {
    }

    @Override
    public void onRedirect(ServiceType serviceType) {
    }

    @Override
    public void onRedirect(MenuItem menuItem) {
    }

    @Override
    public void showPopup(ScreenDescription sd, ScreenInit init, ScreenListener listener) {
        synchronized (this) {
            // Popups share the same counter as actions.
            if (lock == 0) {
                lock = 1;
                onSafePopup(sd, init, listener);
            } else {
                lock++;
                if (lock == 3 || lock % 10 == 0)
                    ProblemNotifier.notifyProblemOnce("SafeScreenAdapter: Try Popup action on locked notifier, count:" + lock);
                if (lock >= 10)
                    ProblemNotifier.requestRestart("Action blocked=Popup");
            }
        }
    }

    @Override
    public void onLocale(Locale locale) {
    }

    public abstract void onSafePopup(ScreenDescription sd, ScreenInit init, ScreenListener listener);

}
