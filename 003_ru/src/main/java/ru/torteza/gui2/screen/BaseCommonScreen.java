/*
 * Stores the screen description and init data, then hands them to the subclass hook _init. onEvent
 * sends the action id of the first rule whose event equals the incoming one to the notifier from
 * getActionNotifier. A missing description, missing rules or a null notifier make it do nothing. A
 * null event is an error.
 */
package ru.torteza.gui2.screen;

import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.description.ScreenDescription;

public abstract class BaseCommonScreen implements CommonScreen {

    protected ScreenDescription sd;
    protected ScreenInit si;

    @Override
    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        this.sd = sd;
        this.si = si;
        // The fields are set first, so _init can use them.
        _init(sd, si);
    }

    public abstract void _init(ScreenDescription sd, ScreenInit si) throws InitException;

    @Override
    public void onEvent(Event event) {
        if (event == null) {
            throw new NullPointerException("Event is null");
        }
        if (sd == null || sd.getEventRules() == null)
            return;
        ActionNotifier an = getActionNotifier();
        if (an == null)
            return;
        for (EventRule er : sd.getEventRules()) {
            if (event.equals(er.getEvent())) {
                an.notify(er.getActionId());
                break;
            }
        }
    }

}
