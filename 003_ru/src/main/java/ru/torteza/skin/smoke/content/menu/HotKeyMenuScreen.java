/*
 * Drives a menu screen made of a strip of hotkey buttons above a paged grid of service-group and
 * menu-item buttons, both rebuilt from the current layer data. initLayer stores the root service
 * types before delegating to the base class, whose initLayer computes the page count and then
 * calls applyConfiguration, which here re-renders the current page through showScreen. Each
 * showScreen call first rebinds the hotkeys via refreshHotKeys, then binds this page's slice of
 * menuItems onto the grid buttons and drops their old click listeners. Clicks reach the registered
 * MenuLayerListener set through CommonButtonListener or through the nested listener classes.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.DataButtonListener;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.screen.menu.listeners.CommonButtonListener;
import ru.torteza.gui.utils.menu.ComplexMenuItem;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

/**
 * Экран домашней страницы.
 */
public class HotKeyMenuScreen extends MenuScreenController {
	
	/**
	 * Swing panel behind the Groups widget; its component count is used as the number of grid
	 * slots per page.
	 */
	protected JPanel hotPanel;
	private JPanel hotKeysPanel; 
	protected Panel groupsPanel; 
	/**
	 * Flag passed to MenuCommissionUtils.getEnabledMenuItems when choosing commission items for
	 * the hotkeys.
	 */
	private final boolean addHotToMax;
	/**
	 * Shared click target for hotkeys bound to root menu items; it forwards the clicked item to
	 * every layer listener.
	 */
	private final MenuItemButtonListener hotKeyOfferListener;
	
	/**
	 * Root service types captured in initLayer; null until then, which makes getScreenCount return
	 * 0.
	 */
	private ServiceType[] rootTypes;

	public HotKeyMenuScreen(String fileName, boolean autoSub) throws Exception {
		
		super(fileName);
		
		addHotToMax = autoSub;
		
		hotKeyOfferListener = new MenuItemButtonListener();
		
		// The HotKeys and Groups widgets are required by the layout; if either is missing, the
		// constructor fails here.
		hotKeysPanel = (JPanel) widgetPanel.getWidget("HotKeys").getWidget();
		
		((Panel) widgetPanel.getWidget("HotKeys")).updateLayout();
		
		groupsPanel = (Panel) widgetPanel.getWidget("Groups");
		
		hotPanel = (JPanel) groupsPanel.getWidget();
		
		((Panel) widgetPanel.getWidget("Groups")).updateLayout();
		
		// The spare button triggers offers and the search button opens payment status; both are
		// wired once for the life of the screen.
		navigation.addSpareActionListener(new HotKeyOfferListener());
		
		navigation.addSearchActionListener(new PaymentStatusListener());

		panel.setVisible(true);

	}

	@Override
	public void initLayer(LayerData nData) {
		
		// Must be stored before super.initLayer, because that call already runs getScreenCount
		// through updateScreenButtons, and getScreenCount reads this field.
		rootTypes = nData.getRoot().getTypes();
		
		super.initLayer(nData);
		
		try {
			// Banner failures are reported instead of thrown, so the layer still opens.
			BannerPlacer.placeBanner(backgroundImage, null, redirectListener, true, "MAIN", "TOP");
		} catch (Exception ex) {
			ProblemNotifier.notifyError(ex);
		}
		
	}
	
