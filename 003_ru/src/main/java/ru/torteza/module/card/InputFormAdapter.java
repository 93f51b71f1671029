/*
 * Listens to the onInputForm screens. On Next it first gives the data to the handler's
 * onScreenData hook and then submits an InputFormDataTask to the cheque context, which passes the
 * data on to the module. Any other action calls listener.onCancel directly.
 */
package ru.torteza.module.card;

import java.util.Locale;
import java.util.Map;

import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.gui2.screen.ScreenAdapter;

final class InputFormAdapter extends ScreenAdapter {
    /**
     * Package-visible so InputFormDataTask can call it.
     */
    final InputFormListener listener;
    private CardEventHandler handler;

    InputFormAdapter(CardEventHandler cardEventHandler, InputFormListener listener) {
        handler = cardEventHandler;
        this.listener = listener;
    }

    @Override
    public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
        if (ru.torteza.gui2.screen.ActionType.isNext(action)) {
            handler.onScreenData(data);
            handler.appContext.getChequeContext().submit(new InputFormDataTask(this, data));
        } else {
            listener.onCancel();
        }
    }

    /**
     * Redirect and locale actions are ignored on these screens.
     */
    @Override
    public final void onRedirect(int serviceId) {
    }

    @Override
    public final void onLocale(Locale locale) {
    }
}
