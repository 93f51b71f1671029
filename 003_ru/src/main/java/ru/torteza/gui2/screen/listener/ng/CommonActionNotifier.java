/*
 * Guards actions on a screen with several input components so that only one action or popup
 * request runs until the listener releases it. notify and notifyPopup share one lock counter. They
 * gather data from every component and disable each one before handing off to the ScreenListener.
 * The cancel callback passed with onAction enables the components again and clears the lock, and
 * init also clears it. Repeated attempts while locked are counted, reported and, from the tenth,
 * escalated to a restart request.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.input.model.screen.description.ScreenDescription;

public class CommonActionNotifier implements ActionNotifier
{
    private int lock;
    private ScreenListener listener;
    private List<InputComponent> components;

    @Override
    public void init()
    {
        unlock();
    }

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    public void setComponents(List<InputComponent> components)
    {
        this.components = components;
    }

    @Override
    public synchronized void notify(String type)
    {
        if (lock == 0) {
            lock = 1;
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            // Component data is gathered, and the components are frozen, only for next, edit and
            // SMS-success actions. Any other type sends an empty map and leaves the components
            // enabled.
            if (ActionType.isNext(type) || ActionType.isEdit(type) || ActionType.isSMSSuccess(type)) {
                for (InputComponent ic : components) {
                    ic.putData(data);
                    ic.getComponent().setEnabled(false);
                }
            }
            listener.onAction(type, data, new LocalCancelListener());
        }
        else {
            lock++;
            // Reports fire at counts 3, 10, 20, 30 and so on. Every count from 10 upward also
            // requests a restart.
            if (lock == 3 || lock % 10 == 0) {
                ProblemNotifier.notifyProblemOnce("CommonActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
            }
            if (lock >= 10) {
                ProblemNotifier.requestRestart("Action blocked=" + type);
            }
        }
    }

    public synchronized void notifyPopup(ScreenDescription sd, ScreenListener callBackListener, Locale locale)
    {
        if (lock == 0) {
            lock = 1;
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            // Popups always collect data from every component and disable them, whatever the
            // screen action.
            for (InputComponent ic : components) {
                ic.putData(data);
                ic.getComponent().setEnabled(false);
            }

            // lock is 1 at this point, so each of the three int arguments taken from it is 1.
            ScreenInit si = new ScreenInit(null, null, null, null, data, lock, lock, lock, locale, null, 0.0, true, null, null, null, null, null, null);
            listener.showPopup(sd, si, callBackListener);
        }
        else {
            lock++;
            if (lock == 3 || lock % 10 == 0) {
                ProblemNotifier.notifyProblemOnce("CommonActionNotifier: Try Popup action on locked notifier, count:" + lock);
            }
            if (lock >= 10) {
                ProblemNotifier.requestRestart("Action blocked=Popup");
            }
        }
    }

    public synchronized void notifyPopup(ScreenDescription sd, ScreenListener callBackListener)
    {
        // Uses the JVM default locale.
        notifyPopup(sd, callBackListener, Locale.getDefault());
    }

    private synchronized void unlock()
    {
        lock = 0;
    }

    private class LocalCancelListener implements Runnable
    {
        /**
         * Components are enabled again before the lock is released, so the screen accepts input
         * again by the time a new action can pass.
         */
        @Override
        public void run()
        {
            for (InputComponent ic : components) {
                ic.getComponent().setEnabled(true);
            }
            unlock();
        }
    }
}
