/*
 * Maps a layer name to a new menu layer: "main" gives HotKeyMenuScreen, "main-full-banner" gives
 * MainFullBannerLayer, and any other name, including null, gives RubricLayer. Construction
 * failures are logged to the "gui" logger and then null is returned.
 */
package ru.torteza.skin.smoke.content.menu;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.menu.MenuLayer;

public final class LayerFactory {

	public static MenuLayer createLayer(final String layer, final boolean addHotToMax) {
		MenuLayer result = null;
		try {
			if ("main".equals(layer)) {
				result = new HotKeyMenuScreen("Main", addHotToMax);
			} else if ("main-full-banner".equals(layer)) {
				result = new MainFullBannerLayer("MainFullBanner", addHotToMax);
			} else {
				result = new RubricLayer("Rubric");
			}
		} catch (Exception ex) {
			Logger.getLogger("gui").error(ex, ex);

		}
		return result;
	}
}
