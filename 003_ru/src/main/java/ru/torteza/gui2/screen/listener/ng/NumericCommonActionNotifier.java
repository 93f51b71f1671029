/*
 * Gates actions for a screen with a single input component so that only one reaches the
 * ScreenListener at a time. For next and edit actions, notify asks the component to put its data
 * into the map, and it sends an empty map otherwise. The lock is released by the cancel callback
 * or by init. Locked attempts are counted, reported at 3 and at multiples of 10, and from 10 on
 * they request a restart.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;

public class NumericCommonActionNotifier implements ActionNotifier
{
    private int lock;
    private ScreenListener listener;
    private InputComponent component;

    @Override
    public void init()
    {
        unlock();
    }

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    public void setComponent(InputComponent component)
    {
        this.component = component;
    }

    @Override
    public void notify(String type)
    {
        if (lock == 0) {
            lock = 1;
            if (listener != null) {
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                // The component is only read here, not disabled, unlike in CommonActionNotifier.
                if (ActionType.isNext(type) || ActionType.isEdit(type)) {
                    component.putData(data);
                }
                listener.onAction(type, data, new LocalCancelListener());
            }
        }
        else {
            lock++;
            if (lock == 3 || lock % 10 == 0) {
                ProblemNotifier.notifyProblemOnce("NumericCommonActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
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
