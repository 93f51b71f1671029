/*
 * When the user closes the error dialog shown after a user-cancelled card read, replaces the read
 * session's close callback with one that cancels the input module, then asks the card module store
 * to close the session quietly.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.card.CardModuleStore;

final class CardDataDialogCloseListener implements DialogListener {
    
    final CardReadHandler.CardDataListener dataListener;

    CardDataDialogCloseListener(CardReadHandler.CardDataListener parent) {        
        this.dataListener = parent;
    }

    @Override
    public final void dialogClosed(UserCase result) {
        dataListener.getHandler().session.setClosedListener(
            new Runnable() {
                @Override
                public final void run() {
                    dataListener.getHandler().module.cancel(null);
                }
            }
        );
        CardModuleStore.getInstance().closeSessionQuietly(true);
    }
   
    
}
