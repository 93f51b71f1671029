/*
 * Wraps another MenuListener so that a chosen menu service is checked against the printer state
 * from StateFacade before the choice reaches the wrapped listener. onUserAction stores the item
 * and data, then does one of three things: it shows an error dialog that returns to the main menu,
 * it asks the user whether to continue, or it forwards at once through toNextListener. The other
 * callbacks pass straight through, and onLangSelection also keeps the returned locale for the
 * dialog texts. Dialogs are built and shown on the AWT event thread, and the question dialog's
 * answer decides between forwarding and the main menu.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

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
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;

/**
 * Слушатель событий с меню с целью проверки печатающего устройства на возможность работы.
 */
public class PrinterMenuListener implements MenuListener {
    /**
     * Used to return to the main menu and to show the dialogs built here.
     */
    private ApplicationContext context;
    /**
     * Wrapped listener; every call ends up here unless a dialog sends the user back to the main
     * menu.
     */
    private MenuListener listener;
    private Logger log;
    /**
     * Item from the last onUserAction call. It is kept in a field because the question dialog
     * forwards it later from its close callback, so a new selection made before the dialog closes
     * replaces it.
     */
    private MenuItem mi;
    /**
     * Set only by onLangSelection. It stays null until a language is chosen and is passed as is to
     * LocalizedMessages.get and DC.cases.
     */
    private Locale locale;
    private Map<String, Object> initData;

    /**
     * Both arguments are required; a null one throws IllegalArgumentException before any field is
     * set.
     */
    public PrinterMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в context");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в listener");
        }
        this.context = context;
        this.listener = listener;
        this.log = Logger.getLogger("pay");
    }

    /**
     * Error code 5 blocks every service with the error dialog. Otherwise, if warning bit 0x01 or
     * 0x40 is set, the service's paper requirement decides: 1 blocks, 0 asks the user (or forwards
     * if the point options turn the warning off), and any other value forwards. With neither bit
     * set the selection is forwarded. For example, mask 0x40 with requirement 0 and paper warning
     * option 1 shows the question dialog.
     */
    @Override
    public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
        this.mi = menuItem;
        this.initData = data;
        log.debug("----------------------------------------------------------");
        log.debug("Select service: " + menuItem.getService());
        TerminalState terminalStatus = StateFacade.getState();
        log.debug("Terminal state: " + terminalStatus);
        if (terminalStatus.getErrorCode() == 5) {
            showErrorDialog(terminalStatus, menuItem.getService().getName());
        } else {
            // Сторожить бумагу, если:
            if ((terminalStatus.getWarningMask() & 1) > 0 ||
                    (terminalStatus.getWarningMask() & 0x40) > 0) {
                // Нужна ли бумага по услуге
                log.info("Требуется ли бумага по данному сервису: " + menuItem.getService().getPaperRequire());
                // Да
                if (menuItem.getService().getPaperRequire().shortValue() == 1) {
                    showErrorDialog(terminalStatus, menuItem.getService().getName());
                }
                // Нет
                else if (menuItem.getService().getPaperRequire().shortValue() == 0) {
                    log.info("Спрашиваю о возможности пополнения без выдачи чека");
                    // Нужно ли предупреждение?
                    boolean showWarning = true;
                    // Any exception while reading the point options is swallowed and leaves
                    // showWarning true, so the user is still asked.
                    try {
                        showWarning = ReferenceManager.getInstance().getPointOptions().getPaperWarning() == 1;
                    } catch (Exception ignore) {
                    }
                    // Если да, то показать
                    if (showWarning) {
                        showQuestionDialog(terminalStatus);
                    } else {
                        log.info("Запрос у пользователя отключен");
                        toNextListener();
                    }
                }
                else {
                    toNextListener();
                }
            } else {
                toNextListener();
            }
        }
    }

    /**
     * Hands the stored item and data to the wrapped listener. The question dialog also calls this
     * from its close callback on the event thread, so it uses whatever mi and initData hold at
     * that moment.
     */
    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

    @Override
    public Locale onLangSelection(String lang) {
        // The wrapped listener picks the locale; keeping it here makes later dialogs use the same
        // one, and the assigned value is also returned.
        return (locale = listener.onLangSelection(lang));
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

    // ---------------------------------------
    // Диалоги
    // ---------------------------------------
    private void showErrorDialog(TerminalState ts, String srvName) {
        // The text is built before switching threads, with the service name as the only format
        // argument. Bit 0x01 selects the plain error key, and otherwise the ".unknown" key is
        // used; that covers error code 5 without the bit and the case where only 0x40 is set.
        final String message;
        if ((ts.getWarningMask() & 1) > 0) {
            message = MessageFormat.format(LocalizedMessages.get("Dialog.payment.printer.error", locale), srvName);
        } else {
            message = MessageFormat.format(LocalizedMessages.get("Dialog.payment.printer.error.unknown", locale), srvName);
        }
        // Creation and display are posted to the AWT event queue, so this method returns before
        // the dialog appears and the selection is not forwarded.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogScreen dialog =
                        ComponentFactory.getInstance().createDialog(DialogType.Error,
                                message, 10, DC.cases(1, locale), UserCase.Ok);
                // Any close result returns to the main menu, so a selection blocked here never
                // reaches the wrapped listener.
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        context.toMainMenu();
                    }
                });
                context.showDialog(dialog);
            }
        });
    }

    private void showQuestionDialog(TerminalState ts) {
        final String message;
        // Same key choice as the error dialog, but the text is used without format arguments.
        if ((ts.getWarningMask() & 1) > 0) {
            message = LocalizedMessages.get("Dialog.payment.printer.warning", locale);
        } else {
            message = LocalizedMessages.get("Dialog.payment.printer.warning.unknown", locale);
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogScreen dialog =
                        ComponentFactory.getInstance().createDialog(DialogType.Question,
                                message, 10, DC.cases(12, locale), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Пользователь выбрал " + userCase);
                        // Only Ok continues with the stored selection; any other close result
                        // returns to the main menu.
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
    }


}
