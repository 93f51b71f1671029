/*
 * Wraps another MenuListener and checks, before a service is paid for, whether the terminal can
 * accept the money it needs. The service selection handler reads the terminal state flags and the
 * service's payment schema flags. It then does one of three things: forwards the call; posts a
 * WarningDialogTask to the event queue, whose dialog lets the user continue or go back; or shows
 * an error dialog that returns to the main menu. The selected item and data are kept in fields so
 * forwardUserAction can replay them after a warning. The other menu callbacks pass straight
 * through.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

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

public final class PaymentMenuListener2 implements MenuListener {
	private MenuListener listener;
	private Logger logger;
	/**
	 * Package-private so WarningDialogListener can return to the main menu.
	 */
	AppContext context;
	private MenuItem menuItem;
	private Map<String, Object> data;
	/**
	 * Set only by onLangSelection and read by the dialogs; null until a language has been chosen.
	 */
	Locale locale;

	public PaymentMenuListener2(final AppContext context, final MenuListener listener) {
		if (context == null) {
			throw new IllegalArgumentException("Нуждаюсь в context");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Нуждаюсь в listener");
		}
		this.context = context;
		this.listener = listener;
		this.logger = Logger.getLogger("pay");
	}

	@Override
	public final void onUserAction(final MenuItem menuItem, final Map<String, Object> data) {
		// Saved for forwardUserAction; a newer selection replaces them even while an earlier
		// warning is still unanswered.
		this.menuItem = menuItem;
		this.data = data;
		this.logger.info("----------------------------------------------------------");
		this.logger.info("Select service: " + menuItem.getService());
		final TerminalState terminalStatus = TerminalStateRegistry.getState();
		this.logger.info("Terminal state: " + terminalStatus);
		// Bits 0x1, 0x2 and 0x4 of the service flags set isCash, isCbc and isCard respectively.
		final boolean isCash = (menuItem.getService().getPaymentSchemaFlags() & 0x1) > 0;
		final boolean isCbc = (menuItem.getService().getPaymentSchemaFlags() & 0x2) > 0;
		final boolean isCard = (menuItem.getService().getPaymentSchemaFlags() & 0x4) > 0;
		boolean cashinError = (terminalStatus.getFlags() & 0x20) > 0;
		// The terminal flag checks run in this order and the first match wins; flags 0x2 and 0x4
		// warn whatever the service's payment schema is.
		if ((terminalStatus.getFlags() & 0x2) > 0) {
			this.logger
					.info("Невозможно принять купюры. Задаю вопрос пользователю");
			this.showServiceWarning("Dialog.payment.cashacc.warning", menuItem.getService()
					.getName());
			return;
		}
		if ((terminalStatus.getFlags() & 0x4) > 0) {
			this.logger.info("Невозможно принять монеты. Задаю вопрос пользователю");
			this.showServiceWarning("Dialog.payment.coinacc.warning", menuItem.getService()
					.getName());
			return;
		}
		// Example: service flags 0x5 with terminal flags 0x20 show the card warning; service flags
		// 0x1 with the same state show the error; terminal flags 0 forward the call.
		if (cashinError && (isCash || isCbc)) {
			if (isCard) {
				this.logger
						.info("Невозможно принять купюры, но настроен карточный модуль. Задаю вопрос пользователю");
				this.showServiceWarning("Dialog.payment.cashacc.warning.card", menuItem
						.getService().getName());
				return;
			}
			final DialogScreen dialog;
			(dialog = ComponentFactory
					.getInstance()
					.createDialog(
							DialogType.Error,
							LocalizedMessages.get("Dialog.payment.cashacc.error",
									this.locale),
							10,
							DC.cases(8, this.locale),
							UserCase.Ok)).addListener(new DialogListener() {
				@Override
				public final void dialogClosed(final UserCase pressedButton) {
					// Any button closes the error dialog, so the selection is never forwarded from
					// this path.
					PaymentMenuListener2.this.context.returnToMainMenu();
				}
			});
			this.context.showDialog(dialog);
			return;
		}
		this.forwardUserAction();
	}

	/**
	 * Package-private so a warning dialog can resume the saved selection.
	 */
	final void forwardUserAction() {
		this.listener.onUserAction(this.menuItem, this.data);
	}

	@Override
	public final Locale onLangSelection(final String langCode) {
		// Keeps the wrapped listener's locale for use by later dialogs.
		return this.locale = this.listener.onLangSelection(langCode);
	}

	@Override
	public final void onRedirect(final int menuId) {
		this.listener.onRedirect(menuId);
	}

	@Override
	public final void onProvider(final ProviderType code) {
		this.listener.onProvider(code);
	}

	@Override
	public final void onUserAction(final String menuItemStoreName) {
		this.listener.onUserAction(menuItemStoreName);
	}

	private void showServiceWarning(final String messageId, final String serviceName) {
		// The dialog is built later on the AWT event thread, so onUserAction returns before the
		// user answers.
		EventQueue.invokeLater(new WarningDialogTask(this, messageId, serviceName));
	}
}
