/*
 * Lets only one barcode screen action reach the ScreenListener at a time. notify takes a lock and
 * forwards the action with the stored barcode data, along with a cancel callback. Running that
 * callback, or calling init, clears the lock. init therefore has to run before the first action.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ScreenListener;

public class BarcodeActionNotifier implements ActionNotifier
{
    private ScreenListener listener;
    private Map<String, Object> barcodeData;
    /**
     * 0 means free and 1 means an action is in flight. Values above 1 count the attempts made
     * while it was locked.
     */
    private int lock;

    public void setBarcodeData(Map<String, Object> barcodeData)
    {
        this.barcodeData = barcodeData;
    }

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void init()
    {
        unlock();
    }

    public synchronized void lock()
    {
        lock = 1;
    }

    @Override
    public synchronized void notify(String type)
    {
        if (lock == 0) {
            lock = 1;
            if (listener != null) {
                // A non-null barcode map is passed along as is; when none is set, the listener
                // gets a new empty map.
                Map<String, Object> data = barcodeData != null ? barcodeData : new LinkedHashMap<String, Object>();
                listener.onAction(type, data, new LocalCancelListener());
            }
        }
        else {
            // Worked count: the second call while locked makes lock 2 silently, the third reports
            // at 3, and the ninth reaches 10, reports and requests a restart. Every later call
            // also requests a restart, and reports again at 20, 30 and so on.
            lock++;
            if (lock == 3 || lock % 10 == 0) {
                ProblemNotifier.notifyProblemOnce("BarcodeActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
            }
            if (lock >= 10) {
                ProblemNotifier.requestRestart("Action blocked=" + type);
            }
        }
    }

    private synchronized void unlock()
    {
        lock = 0;
    }

    private class LocalCancelListener implements Runnable
    {

        @Override
        public void run()
        {
            unlock();
        }
    }
}