	@Override
	protected void showScreen(int currentScreen) {
		
		try {
			
			refreshHotKeys();

			navigation.selectPage(currentScreen);
			
			CommonButtonListener cbl = new CommonButtonListener(listeners);
			
			// Index of the first item on this page: with 8 grid components and currentScreen 2 it
			// is 16.
			final int startIndex = currentScreen * hotPanel.getComponentCount();
			
			int ind = 0;
			
			// Only Button children take part, and ind counts only the buttons actually filled, so
			// skipped template cells do not consume items.
			for (int i = 0; i < groupsPanel.getChildCount(); i++) {
				
				if (groupsPanel.getChild(i) instanceof Button) {
					
					Button hotItem = (Button) groupsPanel.getChild(i);

					ClickButton button = (ClickButton) hotItem.getWidget();

					Button widgetButton = (Button) button.getClientProperty("widget");

					if (widgetButton != null) {
						widgetButton.setSelected(false);
					}

					// Every old listener is removed up front, so a button hidden below keeps no
					// click handler from a previous page.
					ActionListener[] lisList = button.getActionListeners();

					for (ActionListener al : lisList) {
						button.removeActionListener(al);
					}

					// A slot is filled while items remain and its widget name is not one of the
					// panel's cell templates; every other slot is hidden.
					if (ind + startIndex < menuItems.size() && 
							!groupsPanel.getCellTemplatesMap()
							.keySet().contains(hotItem.getName())) {
						
						Object obj = menuItems.get(ind + startIndex);
						
						if (obj instanceof ServiceType) {
							
							ServiceType st = (ServiceType) obj;
							
							Locale locale = currentLocale;
							
							Object boundItem = button.getClientProperty("item");
							
							// icon and text are rebound only when the button shows another service
							if (!(boundItem instanceof ServiceType) || !st.equals((ServiceType) boundItem)) {
								
								String image = st.getImage();
								
								String name = RefsHelper.get(st, locale).getName();
								
								button.setIcon(XmlguiImageStore.getInstance().getIcon("/icon/group/" + image));
								
								SkinUiUtils.setWrappedButtonText(button, name);
								
							} else if (!locale.equals((Locale) button.getClientProperty("lang"))) {
								
								// Same service as before: only the text is rewrapped, and only
								// when the locale stored on the button differs from the current
								// one.
								SkinUiUtils.setWrappedButtonText(button, RefsHelper.get(st, locale).getName());
							}
							
							// The item and locale are remembered on the button so the next call
							// can skip rebinding buttons whose content is unchanged.
							button.putClientProperty("item", st);
							
							button.putClientProperty("lang", locale);
							
							// A null blocked flag counts as not blocked.
							button.setEnabled(!Boolean.TRUE.equals(st.getBlocked()));
							
							SkinUiUtils.replaceActionListener(button, cbl);

						} else if (obj instanceof MenuItem) {
							
							MenuItem mi = (MenuItem) obj;
							
							MenuItemState mis = StateUtil.getState(mi, layerData.getMenuItemStates());

							ButtonBinder.bindMenuItem(button, mi, mis, currentLocale);
							
							SkinUiUtils.replaceActionListener(button, cbl);
						}

						// Buttons without an icon use the widget's no-image position for both
						// alignment and text position when it is set (non-negative); otherwise the
						// widget's configured padding and alignment properties are applied.
						if (button.getIcon() == null && (hotItem.getTextHPositionNoImage() >= 0)) {
							
							button.setHorizontalAlignment(hotItem.getTextHPositionNoImage());
							button.setHorizontalTextPosition(hotItem.getTextHPositionNoImage());
						
						} else {
							
							if (hotItem.getProperty("contentPadding") != null) {
								hotItem.setInsideContentPadding((String) hotItem.getProperty("contentPadding"));
							}
							
							if (hotItem.getProperty("contentHAlignment") != null) {
								((ClickButton) hotItem.getWidget()).setHorizontalAlignment(Widget.parsePosition(hotItem.getProperty("contentHAlignment")));
								button.setHorizontalAlignment(Widget.parsePosition(hotItem.getProperty("contentHAlignment")));
								
							}
							
							if (hotItem.getProperty("textHPosition") != null) {
								button.setHorizontalTextPosition(Widget.parsePosition(hotItem.getProperty("textHPosition")));
								((ClickButton) hotItem.getWidget()).setHorizontalTextPosition(
										Widget.parsePosition(hotItem.getProperty("textHPosition")));
							
							}
						}
								
						String cpot = hotItem.getContentPaddingOnlyText();
						
						// Text-only padding is applied only when it has exactly four
						// comma-separated values, for example "4,8,4,8".
						if (button.getIcon() == null && cpot != null && cpot.split(",").length == 4) {
							hotItem.setInsideContentPadding(cpot);
							hotItem.revalidate();
						}
						
						button.setVisible(true);
						
						ind++;
							
				
					} else {
						button.setVisible(false);
					}
				
				}
			}
			
		} catch (Exception ex) {
			// Any binding error is reported and stops the loop, leaving the remaining buttons as
			// they were.
			ProblemNotifier.notifyError(ex);
		}
	}
	
