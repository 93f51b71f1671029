/*
 * Shows the card-confirmation info screen, or skips it, and in both cases hands control to the
 * given ScreenListener, except when screen setup fails. When confirmation is on, the shared "info"
 * screen is connected to the keyboard and the listener. It is then filled with a localized title,
 * text and image plus a configured decor, and shown through the AppContext; when confirmation is
 * off, the listener receives "Next" at once.
 */
package ru.torteza.module.card;

import i18n.LocalizedMessages;

import java.util.HashMap;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.KeyboardAdapter2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;

public final class CardConfirmHelper {
    public static void showConfirmScreen(Environment env, AppContext context, ScreenListener listener, Logger log) {
        // The property defaults to true, so the screen is shown unless configuration turns it off.
        boolean needConfirm = AppDefaults.getInstance().getBooleanProperty("Module.card.show-confirm", true);
        if (needConfirm) {
            log.info("Show confirm screen");
            try {
                CommonScreen screen = CommonScreenStore.getScreen("info");
                KeyboardDevice.getInstance().addListener(new KeyboardAdapter2(screen.getKeyboardListener()));
                screen.setListener(listener);
                InfoScreenDescription description = new InfoScreenDescription("info");
                description.setTitle(
                        LocalizedMessages.get("Module.payment.card.confirm.title", env.getLocale()));
                description.setInfo(
                        LocalizedMessages.get("Module.payment.card.confirm.text", env.getLocale()));
                String decor =  AppDefaults.getInstance().getProperty("Module.payment.card.confirm.screen.decor", "cardreader");
                description.setDecor(decor);
                description.setImage(LocalizedMessages.get("Module.payment.card.confirm.image", env.getLocale()));
                description.setButtons(null);
                // init must succeed before showScreen; on InitException the exception is only
                // logged, nothing is shown and the listener is never notified.
                screen.init(description, InputScreenHelper.createScreenInit(env, new HashMap<String, Object>()));
                context.showScreen(new KeyboardFocusContentScreen(screen));
            } catch (InitException e) {
                log.info(e, e);
            }
        } else {
            // Without confirmation the flow advances straight to the "Next" action with no
            // arguments.
            listener.onAction("Next", null, null);
        }
    }
}
