/*
 * Base controller for a paged menu layer. The constructor builds the widget tree for a screen key
 * and attaches the header, page navigation, optional change and weather panels and up to five
 * information labels. initLayer turns the layer's root into a sorted, filtered list of services
 * and menu items, fixes the locale, updates the page buttons from getScreenCount and finally calls
 * applyConfiguration. Subclasses override getScreenCount and showScreen; the page and navigation
 * listeners set currentScreen from a button's "screen" property and call showScreen. User actions
 * leave the screen only through the MenuLayerListener set filled by addListener.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.content.MenuRedirectListener;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayer;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.content.header.HeaderLanguageScreen;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.content.header.TextConsumer;
import ru.torteza.skin.smoke.content.sidebar.ChangeScreen;
import ru.torteza.skin.smoke.content.sidebar.WeatherScreen;
import ru.torteza.skin.smoke.content.universal.binding.DealerInfo;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.ItemComparator;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public class MenuScreenController extends Controller implements MenuLayer {

	protected PaginatedNavigationScreen navigation;
	protected JPanel panel;
	protected Panel widgetPanel;
	private ChangeScreen changePanel;
	private WeatherScreen weatherPanel;
	protected ImagePanel backgroundImage;
	protected Locale defaultLocale;
	protected LayerData layerData;
	/**
	 * Sorted, filtered mix of ServiceType and MenuItem objects built by initLayer; subclasses page
	 * through it.
	 */
	protected List<Object> menuItems;
	private ScreenNavListener screenNavListener;
	private PageButtonListener pageButtonListener;
	/**
	 * Hash set: adding the same listener twice keeps one entry, and notification order is not
	 * fixed.
	 */
	protected Set<MenuLayerListener> listeners;
	protected MenuRedirectListener redirectListener;
	protected HeaderLanguageScreen header;
	/**
	 * Locale currently shown; it can differ from defaultLocale after the user picks a language.
	 */
	protected Locale currentLocale;
	private List<Label> infoLabels;

	protected int pageCountHint;
	protected int pageIndexHint;

	/**
	 * Zero-based index of the shown page, reset to 0 on each initLayer.
	 */
	protected int currentScreen = 0;
	
	public MenuScreenController(String screenKey) throws Exception {

		listeners = new HashSet<>();
		
		redirectListener = new MenuRedirectListener(listeners);
		
		screenNavListener = new ScreenNavListener();
		pageButtonListener = new PageButtonListener();

        widgetPanel = (Panel) WidgetFactory.getInstance().constructWidget(screenKey, screenKey, new MapDataModel(), null);

		panel = (JPanel) widgetPanel.getWidget();
		
		Panel topWidgetPanel;
		
		// The layout must contain a topPanel. The change and weather panels are created only when
		// their child widgets exist and stay null otherwise, and later code checks for that.
		topWidgetPanel = (Panel) Widget.findWidgetInParent("topPanel", widgetPanel);

		if (topWidgetPanel.getChildWidgetByName("changePanel") != null) {
			changePanel = new ChangeScreen(topWidgetPanel);
		}
		
		if (topWidgetPanel.getChildWidgetByName("weatherPanel") != null) {
			weatherPanel = new WeatherScreen(topWidgetPanel);
		}
		
		backgroundImage = new ImagePanel();
		
		backgroundImage = SkinUiUtils.findBannerPanel(topWidgetPanel);
		
		header = new HeaderLanguageScreen(
				(Panel) widgetPanel.getWidget("Header"), 
				new LanguageListener(), 
				new OfferListener2());
		
		navigation = new PaginatedNavigationScreen((Panel) widgetPanel.getWidget("Navigation"));
		
		navigation.addNextActionListener(screenNavListener);
		
		navigation.addBackActionListener(screenNavListener);
		
		infoLabels = new ArrayList<Label>();
		
		Label label;
		
		// Labels informationLabel0 to informationLabel4 are optional; missing ones are skipped, so
		// the list holds zero to five labels in index order.
		for (int i = 0; i < 5; i++) {
			if ((label = (Label) Widget.findOptionWidgetInParent("informationLabel" + i, widgetPanel)) != null) {
				infoLabels.add(label);
			}
		}
		
	}

	@Override
	public void initLayer(LayerData nData) {
		
		layerData = nData;
		
		defaultLocale = layerData.getLocale();
		
		// Each new layer starts on the first page.
		currentScreen = 0;

		header.setHeaderData(layerData);
		
		header.setLanguages(layerData.getLangs());
		
		SkinUiUtils.deselectWidgets(navigation.getPanel().getComponents());
		
		// A locale already chosen in MessageBundles takes precedence over the layer's own locale.
		currentLocale = MessageBundles.getLocale();
		
		if (currentLocale == null) {
			currentLocale = layerData.getLocale();
		}	
		
		// Types are added before menu items, but the comparator decides the final order.
		List<Object> items = new LinkedList<>();
		
		ServiceType[] types = layerData.getRoot().getTypes();
		
		MenuItem[] rootMenuItems = layerData.getRoot().getMenuItems();
		
		if (types != null) {
			items.addAll(Arrays.asList(types));
		}
		
		if (rootMenuItems != null) {
			items.addAll(Arrays.asList(rootMenuItems));
		}
		
		Collections.sort(items, new ItemComparator());
		
		// services whose name starts with '#' or which are hidden are not shown
		ListIterator<Object> iterator = items.listIterator();
		
		// Removal goes through the iterator so the traversal stays valid; only ServiceType entries
		// are filtered, and menu items are always kept.
		while (iterator.hasNext()) {
			
			Object item = iterator.next();
			
			if (item instanceof ServiceType) {
				
				ServiceType type = (ServiceType) item;
				
				if (type.getName().startsWith("#") || type.getHidden()) {
					iterator.remove();
				}
			}
		}
		
		menuItems = items;
		
		if (weatherPanel != null) {
			
			if (layerData.getPoint() != null) {
				weatherPanel.setCity(layerData.getPoint().getCity());
			}
			
			weatherPanel.refresh();
			
			weatherPanel.getPanel().setVisible(true);
		}
		
		if (changePanel != null) {

			// The change panel is shown only for a non-empty change value, and it then replaces
			// the weather panel.
			changePanel.getPanel().setVisible(false);
			
			if (layerData.getChange() != null && !layerData.getChange().isEmpty()) {
				
				changePanel.setSum(layerData.getChange());
				
				changePanel.getPanel().setVisible(true);
				
				if (weatherPanel != null) {
					weatherPanel.getPanel().setVisible(false);
				}
				
				
			}
			
		}
		
		// Both steps read layerData and menuItems, so they run only after the list above is built;
		// a subclass's applyConfiguration may also render the page.
		updateScreenButtons();
		
		applyConfiguration();
	}

	/**
	 * Возвращает корневые пункты услуг/меню.
	 */
	private List<Object> getRootItems() {
		
		return MenuCommissionUtils.getVisibleServices(layerData);
	
	}

	private void updateScreenButtons() {
		
		// Back and next buttons start hidden on every update.
		navigation.setBackVisible(false);
		navigation.setNextVisible(false);
		
		try {
			
			int screenCount = getScreenCount();
			
			navigation.setPageCount(screenCount);

			if (navigation.getPagesNavigationPanel() != null) {

				// Page buttons are shown only when there are at least two pages, and the panel
				// stays hidden while they are rebound.
				if (screenCount > 1) {

					navigation.getPagesNavigationPanel().getWidget().setVisible(false);
					
					Integer i = 0;

					for (Component compItem : ((JPanel) navigation.getPagesNavigationPanel().getWidget()).getComponents()) {
						
						ClickButton buttonItem = (ClickButton) compItem;
						
						SkinUiUtils.replaceActionListener(buttonItem, pageButtonListener);
						
						// Each button stores its zero-based page index and shows it one-based, so
						// the third button gets screen 2 and text "3". Every component of this
						// panel must be a ClickButton.
						buttonItem.putClientProperty("screen", i);
						
						buttonItem.setText(String.valueOf(i + 1));

						i++;
					}

					navigation.getPagesNavigationPanel().getWidget().setVisible(true);
				} else {

					navigation.getPagesNavigationPanel().getWidget().setVisible(false);
				}
			}
		} catch (Exception ex) {

			// Errors are reported, and the layout is still refreshed below.
			ProblemNotifier.notifyError(ex);
		}
		navigation.relayout();
	}

	@Override
	public void addListener(MenuLayerListener listener) {
		
		// Null listeners are ignored; a back listener is also passed to the weather panel when one
		// exists.
		if (listener != null) {
			listeners.add(listener);
			if (listener instanceof MenuLayer2.MenuBackListener && weatherPanel != null) {
				weatherPanel.setMenuListener((MenuLayer2.MenuBackListener) listener);
			}
		}
		
	}

	@Override
	public JPanel getPanel() {
		
		return panel;
	
	}

	/**
	 * The base screen has no pages; subclasses override this.
	 */
	protected int getScreenCount() {
			
		return 0;
	}

	public final class ScreenNavListener implements ActionListener {
		
		private MenuScreenController owner;
		
		protected ScreenNavListener() {
			owner = MenuScreenController.this;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			// The source must be a ClickButton; buttons without a "screen" property are ignored.
			ClickButton navi = (ClickButton) e.getSource();

			if (navi.getClientProperty("screen") != null) {
				Integer screen = (Integer) navi.getClientProperty("screen");
				owner.currentScreen = screen;
				owner.navigation.selectPage(owner.currentScreen);
				owner.showScreen(screen);
			}
		}
	}
	
	public final class PageButtonListener implements ActionListener {
		
		private MenuScreenController owner;
		
		protected PageButtonListener() {
			owner = MenuScreenController.this;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			
			ClickButton pageButton = (ClickButton) e.getSource();

			if (pageButton.getClientProperty("screen") != null) {
				
				Integer screen = (Integer) pageButton.getClientProperty("screen");
				
				owner.currentScreen = screen;
				
				owner.navigation.selectPage(owner.currentScreen);
				
				owner.showScreen(screen);
				
			}
		
		}
	
	}

	/**
	 * No-op here; subclasses render the page with the given index.
	 */
	protected void showScreen(int i) {
	
	}
	
	protected void applyConfiguration() {
		
		// The locale and bundles are installed before the widget tree is localized, so
		// localization runs against them.
		MessageBundles.setLocale(currentLocale);
		
		XMLGuiConfig.setLocale(currentLocale);
		
		XMLGuiConfig.setStyleBundle(MessageBundles.getStyleBundle());
    	
		XMLGuiConfig.setBundle(MessageBundles.getMessagesBundle());
    	
		XMLGuiConfig.setJarBundle(MessageBundles.getSkinBundle());

		WidgetLocalizer.localize(widgetPanel);
		
		if (header != null) {
			
			header.selectLanguage(currentLocale, defaultLocale);
		}
		
		// Dealer info for the navigation label is set only when that label exists and the layer
		// has a root.
		if (navigation.getInfoLabel() != null && layerData.getRoot() != null) {
			
			DealerInfo.setDealerInfo(navigation.getInfoLabel(), layerData.getDealer());
		
		}
		
		navigation.refreshLayout();
		
		if (weatherPanel != null) {
			weatherPanel.refresh();
		}
		
		DealerInfo.setDealerInfos(infoLabels, layerData.getDealer());
	}
	
	final class LanguageListener implements TextConsumer {
		
		private MenuScreenController owner;

		private LanguageListener() {
			owner = MenuScreenController.this;
		}

		@Override
		public final void accept(String lang) {
			
			// Accepts "lang" or "lang_COUNTRY". Without a country, the shown locale takes the
			// country of the layer's current locale, while layerData gets the default locale's
			// country; for "en" with both set to ru_RU, the result is en_RU.
			String[] split = lang.split("_");
			
			Locale nLocale = new Locale(split[0],
					split.length > 1 ? split[1] : owner.layerData.getLocale().getCountry());
			
			owner.currentLocale = nLocale;
			
			MessageBundles.setLocale(nLocale);
			
			owner.layerData.setLocale(new Locale(split[0],
					split.length > 1 ? split[1] : owner.defaultLocale.getCountry()));
			
			// The configuration is reapplied before listeners are notified, so the screen already
			// shows the new language when they receive the raw string.
			owner.applyConfiguration();
			
			for (MenuLayerListener listener : owner.listeners) {
				
				MenuLayerListener current = listener;
				
				current.onLanguage(lang);
			}
		}
	}
	
	/**
	 * Handles the header offer button by calling onOffer on every layer listener.
	 */
	final class OfferListener2 implements ActionListener {
		
		private MenuScreenController owner;

		private OfferListener2() {
			owner = MenuScreenController.this;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			
			for (MenuLayerListener listener : owner.listeners) {
				
				MenuLayerListener mll = listener;
				
				mll.onOffer();
			}
		}
	}
	
	
	/**
	 * Меняет листенер в кнопке, убирает все предыдущие
	 * @param button
	 * @param actionListener
	 */
	public static void replaceClickListener(ClickButton button,
			ActionListener actionListener) {
		
		// Every existing listener is removed first, so after this call the button holds only the
		// given listener.
		ActionListener[] lisList = button.getActionListeners();
		
		for (ActionListener al : lisList) {
			
			button.removeActionListener(al);
		}

		button.addActionListener(actionListener);
	}
	

}