	protected final void refreshHotKeys() {
		
		// The panel is hidden while buttons are rebound and shown again at the end, even when the
		// root is missing.
		hotKeysPanel.setVisible(false);
		
		if (layerData.getRoot() != null && hotKeysPanel.getComponents() != null) {
	            
			CommonButtonListener hkcbl = new CommonButtonListener(this.listeners);
	            
			// Commission items are requested for as many slots as the panel has components.
			List<ComplexMenuItem> itemsList = MenuCommissionUtils.getEnabledMenuItems(addHotToMax, hotKeysPanel.getComponents().length);
			
			List<MenuItem> rootItemsList = MenuCommissionUtils.getEnabledRootItems(layerData);
			
			int i = 0;
			
			for(Component hotItem: hotKeysPanel.getComponents()) {
				
				// Only components whose class is exactly ClickButton are treated as hotkeys;
				// subclasses and other components are skipped and do not advance i.
				if (ClickButton.class.equals(hotItem.getClass())) {
					
					ClickButton button = (ClickButton) hotItem;
					
					Button widgetButton = (Button) button.getClientProperty("widget");
					
					if (widgetButton != null) {
						
		                widgetButton.setSelected(false);
					
					}

					// перебиндинг элементов меню
		            button.setEnabled(true);
		            button.setVisible(true);
	
		            // Commission items fill the first hotkeys, root items the next ones, and the
		            // rest are hidden. With 6 buttons, 2 commission items and 3 root items,
		            // buttons 0-1 get commission items, buttons 2-4 get root items and button 5 is
		            // hidden.
		            if (i < itemsList.size()) {
		            	
		            	MenuItem menuItem;
		            	MenuItemState state;
		                ComplexMenuItem cmi = itemsList.get(i);
		                state = cmi.getState();
		                
		                menuItem = cmi.getMenuItem();
		                
		                ButtonBinder.bindMenuItem(button, menuItem, state, currentLocale);
		                
		                replaceClickListener(button, hkcbl);
		                
		                // A blocked item still advances i, so its button stays hidden and the next
		                // button takes the next item.
		                if (MenuCommissionUtils.isItemBlocked(cmi)) {
	    					button.setEnabled(false);
	    					button.setVisible(false);
	    					
		                }
		                
		    			i++;
		    		
		            } else if (!rootItemsList.isEmpty()) {
		            	
		                int tmpInt;
		                
		                // tmpInt indexes the root list after the commission items; once it runs
		                // past the end, the button is hidden.
		                if ((tmpInt = i - itemsList.size()) < rootItemsList.size()) {
		                	
		                	final MenuItem rootItem = rootItemsList.get(tmpInt);
		                	MenuItemState state = StateUtil.getState(rootItem, layerData.getMenuItemStates());
		                	
		                	ButtonBinder.bindMenuItem(button, rootItem, state, currentLocale);
		                	
		                	// Root-item hotkeys go through hotKeyOfferListener, which calls
		                	// onMenuItem(item, null) on every listener.
		                	replaceClickListener(button, new ActionListener() {
		                		@Override
		                		public void actionPerformed(ActionEvent e) {
		                			hotKeyOfferListener.update(rootItem);
		                		}
		                	});
		                	
		                	if (MenuCommissionUtils.isStateBlocked(state)) {
    	    					button.setEnabled(false);
    	    					button.setVisible(false);
    	    					
			                }

		                	i++;
		                } else {
		                	button.setEnabled(false);
		                	button.setVisible(false);
		                }
		            
		            } else {
		                 // прячем оставшиеся элементы hotkeys, если предложения пусты
		                button.setEnabled(false);
		                button.setVisible(false);
		           }
				}
			}
		}
        // возвращаем на экран hotkeys
		
		hotKeysPanel.setVisible(true);
	}
	
	/**
	 * Общее кол-во экранов.
	 */
	@Override
	protected final int getScreenCount() {

		// Before initLayer there is no data, so there are no pages.
		if (rootTypes == null) {
			return 0;
		}

		// Full pages are counted from rootTypes, and one page is added when menuItems does not
		// divide evenly. With 8 slots, 20 root types and 20 menu items this gives 2 + 1 = 3. The
		// Groups panel needs at least one component, or the division throws.
		int cnt = rootTypes.length / hotPanel.getComponentCount();

		if (menuItems.size() % hotPanel.getComponentCount() > 0) 
			cnt++;
		
		return cnt;
	}
	
	@Override
	protected final void applyConfiguration() {
		
		super.applyConfiguration();
		
        // Re-renders the current page so button texts follow the locale the base class just
        // applied.
        showScreen(currentScreen);
	}

	/**
	 * Handles the spare navigation button by calling onOffer on every layer listener.
	 */
	final class HotKeyOfferListener implements ActionListener {
		
		private HotKeyMenuScreen owner;

		private HotKeyOfferListener() {
				owner = HotKeyMenuScreen.this;
			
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
	 * Opens the payment status provider through the application environment when the search button
	 * is pressed.
	 */
	final class PaymentStatusListener implements ActionListener {
		private HotKeyMenuScreen owner;
		private PaymentStatusListener() {
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			AppEnvironment.getInstance().open(ProviderType.PaymentStatusProvider);
		}
	}
	
	/**
	 * Receives root menu items from hotkey clicks and passes them on to the layer listeners.
	 */
	final class MenuItemButtonListener implements DataButtonListener {
		
		private HotKeyMenuScreen owner;
		
		private MenuItemButtonListener() {
			owner = HotKeyMenuScreen.this;
		}

		private void notifyMenuItem(MenuItem data) {
			
			for (MenuLayerListener listener : owner.listeners) {
				
				MenuLayerListener mll = listener;
				
				mll.onMenuItem(data, null);
			
			}
		
		}

		@Override
		public final void update(Object o) {
			
			// The argument must be a MenuItem; any other type fails with ClassCastException.
			// Listeners receive null as the second argument.
			MenuItem item = (MenuItem) o;
			
			MenuItemButtonListener self = this;
			
			for (MenuLayerListener listener : owner.listeners) {
				
				MenuLayerListener listener1 = listener;
				
				listener1.onMenuItem(item, null);
			}
		
		}
	
	}

}
