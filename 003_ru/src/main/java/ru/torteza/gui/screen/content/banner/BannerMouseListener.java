/*
 * Handles a press on a banner. A redirect to a referenced service takes priority, then a jump to a
 * label, and each of these records a click event. Otherwise, when a popup component exists, it
 * replaces the parent panel's content.
 */
package ru.torteza.gui.screen.content.banner;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Banner;

public class BannerMouseListener extends MouseAdapter {
    private Banner banner;
    private RedirectListener listener;
    private JComponent popupBanner;
    private JPanel parentPanel;

    public BannerMouseListener(Banner banner, RedirectListener listener, JComponent popupBanner,
                               JPanel parentPanel) {
        this.banner = banner;
        this.listener = listener;
        this.popupBanner = popupBanner;
        this.parentPanel = parentPanel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        //переход всегда важнее
        if (listener != null && banner.getIdReferService() != null) {
            // Redirect and label both need a listener; with a null listener, a press falls through
            // to the popup branch.
            listener.onRedirect(banner.getIdReferService());
            AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
        } else if (listener != null && banner.getLabel() != null) {
            listener.toLabel(banner.getLabel());
            AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
        } else {
            if (popupBanner != null) {
                // The swap removes the component that carries this listener, so later presses on
                // the popup are not handled here. No click event is recorded for popups.
                parentPanel.setVisible(false);
                parentPanel.removeAll();
                parentPanel.add(popupBanner);
                parentPanel.setVisible(true);
            }
        }
    }
}
