/*
 * Dialog listener that returns the application to its main menu whenever the dialog closes,
 * whatever the user chose, using the context given at construction.
 */
package ru.torteza.module.utils;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class ExitDialogListenerCtx implements DialogListener {
	private ApplicationContext context;

	/**
	 * Задание контекста приложения.
	 */
	public ExitDialogListenerCtx(ApplicationContext context) {
		this.context = context;
	}

	
	@Override
	public void dialogClosed(UserCase userCase) {
		context.toMainMenu();
	}
}
