/*
 * Shows an informational card-tips screen whose text and background image come from an
 * InfoScreenDescription. The constructor looks up optional icon and text widgets in the content
 * panel and attaches a SimpleActionListener named Exit to the navigation exit button, if there is
 * one. setListener hands the screen listener to that exit listener. init sets the locale and
 * banner, then fills the widgets while the panel is hidden.
 */
package ru.torteza.skin.smoke.content.screens;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.syvovio.gui.ImageIconFactory;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.content.universal.BaseScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;

public final class CardTipsScreen extends BaseScreen {

	private Panel iconPanel;
	private Label textLabel;
	private SimpleActionListener exitListener;
	

    public CardTipsScreen() throws Exception {
        super("CardTipsScreen");
        // The later null checks let either widget be absent from the layout.
        iconPanel = Panel.findOptionWidgetInParent("iconPanel", contentPanel);
        textLabel = Label.findOptionWidgetInParent("textLabel", contentPanel);
        exitListener = new SimpleActionListener("Exit");
        if (navigation.getExitButton() != null) navigation.getExitButton().addActionListener(exitListener);
       
    }
	@Override
	public void init(ScreenDescription screenDescription, ScreenInit screenInit) throws InitException {
		super.init(screenDescription, screenInit);
        try {
			MessageBundles.setLocale(screenInit.getLocale());
            BannerPlacer.placeBanner(imagePanel, screenInit.getService(), menuRedirectListener,
            		true, "INFO", "TOP");
            // The panel stays hidden while its content is replaced. If any later step throws,
            // control jumps to the catch, and the panel is never made visible again.
            panel.setVisible(false);
            log.info("Open CardTipsScreen");
            
            // установка надписи и изображения
			if(!(screenDescription instanceof InfoScreenDescription)) {
				// Any other description type is rejected. The catch below reports this
				// InitException through ProblemNotifier instead of letting it propagate.
				throw new InitException("Needs for InfoScreenDescription");
			}
			InfoScreenDescription isd = (InfoScreenDescription) screenDescription;
			String info = isd.getInfo();
			// Null or empty info leaves the label with its layout text.
			if (textLabel != null && info != null && !info.isEmpty()) {
				JLabel txt = (JLabel) textLabel.getWidget();
				txt.setText(info);
			}
			
			String icon = isd.getImage();
			// Null or empty image name leaves the panel's background unchanged.
			if (iconPanel != null && icon != null && !icon.isEmpty()) {
				ImageIcon ii = ImageIconFactory.getIcon(icon);
				iconPanel.setBgImageIcon(ii);
			}
            
            
			
			panel.setVisible(true);
        } catch (Exception e) {
        	ProblemNotifier.notifyError(e);
        }
		
	}
	@Override
	public void setListener(ScreenListener listener) {
        if (exitListener != null) exitListener.setListener(listener);
	}
	@Override
	public KeyboardListener getKeyboardListener() {
		// This screen accepts no keyboard input, so it returns null here and for the action
		// notifier.
		return null;
	}
	@Override
	public ActionNotifier getActionNotifier() {
		return null;
	}

}
