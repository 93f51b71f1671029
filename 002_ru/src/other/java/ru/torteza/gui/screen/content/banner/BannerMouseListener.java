/*
 * Handles a press on a banner by trying three things in order: a redirect to the banner's service,
 * then a jump to its label, then replacing the banner panel's content with the popup component.
 * Only the two redirect cases are counted as a click in the statistics.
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

    public BannerMouseListener(Banner banner, RedirectListener listener, JComponent popupBanner, JPanel parentPanel) {
        this.banner = banner;
        this.listener = listener;
        this.popupBanner = popupBanner;
        this.parentPanel = parentPanel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Both redirects need a listener; without one the press falls through to the popup case.
        if (listener != null && banner.getIdReferService() != null) {
            listener.onRedirect(banner.getIdReferService());
            AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
        } else if (listener != null && banner.getLabel() != null) {
            listener.toLabel(banner.getLabel());
            AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
        } else if (popupBanner != null) {
            // The panel is hidden during the swap and shown again afterwards. The removed banner
            // takes this handler with it, so nothing here handles clicks on the popup.
            parentPanel.setVisible(false);
            parentPanel.removeAll();
            parentPanel.add(popupBanner);
            parentPanel.setVisible(true);
        }
    }
}
