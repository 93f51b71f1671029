/*
 * Routes redirect callbacks with no banner id involved. A service redirect reaches the screen
 * listener if one is set. A label jump opens through the application environment.
 */
package ru.torteza.gui2.screen.listener;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Ожидает listener для onRedirect и переход на реквизитную для toLabel,
 * else нет обработчика.
 *
 * */
public class SimpleRedirectListener implements RedirectListener {
	private ScreenListener listener;

	public SimpleRedirectListener() {
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onRedirect(int serviceId) {
		// A redirect before setListener is called does nothing.
		if(listener != null) {
			listener.onRedirect(serviceId);
		}
	}

	@Override
	public void toLabel(int label) {
		AppEnvironment.getInstance().open(label);
	}
}
