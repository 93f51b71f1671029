/*
 * Wraps another MenuListener so that menu items whose reference state is marked as delayed first
 * show a payment delay warning. onUserAction stores the item and init data in fields and looks up
 * the item's state. It then either forwards at once through toNextListener, or shows a dialog on
 * the AWT event thread: Ok forwards the action and any other choice returns to the main menu. The
 * dialog's locale comes from onLangSelection, and every other callback goes straight to the
 * wrapped listener.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Обертка над пунктом меньню, с задержкой
 * 
 *
 */
public class DelayMenuListener implements MenuListener {

    private ApplicationContext context;
    private MenuListener listener;
    /**
     * Item and init data of the latest onUserAction call; toNextListener reads them, possibly
     * after the dialog closes, so a newer call replaces what a pending dialog will forward.
     */
    private MenuItem mi;
    private Logger log;
    private Map<String, Object> initData;
    /**
     * Set only by onLangSelection from the wrapped listener's answer, and null until a language
     * has been selected.
     */
    private Locale locale;

    public DelayMenuListener(ApplicationContext context, MenuListener realListener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в контексте");
        }

        if (realListener == null) {
            throw new IllegalArgumentException("Нуждаюсь в листенере");
        }

        this.context = context;
        this.listener = realListener;

        log = Logger.getLogger("pay");
    }

    public void onUserAction(MenuItem menuItem, Map<String, Object> initdata) {
        mi = menuItem;
        initData = initdata;

        MenuItemState mis = null;
        // If the state lookup fails, the error is logged, mis stays null and the item is treated
        // as not delayed, so the action is forwarded without a dialog.
        try {
            mis = StateUtil.getState(menuItem, ReferenceManager.getInstance().
                    getMenuItemStates());
        } catch (ReferenceException ex) {
            log.error("Ошибка при получении справочников", ex);
        }
        if (mis != null && mis.isDelay()) {
            log.info("Show message about payment delay");

            // Building and showing the dialog is posted to the AWT event thread, so onUserAction
            // returns before the user answers.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Warning,
                            LocalizedMessages.get("Dialog.payment.delay", locale),
                            10, DC.cases(12, locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {

                        public void dialogClosed(UserCase uc) {
                            log.info("User make choise " + uc);
                            if (uc == UserCase.Ok) {
                                toNextListener();
                            } else {
                                context.toMainMenu();
                            }
                        }
                    });


                    context.showDialog(dialog);
                }
            });

        } else {
            toNextListener();
        }
    }

    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

    public Locale onLangSelection(String code) {
        locale = listener.onLangSelection(code);
        return locale;
    }

    public void onRedirect(int serviceId) {
        listener.onRedirect(serviceId);
    }

    public void onProvider(ProviderType type) {
        listener.onProvider(type);
    }

    public void onUserAction(String action) {
        listener.onUserAction(action);
    }
}
