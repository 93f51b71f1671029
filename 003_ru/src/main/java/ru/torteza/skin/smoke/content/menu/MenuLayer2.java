/*
 * Drives the menu screen by swapping one layer at a time into a BorderLayout panel. Depth 0 uses
 * the layer named by faceType, and every deeper level shares the "rubric" layer; each is built on
 * first use by LayerFactory, cached and wired to one MenuBackListener. The history deque holds the
 * LayerData of each shown level with the current one on top, and show pushes whatever it displays.
 * setMenu must come before toRootLayer or any navigation, since each path reads menuParams. Layer
 * events return through MenuBackListener, which either navigates here or forwards to the
 * MenuListener.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayer;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MenuVisitorAdapter;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.content.universal.WeatherScreen;

/**
 * Главное меню: корневой слой (вид из настройки "face", по умолчанию "main") и слои рубрик,
 * открываемые поверх него. Нажатия в слоях передаются слушателю меню: услуга, выбор языка,
 * переход по номеру услуги, поиск и статус платежа.
 */
public class MenuLayer2 implements MenuScreen {

	private static final Logger log = Logger.getLogger("gui");

	private final String faceType;
	private final boolean addHotToMax;
	private final JPanel panel = new JPanel(new BorderLayout());
	/**
	 * Built layers by name, at most the face layer and "rubric", reused so a depth change only
	 * re-initializes them.
	 */
	private final Map<String, MenuLayer> layers = new HashMap<String, MenuLayer>();
	/**
	 * Shown levels, current on top; back needs at least two entries and restore re-shows the top
	 * one.
	 */
	private final Deque<LayerData> history = new ArrayDeque<LayerData>();
	private final MenuBackListener layerListener = new MenuBackListener();
	private WeatherScreen weatherScreen;
	private MenuParams menuParams;
	private MenuListener listener;

	public MenuLayer2(String faceType, boolean addHotToMax) {
		this.faceType = faceType == null || faceType.isEmpty() ? "main" : faceType;
		this.addHotToMax = addHotToMax;
		panel.setOpaque(false);
	}

	@Override
	public void setMenu(MenuParams menu) {
		this.menuParams = menu;
	}

	@Override
	public void setListener(MenuListener l) {
		this.listener = l;
	}

	/**
	 * The root is the start group when one is given, else all groups of the menu.
	 */
	@Override
	public void toRootLayer() throws Exception {
		// Clearing first leaves the root as the only entry at depth 0, so back from it does
		// nothing.
		history.clear();
		final ServiceType root = menuParams.getStartGroup() != null ? menuParams.getStartGroup()
				: new ServiceType(menuParams.getMenu().getTypes());
		show(new LayerData(root, menuParams, getLangs(), 0, false));
	}

	@Override
	public void toServiceType(ServiceType st) throws Exception {
		openGroup(st);
	}

