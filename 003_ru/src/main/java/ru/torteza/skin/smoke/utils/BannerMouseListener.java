/*
 * Turns a press on a banner into a redirect through the listener, then records a banner-click
 * statistic for that banner's id. BannerPlacer attaches it only when the banner has a service
 * reference or a label.
 */
package ru.torteza.skin.smoke.utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.BannerRedirectListener;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Banner;

public class BannerMouseListener extends MouseAdapter {

   private final Banner banner;
   private final BannerRedirectListener listener;

   public BannerMouseListener(Banner banner, BannerRedirectListener listener) {
      this.banner = banner;
      this.listener = listener;
   }


   @Override
   public void mousePressed(MouseEvent e) {
      // A service reference wins over a label; with neither, the press does nothing and no click
      // is recorded.
      if (listener != null && banner != null) {
         if (banner.getIdReferService() != null) {
            listener.onRedirect(banner.getIdReferService(), banner.getId());
             AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
         } else if (banner.getLabel() != null) {
            listener.toLabel(banner.getLabel(), banner.getId());
             AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
         }
      }
   }
}
