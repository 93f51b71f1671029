/*
 * Dialog listener that cancels a given module whenever the dialog closes, whatever the user chose,
 * and then runs an optional callback given at construction.
 */
package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.Module;

public class ExitDialogListener implements DialogListener {
	private Module module;
	private Runnable beforeClose;

	/**
	 * Задание модуля.
	 */
	public ExitDialogListener(Module module) {
		// A null module fails here at construction rather than later inside dialogClosed.
		if (module == null)
			throw new NullPointerException("Module");
		this.module = module;
	}

	/**
	 * Задание модуля и выполняемого кода.
	 */
	public ExitDialogListener(Module module, Runnable beforeClose) {
		this(module);
		this.beforeClose = beforeClose;
	}
	
	@Override
	public void dialogClosed(UserCase userCase) {
		// В любом случае отменяем
		module.cancel(null);
		// The callback runs only after the module has been cancelled, and is skipped when the
		// one-argument constructor was used.
		if (beforeClose != null)
			beforeClose.run();
	}
}
