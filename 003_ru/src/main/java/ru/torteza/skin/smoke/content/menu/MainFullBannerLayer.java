/*
 * Main-menu variant of HotKeyMenuScreen. It adds the MAIN top banner, the dealer's work time, the
 * dealer's name and a support line, and fills the groups panel's buttons page by page from
 * menuItems. Buttons are rebound and their listeners replaced on each page change.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.listeners.CommonButtonListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.content.universal.binding.DealerInfo;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class MainFullBannerLayer extends HotKeyMenuScreen {

	/**
	 * Found by the option widget name "infoTimeSupportLabel"; it stays null when the layout has no
	 * such widget, and the work-time step is then skipped.
	 */
	private JLabel infoTimeLabel;

	private JLabel dealerNameLabel;

	public MainFullBannerLayer(String fileName, boolean addHotToMax) throws Exception {
		super(fileName, addHotToMax);

	}

	@Override
	public final void initLayer(LayerData nData) {
		super.initLayer(nData);
		/* основной баннер */
		BannerPlacer.placeBanner(backgroundImage, null, redirectListener, true, "MAIN", "TOP");
		/* время работы саппорта */
		Widget w = null;
		// The two dealer labels are optional. Each is filled only when both its widget and a
		// dealer are present.
		if ((w = Widget.findOptionWidgetInParent("infoTimeSupportLabel", widgetPanel)) != null) {
			infoTimeLabel = (JLabel) w.getWidget();
		}

		if (infoTimeLabel != null && layerData.getDealer() != null) {
			DealerInfo.setWorkTimeInfo(infoTimeLabel, layerData.getDealer());
		}

		/* имя диллра */
		if ((w = Widget.findOptionWidgetInParent("infoDealerNameLabel", widgetPanel)) != null) {
			dealerNameLabel = (JLabel) w.getWidget();
		}

		if (dealerNameLabel != null && layerData.getDealer() != null) {
			dealerNameLabel.setText(layerData.getDealer().getName());
		}

		if (layerData.getDealer() != null) {
			// The support line is wrapped in centered HTML and shown only for a known dealer, yet
			// the info label is made visible in every case.
			navigation.getInfoLabel().setText(
					"<html><p align='center'>" + MessageBundles.getMessage("support") + " "
							+ layerData.getDealer().getSupport());
		}
		navigation.setInfoLabelVisible(true);
	}

	@Override
	protected final void showScreen(int currentScreen) {
		try {
			super.showScreen(currentScreen);

			navigation.selectPage(currentScreen);
			int idx = 0;
			CommonButtonListener cbl = new CommonButtonListener(listeners);
			// The first item of the page is the page number times the component count of hotPanel,
			// e.g. page 2 with 6 components starts at item 12.
			int currentGroupCount = currentScreen * hotPanel.getComponentCount();
			for (int i = 0; i < groupsPanel.getChildCount(); i++) {
				if (groupsPanel.getChild(i) instanceof Button) {
					Button hotItem = (Button) groupsPanel.getChild(i);
					IconLabelButton button = (IconLabelButton) hotItem.getWidget();
					Button widgetButton = (Button) button.getClientProperty("widget");
					if (widgetButton != null) {
						widgetButton.setSelected(false);
					}
					// All old action listeners are removed before the bounds check, so hidden
					// buttons keep no action from an earlier page.
					ActionListener[] oldListeners = button.getActionListeners();
					for (ActionListener al : oldListeners) {
						button.removeActionListener(al);
					}
					// A button is filled only while items remain and its name is not a
					// cell-template key. idx grows only for filled buttons, so skipped template
					// children do not use up an item.
					if (idx + currentGroupCount < menuItems.size()
							&& !groupsPanel.getCellTemplatesMap().keySet().contains(hotItem.getName())) {
						Object obj = menuItems.get(idx + currentGroupCount);
						if (obj instanceof ServiceType) {
							ServiceType st = (ServiceType) obj;
							ButtonBinder.bindServiceToButton(button, st, currentLocale);
							SkinUiUtils.replaceActionListener(button, cbl);
						} else if (obj instanceof MenuItem) {
							MenuItem mi = (MenuItem) obj;
							MenuItemState mis = StateUtil.getState(mi, layerData.getMenuItemStates());
							ButtonBinder.bindMenuItemToLabelButton(button, mi, mis, currentLocale);
							SkinUiUtils.replaceActionListener(button, cbl);
						}
						button.setVisible(true);
						idx++;

					} else {
						button.setVisible(false);
					}

				}
			}
		} catch (Exception e) {

			// The error is reported, and the navigation updates below still run.
			ProblemNotifier.notifyError(e);
		}

		navigation.setInfoLabelVisible(true);

		JPanel componentsPanel = (JPanel) navigation.getPagesNavigationPanel().getWidget();
		if (componentsPanel != null) {
			// Back and next are shown when the page-navigation panel holds more than one
			// component; otherwise their visibility is left unchanged.
			double size = componentsPanel.getComponents().length;
			if (size > 1) {
				navigation.setBackVisible(true);
				navigation.setNextVisible(true);

			}

		}

	}

}
