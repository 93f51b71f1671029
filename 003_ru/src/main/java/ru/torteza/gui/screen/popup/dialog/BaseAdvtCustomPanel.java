/*
 * Fills an AdvtDialogPanel with a message, a banner and one button per displayed user case, and
 * reports the chosen UserCase to a PanelListener. Each button keeps its case in the "case" client
 * property. Pressing a button disables it and passes that case on. A press on the banner goes
 * through the same LocalActionListener path with UserCase.Cancel. init may be called again, and it
 * replaces the banner's previous LocalMouseListener.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;

public class BaseAdvtCustomPanel implements CustomPanel {

	private AdvtDialogPanel dialogPanel;

	private PanelListener listener;

	public BaseAdvtCustomPanel(AdvtDialogPanel panel) {
		if (panel == null) {
			throw new IllegalArgumentException("Нуждаюсь в PinCodePanel");
		}
		this.dialogPanel = panel;

	}

	/**
	 * The banner comes from image when it is non-null, otherwise from gifImage placed in a JLabel.
	 */
	public void init(DialogType type, String message, DisplayedUserCase[] cases, Image image, ImageIcon gifImage) {
		if (type == null) {
			throw new IllegalArgumentException("Нуждаюсь в DialogType");
		}
		dialogPanel.setMessage(message);

		ImagePanel bannerPanel = dialogPanel.getBannerPanel();
		if (image != null) {
			// Both branches hide and empty the banner before refilling it, so a gif label left by
			// an earlier call does not stay behind.
			bannerPanel.setVisible(false);
			bannerPanel.removeAll();
			bannerPanel.setImage(image, false);
			bannerPanel.setVisible(true);
		} else {
            bannerPanel.setVisible(false);
            bannerPanel.removeAll();
            // The image is cleared so that only the gif label shows.
            bannerPanel.setImage(null, false);
			bannerPanel.add(new JLabel(gifImage));
			bannerPanel.setVisible(true);
		}

		// Listeners from earlier init calls are removed so that one banner press sends Cancel once
		// rather than once per init.
		for (MouseListener oldListener : bannerPanel.getMouseListeners()) {
			if (oldListener instanceof LocalMouseListener) {
				bannerPanel.removeMouseListener(oldListener);
			}
		}
		bannerPanel.addMouseListener(new LocalMouseListener());

		// When cases is null no buttons are created, and the banner press is the only way to
		// answer.
		if (cases != null) {
			for (DisplayedUserCase userCase : cases) {
				ClickButton button = dialogPanel.createButton(userCase.getText());
				button.putClientProperty("case", userCase.getUserCase());
				button.addActionListener(new LocalActionListener());
			}
		}

	}

	@Override
	public JPanel getPanel() {
		return dialogPanel.getPanel();
	}

	@Override
	public void setListener(PanelListener listener) {
		this.listener = listener;
	}

	private class LocalActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof ClickButton) {
				ClickButton button = (ClickButton) e.getSource();
				// Disabling the button before notifying keeps repeated clicks on it from reporting
				// again.
				button.setEnabled(false);
				if (listener != null) {
					listener.onUserAction((UserCase) button.getClientProperty("case"));
				}
			}
		}
	}
	
	// Pressing on the banner acts as a click on a hidden Cancel button
	private class LocalMouseListener implements MouseListener {

		/**
		 * This button is never shown; only its client property and action listener are used. Once
		 * LocalActionListener has disabled it, doClick no longer fires, so each installed listener
		 * sends Cancel at most once.
		 */
		private ClickButton dataButton = new ClickButton();
		
		public LocalMouseListener() {
			dataButton.putClientProperty("case", UserCase.Cancel);
			dataButton.addActionListener(new LocalActionListener());
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			Logger.getLogger("start").info("mouseClicked");
		}

		@Override
		public void mousePressed(MouseEvent e) {
			Logger.getLogger("start").info("mousePressed");
			// The action happens on press; clicked and released only log.
			dataButton.doClick();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Logger.getLogger("start").info("mouseReleased");
		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}
		
	}

}
