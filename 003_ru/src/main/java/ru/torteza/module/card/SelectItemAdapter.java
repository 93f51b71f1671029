/*
 * Listens to the onSelectItem selector screen. On Next it reads the chosen key from the "items"
 * InputElement and passes the value stored under that key in data to onSelect. Any other action,
 * or any Throwable during the lookup or onSelect, is logged and ends in onCancel.
 */
package ru.torteza.module.card;

import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.ScreenActionHandler;

final class SelectItemAdapter extends ScreenActionHandler {

    private SelectItemListener selectListener;
    private ru.torteza.module.card.CardEventHandler handler;

    SelectItemAdapter(CardEventHandler cardEventHandler, AppContext appContext, SelectItemListener listener) {
        super(appContext);
        handler = cardEventHandler;
        this.selectListener = listener;
    }

    @Override
    public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
        if (ru.torteza.gui2.screen.ActionType.isNext(action)) {
            try {
                // E.g. an items value of "cash" makes onSelect receive data.get("cash").
                selectListener.onSelect(data.get(((InputElement) data.get("items")).getValue()));
                return;
            } catch (final Throwable thr) {
                handler.logger.error(thr);
            }
        }
        selectListener.onCancel();
    }
}
