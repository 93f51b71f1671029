/*
 * Callback that receives the triggering intent when CardModuleStore fires an out-cancel.
 */
package ru.torteza.module.card;

import ru.torteza.action.Action2;

public interface OutCancelListener {

    void onOutCancel(Action2 intent);
}
