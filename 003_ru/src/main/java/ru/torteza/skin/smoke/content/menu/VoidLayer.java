/*
 * Placeholder "Void" layer that shows a localized message in infoLabel and a language header with
 * the service button hidden. When navigation exists, it adds an exit button whose listener calls
 * onExit on every registered listener.
 */
package ru.torteza.skin.smoke.content.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.skin.smoke.content.header.HeaderLanguageScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class VoidLayer extends MenuScreenController {

	private JLabel infoLabel;

	private final class VoidExitListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			for (MenuLayerListener listener : listeners) {
				listener.onExit();
			}
		}
	}

	public VoidLayer() throws Exception {
		super("Void");
		// Starts a new HashSet, so a listener added twice is notified once; addListener ignores
		// null.
		listeners = new HashSet<MenuLayerListener>();
		infoLabel = (JLabel) Widget.findComponentInParent("infoLabel", widgetPanel);
		header = new HeaderLanguageScreen((Panel) widgetPanel.getWidget("Header"), null, null);
		if (header.getServiceHeaderButton() != null) {
			header.getServiceHeaderButton().setVisible(false);
		}
		// Without navigation there is no exit button.
		if (navigation != null) {
			navigation.addExitActionListener(new VoidExitListener());
			navigation.setExitVisible(true);
		}
	}

	@Override
	public final void initLayer(LayerData nData) {
		super.initLayer(nData);
		// Sets the shared MessageBundles locale before the lookup so the message follows the
		// layer's locale.
		MessageBundles.setLocale(nData.getLocale());
		infoLabel.setText(MessageBundles.getMessage("Screen.mainmenu.void"));
	}

	@Override
	public final void addListener(MenuLayerListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public final JPanel getPanel() {
		return panel;
	}
}
