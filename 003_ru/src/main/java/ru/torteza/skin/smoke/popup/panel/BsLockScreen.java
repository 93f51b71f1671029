/*
 * Lock screen that shows an upper-cased message with a banner and turns mouse releases over its
 * content into numbered zone clicks for the listener. The constructor registers a single mouse
 * listener instance on both the content panel and the info label, so a release over either maps to
 * the same zones.
 */
package ru.torteza.skin.smoke.popup.panel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;

import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui.screen.popup.lock.LockScreenClick;
import ru.torteza.gui.screen.popup.lock.LockScreenListener;
import ru.torteza.skin.smoke.content.universal.BaseScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;

public class BsLockScreen extends BaseScreen implements LockScreen {
    private JLabel infoLabel;
    private LockScreenListener listener;


    public BsLockScreen() throws Exception {
        super("Lock", true, false);
        LocalMouseLisener localMouseLisener = new LocalMouseLisener();
        this.contentPanel.getWidget().addMouseListener(localMouseLisener);
        // The info label is looked up as a required component and gets the shared listener as
        // well.
        this.infoLabel = (JLabel) Widget.findComponentInParent("infoLabel", this.contentPanel);
        this.infoLabel.addMouseListener(localMouseLisener);
    }

    public void setText(String text) {
        // The banner is placed again on every call, with the menu redirect listener attached.
        BannerPlacer.placeBanner(imagePanel, null, menuRedirectListener, true, "LOCK", "TOP");
        if (infoLabel != null) {
            // Plain text is wrapped in a centred HTML paragraph and upper-cased in the bundle
            // locale; null, or text that already contains "<html>", is set unchanged.
            if (text != null && !text.contains("<html>"))
                infoLabel.setText("<html><p align='center'>" + text.toUpperCase(MessageBundles.getLocale()));
            else
                infoLabel.setText(text);
        }
    }

    public void setListener(LockScreenListener listener) {
        this.listener = listener;
    }

    private class LocalMouseLisener extends MouseAdapter {
        public void mouseReleased(MouseEvent e) {
            // панель делится на шесть зон: три в верхней половине и три в нижней
            JPanel panel = (JPanel) contentPanel.getWidget();
            int h = panel.getHeight();
            int w = panel.getWidth();
            // Screen coordinates give the position relative to the content panel even when the
            // release happened over the info label, whose event coordinates start at the label's
            // own corner.
            int x = e.getLocationOnScreen().x - panel.getLocationOnScreen().x;
            int y = e.getLocationOnScreen().y - panel.getLocationOnScreen().y;
            int area = 0;
            // Example: for a 600 by 400 panel, a release at x 250, y 300 falls in the bottom half
            // (300 is at least 200) and the middle column (250 lies between 200 and 400), giving
            // area 5.
            if (y < h / 2) {
                if (x < w / 3)
                    area = 1;
                else if (x < w * 2 / 3)
                    area = 2;
                else
                    area = 3;
            } else {
                if (x < w / 3)
                    area = 4;
                else if (x < w * 2 / 3)
                    area = 5;
                else
                    area = 6;
            }
            // With no listener set, the click is dropped.
            if (area > 0 && listener != null)
                listener.onAreaClick(new LockScreenClick(area));
        }
    }

}
