/*
 * Records the description and init data and then hands them to the abstract _init, so subclass
 * setup can already read sd and si. Events are matched against the description's rules in list
 * order. Only the first match is forwarded as an action id.
 */
package ru.torteza.gui2.screen;

import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Базовый класс для любого экрана. Его задача - перехват событий и перевод их в действия по правилам экрана
 *
 */
public abstract class BaseCommonScreen implements CommonScreen {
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
        if (event == null) throw new NullPointerException("Event is null");
        if (sd == null || sd.getEventRules() == null) return;

        ActionNotifier an = getActionNotifier();
        if (an == null) return;

        for (EventRule er : sd.getEventRules()) {
            if (event.equals(er.getEvent())) {
                // Rules after the first match are never consulted, so their order in the
                // description decides which action wins.
                an.notify(er.getActionId());
                return;
            }
        }
    }
}
