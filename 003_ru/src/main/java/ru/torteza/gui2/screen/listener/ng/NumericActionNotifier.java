/*
 * Gates actions for a screen built around one numeric input field so that only one reaches the
 * ScreenListener until its cancel callback or init clears the lock. For next, edit and pay-part
 * actions, notify builds an InputElement from the field definition and the model's current value.
 * It can also mark the data invalid. The field, model and listener must be set first. Attempts
 * made while locked are counted and escalated the same way as in the other notifiers.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InputField;

public class NumericActionNotifier implements ActionNotifier
{
    private ScreenListener listener;
    private InputField field;
    private InputFieldModel model;
    private int lock;

    public void setField(InputField field)
    {
        this.field = field;
    }

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    public void setModel(InputFieldModel model)
    {
        this.model = model;
    }

    @Override
    public void init()
    {
        unlock();
    }

    @Override
    public synchronized void notify(String type)
    {
        if (lock == 0) {
            lock = 1;
            if (listener != null) {
                Map<String, Object> data = new LinkedHashMap<String, Object>();

                // Other action types send an empty map, so the field and model are not read for
                // them.
                if (ActionType.isNext(type) || ActionType.isEdit(type) || ActionType.isPayPart(type)) {
                    InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getClearValue(),
                                                       field.getModificator().modify(model.getValue()), field.getDataFormatter().format(model.getValue()), 0);
                    ie.setFlags(field.getFlags());
                    data.put(field.getId(), ie);

                    // All three conditions must hold before "#invalid" is added: the validator
                    // rejects the value, the fail regex is non-empty, and the whole value matches
                    // it. A value the validator rejects but the regex does not match is sent
                    // without the marker.
                    if (!field.getValidator().validate(model.getValue()) && field.getFailRegex() != null && !field.getFailRegex().isEmpty()) {
                        if (model.getValue().matches(field.getFailRegex())) {
                            data.put("#invalid", "true");
                        }
                    }
                }

                listener.onAction(type, data, new LocalCancelListener());
            }
        }
        else {
            // For example, the tenth locked attempt reports and requests a restart, and every
            // later one requests it again.
            lock++;
            if (lock == 3 || lock % 10 == 0) {
                ProblemNotifier.notifyProblemOnce("NumericActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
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
