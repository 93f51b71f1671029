/*
 * Rubric submenu layer that lays out menu items on the ClickButtons of the "HotKeys" panel, with
 * one screen per panel-full of items. It places the RUBRIC top banner, shows back only under a
 * root, and its exit listener calls onExit on every registered layer listener.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.screen.menu.listeners.CommonButtonListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.utils.BannerPlacer;

public final class RubricLayer extends MenuScreenController {

	/**
	 * Swing panel behind the "HotKeys" widget; its component count is the number of items per
	 * screen.
	 */
	private final JPanel hotKeysPanel;

	private final class RubricExitListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			for (MenuLayerListener listener : listeners) {
				listener.onExit();
			}
		}
	}

	public RubricLayer(String fileName) throws Exception {
		super(fileName);
		Panel servicesWidgetPanel = (Panel) widgetPanel.getWidget("HotKeys");
		servicesWidgetPanel.updateLayout();
		hotKeysPanel = (JPanel) servicesWidgetPanel.getWidget();

		navigation.setNextVisible(false);
		navigation.setBackVisible(false);
		navigation.setBackVisible(false);
		panel.setVisible(true);
	}

	@Override
	public final void initLayer(LayerData nData) {
		super.initLayer(nData);
		try {
			BannerPlacer.placeBanner(backgroundImage, null, redirectListener, true, "RUBRIC",
					"TOP");

			navigation.selectPage(0);
			// Back is shown only when the layer data has a root.
			navigation.setBackVisible(nData.getRoot() != null);
			navigation.setExitActionListener(new RubricExitListener(), true);
		} catch (Exception e) {

			ProblemNotifier.notifyError(e);
		}
	}

	@Override
	protected final void applyConfiguration() {
		super.applyConfiguration();
		// After the configuration is applied, the current screen is rebound.
		this.showScreen(currentScreen);
	}

	@Override
	protected final int getScreenCount() {
		// Rounds up, e.g. 13 items with 6 buttons gives 2 full screens plus 1 partial screen, 3 in
		// all.
		int size = menuItems.size() / hotKeysPanel.getComponentCount();
		if (menuItems.size() % hotKeysPanel.getComponentCount() > 0)
			size++;
		return size;
	}

	@Override
	protected final void showScreen(int currentScreen) {
		// Buttons are rebound while the panel is hidden; it is shown again at the end even when
		// nothing was bound.
		hotKeysPanel.setVisible(false);
		int idx = 0;
		CommonButtonListener cbl = new CommonButtonListener(listeners);
		// Nothing is bound without a root, so the buttons keep their earlier content.
		if (layerData.getRoot() != null && hotKeysPanel.getComponents() != null
				&& hotKeysPanel.getComponents().length > 0) {
			for (Component hotItem : hotKeysPanel.getComponents()) {
				// Matches the exact class, so ClickButton subclasses are skipped and use no item
				// index.
				if (ClickButton.class.equals(hotItem.getClass())) {
					int index = idx + currentScreen * hotKeysPanel.getComponentCount();
					ClickButton button = (ClickButton) hotItem;
					Button widgetButton = (Button) button.getClientProperty("widget");
					if (widgetButton != null) {
						widgetButton.setSelected(false);
					}
					// Each button is reset to enabled and visible, and is hidden again only past
					// the end of the list. bindMenuItem can still disable it from its state.
					button.setEnabled(true);
					button.setVisible(true);

					if (menuItems.size() <= index) {
						button.setEnabled(false);
						button.setVisible(false);
					} else {
						Object obj = menuItems.get(index);

						if (obj instanceof ServiceType) {
							ServiceType st = (ServiceType) obj;
							ButtonBinder.bindService(button, st, layerData.getLocale());
							replaceClickListener(button, cbl);
						} else if (obj instanceof MenuItem) {
							MenuItem mi = (MenuItem) obj;
							MenuItemState mis = StateUtil.getState(mi,
									layerData.getMenuItemStates());
							ButtonBinder.bindMenuItem(button, mi, mis, layerData.getLocale());
							replaceClickListener(button, cbl);
						}
						idx++;
					}
				}
			}
		}
		hotKeysPanel.setVisible(true);
	}
}
