package ru.torteza.application;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import i18n.LocalizedMessages;
import ru.torteza.app.context.AppContext;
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
 * Представляет собой обработчик сценария при совершении платежа. Делегирует работу
 * обработчику, полученному в конструкторе. При нажатии на пункт меню,
 * отмеченный "задержкой платежа", выдается диалог "О задержке платежа", и происходит
 * уведомление делегата, только если клиент подтвердил оплату. При нажатии на "Отказаться"
 * пользователь возвращается в главное меню.
 */
public final class PaymentDelayMenuListener implements MenuListener {
    AppContext context;
    private MenuListener listener;
    private MenuItem menuItem;
    Logger logger;
    private Map<String, Object> data;
    Locale locale;

	/**
	 * Creates new listener using app context and delegate.
	 * @param context AppContext must not be null.
	 * @param listener MenuListener must nor be null.
	 * @throws IllegalArgumentException Parameters not accepted.
	 */
    public PaymentDelayMenuListener(AppContext context, MenuListener listener) {
        if(context == null) throw new IllegalArgumentException("Нуждаюсь в контексте");
        if(listener == null) throw new IllegalArgumentException("Нуждаюсь в листенере");
        this.context = context;
        this.listener = listener;
        this.logger = Logger.getLogger("pay");
    }

    /**
     * Handle menu item click. Show information dialog if needed or forward event to delegate.
     * @param menuItem MenuItem menu item. 
     * @param data Map<String, Object> data map.
     */
    @Override
    public final void onUserAction(MenuItem menuItem, Map<String, Object> data) {
        // The item and data are kept in fields so the dialog callback can forward them later. Each
        // call replaces them.
        this.menuItem = menuItem;
        this.data = data;
        MenuItemState mis = null;
        try {
            mis = StateUtil.getState(menuItem, ReferenceManager.getInstance().getMenuItemStates());
        } catch (ReferenceException ex) {
            // If the states cannot be read, mis stays null and the click is forwarded without the
            // dialog.
            this.logger.error("Ошибка при получении справочников", ex);
        }
        if(mis != null && mis.isDelay()) {
            this.logger.info("Show message about payment delay");
            // Show dialog
            EventQueue.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    // locale is the value last returned by onLangSelection. It stays null until a
                    // language has been selected.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Warning,
                            LocalizedMessages.get("Dialog.payment.delay", locale), 10,
                            DC.cases(12, locale),
                            UserCase.Ok);

                    dialog.addListener(new DialogListener() {
                        @Override
                        public final void dialogClosed(UserCase userCase) {
                            logger.info("User make choise " + userCase);
                            // Only Ok forwards the click to the delegate. Any other closing case
                            // sends the user back to the main menu.
                            if(userCase == UserCase.Ok) {
                                forwardUserAction();
                            } else { context.returnToMainMenu();
                            }
                        }
                    });

                    context.showDialog(dialog);
                } });
        } else {
            forwardUserAction();
        }
    }

    final void forwardUserAction() {
        listener.onUserAction(menuItem, data);
    }

    @Override
    public final Locale onLangSelection(String lang) {
        // Keeps the locale chosen by the delegate so the delay dialog uses the same language.
        return locale = listener.onLangSelection(lang);
    }

    @Override
    public final void onRedirect(int serviceId) {
        listener.onRedirect(serviceId);
    }

    @Override
    public final void onProvider(ProviderType type) {
        listener.onProvider(type);
    }

    @Override
    public final void onUserAction(String action) {
        listener.onUserAction(action);
    }
}
