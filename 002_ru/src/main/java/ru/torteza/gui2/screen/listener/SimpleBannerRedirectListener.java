/*
 * Routes banner redirect callbacks and ignores the banner id in both. A service redirect goes to
 * the screen listener if one is set. A label jump opens directly through the application
 * environment.
 */
package ru.torteza.gui2.screen.listener;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.BannerRedirectListener;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Ожидает listener для onRedirect и переход на реквизитную для toLabel,
 * else нет обработчика.
 *
 * */
public class SimpleBannerRedirectListener implements BannerRedirectListener {
	private ScreenListener listener;

	public SimpleBannerRedirectListener() {
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onRedirect(int serviceId, Integer bannerId) {
		// Until setListener is called, service redirects are silently dropped.
		if(listener != null) {
			listener.onRedirect(serviceId);
		}
	}

	@Override
	public void toLabel(int label, Integer bannerId) {
		AppEnvironment.getInstance().open(label);
	}
}
