/*
 * Passes card module user-interface requests to a single listener that can be replaced: events,
 * item selection, PIN entry, input forms, cash requests, balances and dialogs. Calls that arrive
 * while no listener is set are dropped, so callbacks handed in with them, such as the Runnable or
 * the selection listener, are passed nowhere. Swapping the listener redirects only later calls.
 */
package ru.torteza.module.relay;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.DialogListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;

public final class UserInterfaceEventRelay implements UserInterfaceEventListener {

    /**
     * The single forwarding target; while it is null, requests are discarded.
     */
    private UserInterfaceEventListener listener;

    public final void setListener(UserInterfaceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onEvent(UserInterfaceEvent uie, Runnable r) {
        if (listener != null) {
            listener.onEvent(uie, r);
        }
    }

    @Override
    public final void onSelectItem(String message, Map<String, Object> items, SelectItemListener listener) {
        // The parameter named listener shadows the field, so this.listener is the forwarding
        // target and the parameter is passed through.
        if (this.listener != null) {
            this.listener.onSelectItem(message, items, listener);
        }
    }

    @Override
    public final void onPinEdit(String message) {
        if (listener != null) {
            listener.onPinEdit(message);
        }
    }

    @Override
    public final void onInputForm(String serviceCode, Map<String, String> values, InputFormListener inputFormListener) {
        if (listener != null) {
            listener.onInputForm(serviceCode, values, inputFormListener);
        }
    }

    @Override
    public final void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
        // Logged before the null check, so the request is recorded even when it is dropped.
        Logger.getLogger("pay").info("onCashRequire: isEmitent = " + isEmitent + "; ai = " + ai + "; cl = " + cl);
        if (listener != null) {
            listener.onCashRequire(isEmitent, ai, cl);
        }
    }

    @Override
    public final void onBalance(OperationBalanceResult obr, CardInfo ci, Runnable r) {
        Logger.getLogger("pay").info("onBalance: obr = " + obr + "; ci = " + ci + "; r = " + r);
        if (listener != null) {
            listener.onBalance(obr, ci, r);
        }
    }

    @Override
    public final void onDialog(String title, String message, Map<String, Object> buttons, DialogListener listener) {
        // As in onSelectItem, this.listener is the field, and the parameter of the same name is
        // passed on unchanged.
        Logger.getLogger("pay").info("onDialog: string = " + title + "; string1 = " + message + "; map = " + buttons + "; dl = " + listener);
        if (this.listener != null) {
            this.listener.onDialog(title, message, buttons, listener);
        }
    }
}
