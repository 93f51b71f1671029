/*
 * Shows and hides the wait popup on the shared context. Both helpers post their change to the AWT
 * event queue, so they return at once and the screen changes later on the event thread.
 */
package ru.torteza.module.present;

import i18n.LocalizedMessages;

import java.awt.EventQueue;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;

final class WaitDialogs {

    static void showWait(final AppContext context) {
        // The wait screen is built and given its text on the calling thread; only showing it is
        // deferred.
        final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        waitScreen.setText(LocalizedMessages.get("Dialog.wait"));
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                context.showWait(waitScreen);
            }
        });
    }

    static void hideWait(final AppContext context) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                context.showWait(null);
            }
        });
    }
}
