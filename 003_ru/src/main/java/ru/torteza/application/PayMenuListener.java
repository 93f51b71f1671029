/*
 * Wraps another MenuListener and checks the terminal state flags before passing a menu selection
 * on. When flag value 8 is set, a warning dialog naming the selected service is shown on the AWT
 * event thread, and the selection is forwarded only if the user answers Ok; any other answer
 * returns to the main menu. The other callbacks are delegated unchanged, but onLangSelection also
 * keeps the returned locale for the dialog text. The selection and request data are held in fields
 * between onUserAction and forwardSelection.
 */
package ru.torteza.application;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import i18n.LocalizedMessages;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.state.TerminalStateRegistry;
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
 * Слушатель меню, проверяющий возможность выдачи сдачи
 *
 * Если выдать сдачу невозможно (флаг 8 в состоянии терминала), пользователю показывается предупреждение.
 * При подтверждении выбор передается дальше, иначе происходит возврат через контекст.
 */
public final class PayMenuListener implements MenuListener {
    /**
     * This is the application-defaults key for the warning dialog timeout; 30 is passed as the
     * fallback value.
     */
    private static final String warningTimeoutKey = "cashdisp.warning.timeout";

    /** Контекст */
    AppContext context;

    /** Слушатель, которому передаются события */
    private MenuListener listener;

    /** Регистратор событий */
    private Logger logger;
    private MenuItem selectedItem;
    private Map<String, Object> requestData;

    public PayMenuListener(AppContext context, MenuListener listener) {
        if(context == null)
            throw new IllegalArgumentException("Нуждаюсь в context");
        if(listener == null)
            throw new IllegalArgumentException("Нуждаюсь в listener");
        this.context = context;
        this.listener = listener;
        this.logger = Logger.getLogger("pay");
    }

    private static void clearPending()
    {

    }

    /** Перехват событий и проверка состояния терминала */
    @Override()
    public void onUserAction(MenuItem mi, Map<String, Object> requestData) {
        // These are stored in fields because forwarding may happen later from the dialog callback.
        // A new selection before the dialog closes replaces them.
        this.selectedItem = mi; // запоминаем выбранный пункт
        this.requestData = requestData;
        logger.debug("----------------------------------------------------------");
        logger.debug("Select service: " + mi.getService());

        TerminalState ts = TerminalStateRegistry.getState();
        logger.debug("Terminal state: " + ts);
        // The flags are masked with 8. For example, flags 9 (8+1) show the warning, while flags 1
        // forward at once.
        if((ts.getFlags() & 8) > 0)
        {
            logger.info("Невозможно выдать сдачу ничными. Задаю вопрос пользователю");
            // The dialog is built and shown on the event dispatch thread, so onUserAction returns
            // before the user answers.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The message is the localized warning template with the service name as
                    // argument 0. It and the two dialog cases use the locale last returned by
                    // onLangSelection. The timeout comes from defaults under warningTimeoutKey.
                    DialogScreen ds = ComponentFactory.getInstance()
                            .createDialog(DialogType.Warning,
                                    MessageFormat.format(LocalizedMessages.get("Dialog.payment.cashdisp.warning", locale),
                                            mi.getService().getName()),
                                    AppDefaults.getInstance().getIntegerValue(warningTimeoutKey, 30), DC.cases(2, locale), UserCase.Ok);
                    ds.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase uc) {
                            if(uc == UserCase.Ok)
                                forwardSelection();
                            else
                                context.returnToMainMenu();
                        }
                    });
                    context.showDialog(ds);
                }
            });
        }
        else
            forwardSelection();
    }

    /**
     * Передаем выбор исходному слушателю
     */
    void forwardSelection()
    {
        // This sends the stored fields rather than fresh arguments, so it forwards whatever
        // onUserAction recorded last.
        listener.onUserAction(selectedItem, requestData);
    }

    Locale locale;
    @Override()
    public java.util.Locale onLangSelection(String sel) {
        // The wrapped listener's locale is kept for the warning dialog and returned unchanged to
        // the caller.
        return this.locale = listener.onLangSelection(sel);
    }

    @Override()
    public void onRedirect(int redirectService) {
        listener.onRedirect(redirectService);
    }

    @Override()
    public void onProvider(ProviderType type) {
        listener.onProvider(type);
    }

    @Override()
    public void onUserAction(String action) {
        listener.onUserAction(action);
    }
}
