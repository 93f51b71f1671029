/*
 * Implements DialogListener so that closing the dialog, whatever the user case, quietly closes the
 * shared card session with cardPresent false and then asks the store to reverse the last
 * operation.
 */
package ru.torteza.module.card;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * При закрытии диалога закрывает сессию кард-модуля и откатывает последнюю операцию.
 */
public final class CardDialogCloseListener implements DialogListener{

    private AppContext context;

    public CardDialogCloseListener(AppContext context) {
    }

    @Override
    public final void dialogClosed(UserCase userCase) {
        CardModuleStore.getInstance().closeSessionQuietly(false);
        CardModuleStore.getInstance().revertLast();
    }
}
