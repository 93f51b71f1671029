/*
 * Shows a weather screen with the point's city name, the current date, a live clock and two side
 * banners, plus one panel per weather entry from the reference data. The constructor looks up the
 * fixed widgets once. `init` rebuilds the weather panels on every call, hiding the root while it
 * works. Banner clicks go through `MenuRedirectListener2`, which finds the menu item for a service
 * id and passes it to the listener stored by `setListener`. That means `setListener` must be
 * called before `init` for redirects to reach anyone. The remaining menu-screen callbacks do
 * nothing.
 */
package ru.torteza.skin.smoke.content.universal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.content.BannerRedirectListener;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.weather.Weather;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.content.header.WeatherPanel;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.ClockDisplay;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class WeatherScreen extends BaseScreen implements MenuScreen {

	private JLabel cityLabel;
	private Panel titlePanel;
	private JLabel currentDayLabel;
	private JLabel currentTimeLabel;
	private Panel bannersPanel;
	private ImagePanel leftBanner;
	private ImagePanel rightBanner;
	/**
	 * Replaced with a fresh list in each `init`, so panels from an earlier call are dropped rather
	 * than kept.
	 */
	private ArrayList<WeatherPanel> weatherItems = new ArrayList<WeatherPanel>();

	private MenuRedirectListener2 redirectListener;
	private MenuListener menuListener;
	
	/**
	 * Label jumps are ignored, and banner ids are dropped, so every redirect is handled by service
	 * id alone.
	 */
	public final class MenuRedirectListener2 implements BannerRedirectListener,
		RedirectListener {
	
		private Set<MenuListener> listeners;
	
		public MenuRedirectListener2(Set<MenuListener> listeners) {
			this.listeners = listeners;
		}
	
		@Override
		public final void toLabel(int label) {
		}
	
		@Override
		public final void toLabel(int label, Integer bannerId) {
		}
	
		@Override
		public final void onRedirect(int serviceId) {
	
			// The visitor walks the whole menu tree and keeps the item whose service id matches.
			// When no item matches, no listener is called.
			MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(serviceId);
			MenuUtils.processMenu(visitor);
	
			if (visitor.getMenuItem() != null) {
	
				for (MenuListener listener : listeners) {
	
					listener.onUserAction(visitor.getMenuItem(), null);
				}
			}
		}
	
		@Override
		public final void onRedirect(int serviceId, Integer bannerId) {
			onRedirect(serviceId);
		}
	
	}

	public WeatherScreen() throws Exception {
		super("WeatherScreen");

		cityLabel = (JLabel) Widget.findComponentInParent("cityScreenLabel",
				rootPanel);
		titlePanel = (Panel) Widget.findWidgetInParent("titleScreenPanel",
				rootPanel);
		currentDayLabel = (JLabel) Widget.findComponentInParent(
				"currentDayScreenLabel", titlePanel);
		currentTimeLabel = (JLabel) Widget.findComponentInParent(
				"currentTimeScreenLabel", titlePanel);

		bannersPanel = (Panel) Widget.findWidgetInParent("bannersPanel",
				rootPanel);
		Panel banner1Widget = (Panel) Widget.findWidgetInParent(
				"contentBannerLeftPanel", bannersPanel);
		// Each banner panel is made transparent and keeps a reference to its owning `Panel` widget
		// under the "widget" client property.
		leftBanner = (ImagePanel) banner1Widget.getWidget();
		leftBanner.setOpaque(false);
		leftBanner.putClientProperty("widget", banner1Widget);

		Panel banner2Widget = (Panel) Widget.findWidgetInParent(
				"contentBannerRightPanel", bannersPanel);
		rightBanner = (ImagePanel) banner2Widget.getWidget();
		rightBanner.setOpaque(false);
		rightBanner.putClientProperty("widget", banner2Widget);
	}

	@Override
	public final void init(ScreenDescription description, ScreenInit screenInit)
			throws InitException {
		if (rootPanel == null) {
			throw new InitException(screenKey + " не найден в xml");
		}
		try {
			// A new list is used so repeated `init` calls do not stack old weather panels on top
			// of new ones.
			this.weatherItems = new ArrayList<WeatherPanel>();
			rootPanel.getWidget().setVisible(false);
			this.screenInit = screenInit;

			MessageBundles.setLocale(screenInit.getLocale());

			if (actionNotifier != null)
				actionNotifier.init();

			SkinUiUtils.deselectWidgets(navigation.getPanel().getComponents());
			navigation.setBackEnabled(true);

			if (changeScreen != null)
				changeScreen.getPanel().setVisible(false);
			// The city is set and refreshed while the panel is hidden, so it reappears only with
			// current data.
			if (weatherScreen != null) {
				weatherScreen.getPanel().setVisible(false);
				weatherScreen.setCity(screenInit.getPoint().getCity());
				weatherScreen.refresh();
				weatherScreen.getPanel().setVisible(true);

			}

			navigation.refreshLayout();

			// The set is rebuilt each time and holds the listener passed to `setListener`, so a
			// listener change takes effect on the next `init`.
			Set<MenuListener> listeners = new HashSet<MenuListener>();

			listeners.add(menuListener);
			redirectListener = new MenuRedirectListener2(listeners);

			// Place banners
			BannerPlacer.placeBanner(leftBanner, screenInit.getService(),
					redirectListener, true, "WEATHER-LEFT", null);
			BannerPlacer.placeBanner(rightBanner, screenInit.getService(),
					redirectListener, true, "WEATHER-RIGHT", null);

			final ReferenceManager referenceManager = ReferenceManager
					.getInstance();
			final Weather[] weathers = referenceManager.getWeakWeather();

			// The layout is sized only when weather data exists, and each `Panel` child becomes
			// one `WeatherPanel`.
			if (generatedPanel != null && weathers != null && weathers.length > 0) {
				generatedPanel.updateLayout(weathers.length, false);

				for (Widget widget : generatedPanel.getRealChildWidgets()) {
					if (widget instanceof Panel) {
						Panel panel = (Panel) widget;
						WeatherPanel item = new WeatherPanel(panel);
						item.setLocale(screenInit.getLocale());
						weatherItems.add(item);
					}
				}
			}
			
			cityLabel.setText(screenInit.getPoint().getCity().toUpperCase());
			final Calendar calendar = Calendar.getInstance(screenInit
					.getLocale());
			calendar.setTime(new Date());

			titlePanel.getWidget().setVisible(false);

			// "d MMMMM" gives the day number, a space and the full month name. It is formatted
			// with the default locale, then lower-cased with the screen's locale, and a comma is
			// added.
			final SimpleDateFormat dateFormat = new SimpleDateFormat(
					"d MMMMM");
			currentDayLabel.setText(dateFormat.format(new Date())
					.toLowerCase(screenInit.getLocale()) + ",");

			// Bind clock
			ClockDisplay.getInstance().bindSecondTimeLabel(currentTimeLabel);

			titlePanel.getWidget().revalidate();
			titlePanel.getWidget().repaint();
			titlePanel.getWidget().setVisible(true);

			// Entries are paired with panels by position, and any panel past the end of the array
			// is hidden.
			if (weathers != null && weathers.length > 0) {

				int index = 0;

				for (WeatherPanel item : weatherItems) {

					if (weathers.length > index) {
						final Weather weather = weathers[index];
						item.showWeather(weather);
					} else {

						item.getPanel().setVisible(false);
					}
					index++;
				}
			}
			
			rootPanel.getWidget().revalidate();
			rootPanel.getWidget().setVisible(true);
		} catch (Exception e) {
			throw new InitException(e);
		}
	}

	/**
	 * Returns the navigation component without changing any locale.
	 */
	public final PaginatedNavigationScreen refreshLocale() {
		return navigation;
	}

	@Override
	public final void setMenu(MenuParams menuParams) {
	}

	@Override
	public final void toRootLayer() {
	}

	/**
	 * This value is read only in `init`, when the redirect listener is built.
	 */
	@Override
	public final void setListener(MenuListener listener) {
		menuListener = listener;
	}

	@Override
	public final void restore() {
	}

	@Override
	public final void toServiceType(ServiceType serviceType) {
	}

	@Override
	public final void afterShow() {
	}

	@Override
	public final void afterHide() {
	}

}
