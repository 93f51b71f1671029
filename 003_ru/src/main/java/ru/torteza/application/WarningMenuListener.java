/*
 * Wraps another MenuListener and steps in only when a menu item is chosen. If the item's service
 * has a non-blank warning for the cached language, it shows a warning dialog on the AWT event
 * thread and passes the item on only when the user answers Ok; any other answer returns to the
 * main menu. All other callbacks go straight through. The locale comes from onLangSelection, so
 * warnings appear only after a language has been selected. The item and data sit in fields until
 * the dialog closes, so a newer selection replaces what gets forwarded.
 */
package ru.torteza.application;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;

/**
 * Идея: 
 * если задан warning при выборе услуги - показываем диалог в соответствии с настройками системы
 * передаем данные пункта во внутренний листнер
 */
public final class WarningMenuListener implements MenuListener {
	/**
	 * Контекст
	 */
	AppContext context;
	/**
	 * Внутренний листенер
	 */
	private MenuListener listener;
	/**
	 * Выбранный пункт
	 */
	private MenuItem menuItem;
	/**
	 * Лог
	 */
	Logger logger;

	/**
	 * Выбранная локаль
	 */
	Locale locale;

	private Map<String, Object> data;

	/**
	 * Both arguments are required and null is rejected at once, so forwardAction never runs
	 * without a delegate.
	 */
	public WarningMenuListener(final AppContext context, final MenuListener listener) {
		if (context == null) {
			throw new IllegalArgumentException("Нуждаюсь в контексте");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Нуждаюсь в листенере");
		}
		this.context = context;
		this.listener = listener;
		logger = Logger.getLogger("pay");
	}

	@Override
	public void onUserAction(final MenuItem menuItem, Map<String, Object> data) {
		// These are kept in fields because forwardAction may read them later from the dialog
		// callback on the event thread.
		this.menuItem = menuItem;
		this.data = data;
		ServiceLang sl = null;
		Service srv;
		// Before onLangSelection has set a locale, or without a service or language map, sl stays
		// null and the item is forwarded with no warning.
		if (locale != null && this.menuItem != null && this.menuItem.getService() != null
				&& this.menuItem.getService().getLangs() != null) {
			sl = (srv = this.menuItem.getService()).getLangs().get(locale.getLanguage());
			// With no translation for the language, a ServiceLang is built from the service's own
			// fields, so the service-level warning is still used.
			if (sl == null) {
				sl = new ServiceLang(locale.getLanguage(), srv.getName(), srv.getPrintName(), srv.getPrintText(), srv
						.getWarning());
			}
		}

		// Null or whitespace-only warnings skip the dialog and forward synchronously on the
		// calling thread.
		if (sl == null || sl.getWarning() == null || sl.getWarning().trim().isEmpty()) {
			forwardAction();
			return;
		}
		logger.info("Показываю предупреждение: " + this.menuItem.getService().getWarning());
		final String warning = sl.getWarning().trim();
		// onUserAction returns before the user answers, and the outcome is handled only in
		// dialogClosed.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				DisplayedUserCase[] buttons = DC.cases(12, locale);
				UserCase userCase = UserCase.Cancel;
				// The dialog's default choice is Cancel unless the system property equals "ok",
				// ignoring case.
				if ("ok".equalsIgnoreCase(SystemProperties.getServiceWarningDefault())) {
					userCase = UserCase.Ok;
				}
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Warning, warning,
						10, buttons, userCase);
				dialog.addListener(new DialogListener() {

					@Override
					public void dialogClosed(UserCase userCase) {
						logger.info("Пользователь выбрал " + userCase);
						// Only Ok forwards the stored item, and every other case returns to the
						// main menu.
						if (userCase == UserCase.Ok) {
							forwardAction();
						} else {
							context.returnToMainMenu();
						}

					}

				});
				context.showDialog(dialog);
			}
		});
	}

	/**
	 * Слушаем дальше
	 */
	void forwardAction() {
		listener.onUserAction(menuItem, data);
	}

	/**
	 * Caches the Locale returned by the wrapped listener, not the raw argument, for later warning
	 * lookups.
	 */
	@Override
	public Locale onLangSelection(String locale1) {
		// Получаем текущую выбранную локаль
		locale = listener.onLangSelection(locale1);
		return locale;
	}

	@Override
	public void onRedirect(int menuId) {
		listener.onRedirect(menuId);
	}

	@Override
	public void onProvider(ProviderType providerType) {
		listener.onProvider(providerType);
	}

	@Override
	public void onUserAction(String command) {
		listener.onUserAction(command);
	}

}
