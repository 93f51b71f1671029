/*
 * Forwards actions that carry no data, always with a new empty map, and lets only one through
 * until its cancel callback or init clears the lock. The listener call is posted to the AWT event
 * queue, not made on the calling thread.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.awt.EventQueue;
import java.util.HashMap;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ScreenListener;

public class SimpleActionNotifier implements ActionNotifier
{
    private int lock;
    private ScreenListener listener;

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void init()
    {
        unlock();
    }

    @Override
    public synchronized void notify(final String type)
    {
        if (lock == 0) {
            lock = 1;
            // The lock is taken immediately, so repeats are rejected even before the queued call
            // runs.
            EventQueue.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onAction(type, new HashMap<String, Object>(), new LocalCancelListener());
                }
            });
        }
        else {
            lock++;
            if (lock == 3 || lock % 10 == 0) {
                ProblemNotifier.notifyProblemOnce("SimpleActionNotifier: Try " + type + " action on locked notifier, count: " + lock);
            }
            // From a count of 10 this only reports a problem and does not request a restart.
            if (lock >= 10) {
                ProblemNotifier.notifyProblemOnce("Action blocked=" + type);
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
