/*
 * Wraps another MenuListener and checks the terminal warning mask when a menu item is selected. If
 * that bit is set, it shows a warning dialog on the Swing event thread. Confirming the dialog
 * forwards the selection to the wrapped listener, and any other answer returns to the main menu.
 * The selection is kept in fields so that the dialog callback can forward it later. Every other
 * callback is passed straight through, and the language selection also stores the locale used for
 * the dialog text.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Предупреждает пользователя о невозможности выдать сдачу и передает данные следующему Listener.
 */
public class CashDispMenuListener implements MenuListener {
    
    /**
     * Key for the dialog timeout in AppDefaults; 30 is used when the key is absent.
     */
    private static final String WARNING_TIMEOUT_KEY = "cashdisp.warning.timeout";

    private ApplicationContext context;
    private MenuListener listener;

    private Logger log;
    
    /**
     * Holds the latest selection for toNextListener. A new onUserAction overwrites it, so the
     * dialog forwards whatever selection is stored when it closes.
     */
    private MenuItem mi;
    private Map<String, Object> initData;

    /**
     * Set only by onLangSelection, so it stays null until a language has been chosen.
     */
    private Locale locale;
    
    public CashDispMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в context");
        }
        
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в listener");
        }

        this.context = context;
        this.listener = listener;
        
        log = Logger.getLogger("pay");
    }
    
    public void init(Locale locale) {
    }

    @Override
    public void onUserAction(final MenuItem menuItem, Map<String, Object> data) {
        mi = menuItem;
        initData = data;

        log.debug("----------------------------------------------------------");
        log.debug("Select service: " + menuItem.getService());
        TerminalState terminalStatus = StateFacade.getState();
        log.debug("Terminal state: " + terminalStatus);
        // Tests the bit with value 8; with the bit clear, the selection is forwarded at once on
        // the calling thread.
        if ((terminalStatus.getWarningMask() & 8)  > 0) {
            log.info("Невозможно выдать сдачу ничными. Задаю вопрос пользователю");
            
            // The dialog is built and shown later on the AWT event thread, so onUserAction returns
            // before the user answers.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Warning, 
                            MessageFormat.format(LocalizedMessages.get("Dialog.payment.cashdisp.warning", locale), menuItem.getService().getName()),
                            AppDefaults.getInstance().getIntegerValue(WARNING_TIMEOUT_KEY, 30), 
                            DC.cases(2, locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            if (userCase == UserCase.Ok) {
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
    
    @Override
    public Locale onLangSelection(String lang) {
        // Keeps the wrapped listener's result for later dialogs and also returns it unchanged.
        return this.locale = listener.onLangSelection(lang);
    }

    @Override
    public void onRedirect(int serviceId) {
        listener.onRedirect(serviceId);
    }

    @Override
    public void onProvider(ProviderType type) {
        listener.onProvider(type);
    }
    
    @Override
    public void onUserAction(String action) {
        listener.onUserAction(action);
    }
}