	/**
	 * Shows the current layer again with its data.
	 */
	@Override
	public void restore() {
		// show pushes the data again, so popping first keeps the history size the same.
		if (!history.isEmpty()) {
			show(history.pop());
		}
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void afterShow() {
	}

	@Override
	public void afterHide() {
	}

	/**
	 * Languages of the point, from its options ("ru,en"); null when not set.
	 */
	private String[] getLangs() {
		if (menuParams.getPointOptions() == null || menuParams.getPointOptions().getLanguages() == null
				|| menuParams.getPointOptions().getLanguages().trim().isEmpty()) {
			return null;
		}
		// Example: " ru, en;kz " is trimmed and split on a comma or semicolon with any surrounding
		// spaces, giving ru, en and kz.
		return menuParams.getPointOptions().getLanguages().trim().split("\\s*[,;]\\s*");
	}

	private void openGroup(ServiceType st) {
		// One more than the current top, or 1 with empty history, so an opened group never takes
		// the depth-0 face layer.
		final int deep = history.isEmpty() ? 1 : history.peek().getDeep() + 1;
		show(new LayerData(st, menuParams, getLangs(), deep, true));
	}

	private void show(LayerData data) {
		final String name = data.getDeep() == 0 ? faceType : "rubric";
		MenuLayer layer = layers.get(name);
		if (layer == null) {
			layer = LayerFactory.createLayer(name, addHotToMax);
			// With no layer for the name nothing is pushed, and the panel keeps what it shows.
			if (layer == null) {
				log.error("Can't create menu layer " + name);
				return;
			}
			layer.addListener(layerListener);
			layers.put(name, layer);
		}
		history.push(data);
		layer.initLayer(data);
		// The panel holds one layer at a time; revalidate and repaint lay out and draw the new
		// child.
		panel.removeAll();
		panel.add(layer.getPanel(), BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Leaves the current layer for the one under it.
	 */
	private void back() {
		// Example: with depth 2, depth 1 and root on the stack, the first pop drops depth 2 and
		// the second takes depth 1, which show pushes back, leaving depth 1 over root.
		if (history.size() > 1) {
			history.pop();
			show(history.pop());
		}
	}

	/**
	 * Receives the layers' events. The weather block of a layer opens the weather screen; any
	 * action there brings the menu back.
	 */
	public final class MenuBackListener implements MenuLayerListener {

		private MenuBackListener() {
		}

		public void onWeatherClick() {
			try {
				if (weatherScreen == null) {
					weatherScreen = new WeatherScreen();
				}
				weatherScreen.setListener(listener);
				weatherScreen.setListener(new ScreenAdapter() {
					@Override
					public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
						// restore re-shows the top of history, replacing the weather screen in the
						// panel with the menu layer.
						restore();
					}
				});
				weatherScreen.init(null, new ScreenInit(null, null, menuParams.getDealer(), menuParams.getPoint(),
						new HashMap<String, Object>(), null, 0, 0, menuParams.getLocale(), null, null, false, null, null,
						new Date(), null, null, null));
				panel.removeAll();
				panel.add(weatherScreen.getPanel(), BorderLayout.CENTER);
				panel.revalidate();
				panel.repaint();
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}

		@Override
		public void onMenuItem(MenuItem item, Runnable exitCallback) {
			if (listener != null) {
				listener.onUserAction(item, null);
			}
		}

		@Override
		public void onGroup(ServiceType serviceType) {
			openGroup(serviceType);
		}

		@Override
		public void onGroup(final int groupId) {
			// A one-element array holds the match because the anonymous visitor can only capture
			// effectively final locals.
			final ServiceType[] found = new ServiceType[1];
			MenuUtils.processMenu(new MenuVisitorAdapter() {
				@Override
				public boolean onGroup(ServiceType st) {
					if (st.getId() == groupId) {
						found[0] = st;
						// Returns false once the id matches; with no match nothing is opened.
						return false;
					}
					return true;
				}
			});
			if (found[0] != null) {
				openGroup(found[0]);
			}
		}

		/**
		 * Leaving a rubric without paying counts as an empty opening of a menu screen.
		 */
		@Override
		public void onExit() {
			// The exit is reported before returning to the root; a failure to rebuild the root is
			// only logged.
			if (listener != null) {
				listener.onUserAction("menu-screen-exit");
			}
			try {
				toRootLayer();
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}

		@Override
		public void onBack() {
			back();
		}

		@Override
		public void onLanguage(String lang) {
			if (listener != null) {
				final Locale locale = listener.onLangSelection(lang);
				// A null locale keeps the current one; the shown layer is not rebuilt here.
				if (locale != null) {
					menuParams.setLocale(locale);
				}
			}
		}

		@Override
		public void onOffer() {
			if (listener != null) {
				listener.onUserAction("offer");
			}
		}

		@Override
		public void onAssistance() {
			if (listener != null) {
				listener.onUserAction(UserAction.COMPLAINT);
			}
		}

		@Override
		public void onStateRequest() {
			if (listener != null) {
				listener.onProvider(ProviderType.PaymentStatusProvider);
			}
		}

		/**
		 * Opens the service with this id like a tap on its button.
		 */
		@Override
		public void onRedirect(int serviceId) {
			final MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(serviceId);
			MenuUtils.processMenu(visitor);
			// An id not found in the menu, or no listener, does nothing.
			if (visitor.getMenuItem() != null && listener != null) {
				listener.onUserAction(visitor.getMenuItem(), null);
			}
		}

		@Override
		public void onServiceSearch() {
			if (listener != null) {
				listener.onProvider(ProviderType.SearchService);
			}
		}
	}
}
