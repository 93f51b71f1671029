/*
 * Stores the screen description and init data before delegating to the subclass's _init. It then
 * turns incoming events into actions: the first event rule whose event equals the incoming one has
 * its action id passed to the screen's action notifier.
 */
package ru.torteza.gui2.screen;

import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Базовый класс для динамического экрана. Его задача - перехват событий и перевод их в действия по правилам экрана
 *
 */
public abstract class BaseCommonDynamicScreen implements CommonDynamicScreen {
    protected ScreenDescription sd;
    protected ScreenInit si;

    @Override
    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        this.sd = sd;
        this.si = si;

        _init(sd, si);
    }

    public abstract void _init(ScreenDescription sd, ScreenInit si) throws InitException;

    @Override
    public void onEvent(Event event) {
        // A null event is rejected with an exception. A missing description, missing rules or a
        // missing notifier make the event silently ignored.
        if (event == null) throw new NullPointerException("Event is null");
        if (sd == null || sd.getEventRules() == null) return;

        ActionNotifier an = getActionNotifier();
        if (an == null) return;

        for (EventRule er : sd.getEventRules()) {
            if (event.equals(er.getEvent())) {
                an.notify(er.getActionId());
                // Stopping at the first match means duplicate rules for one event fire only once.
                return;
            }
        }
    }
}
