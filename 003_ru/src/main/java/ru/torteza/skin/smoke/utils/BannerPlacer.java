/*
 * Picks an advertisement for the current skin, a place and an optional service, renders it as an
 * image label in a panel, and schedules its replacement. showBanner can clear the scheduler queue,
 * collects the ids of shown banners, and adds a BannerTask so that BannerScheduler calls
 * showBanner again when the display time runs out. placeBanner wraps it with a fallback place and
 * records one show statistic for the collected ids.
 */
package ru.torteza.skin.smoke.utils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.syvovio.gui.util.XmlguiImageStore;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.content.BannerRedirectListener;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.SmokeSkin;

public final class BannerPlacer {

   /**
    * Returns the filled panel, or null in any of these cases: no advertisement is found, its
    * content is not an image, or the image cannot be loaded. Any exception is also turned into
    * null after being passed to ProblemNotifier, so it does not propagate. panelRecSize is the
    * size the image is fetched at.
    */
   public static JPanel showBanner(ImagePanel panelTarget, Service service, String place, Dimension panelRecSize, BannerRedirectListener li, List<Integer> bannerIds,
                                   boolean clearQueue) {
      Logger log = Logger.getLogger("adv");
      try {
         // Callers placing a fresh banner pass true to drop pending rotations; the scheduler's own
         // re-display passes false.
         if (clearQueue) {
            BannerScheduler.getInstance().clearTasks();
         }
         log.info("Требуется баннер по интерфейсу: "+ SmokeSkin.getSkinCode()+", место: "+place+", сервис: "+(service != null ? service.getId() : null));
         AdvDescription adv = AdvExtractor.getInstance().extract(SmokeSkin.getSkinCode(),
            place, service != null ? service.getId() : null);
         log.info("Показываю баннер в "+place+": "+adv);
         if (adv == null) {
            return null;
         }
         if (adv.getContentType() == ContentType.Image) {
            ImageIcon icon;

            // URLs ending in gif are loaded directly as an icon. Others come back as an Image and
            // are wrapped, and a null image leaves icon null, so nothing is shown.
            if (adv.getBanner().getUrl().endsWith("gif")) {
               icon = XmlguiImageStore.getInstance()
                  .getGIFBannerBySize(adv.getBanner().getUrl(), panelRecSize.width, panelRecSize.height);
            } else {
               Image img = XmlguiImageStore.getInstance()
                  .getBannerBySize(adv.getBanner().getUrl(), panelRecSize.width, panelRecSize.height);
               icon = img != null ? new ImageIcon(img) : null;
            }

            if (icon != null) {
               JLabel l = new JLabel(icon);

               // A null target gets a new ImagePanel; otherwise the previous banner is removed, so
               // rotations replace labels rather than stack them.
               if (panelTarget == null) {
                  panelTarget = new ImagePanel(); //создаем панель
               } else {
                  panelTarget.removeAll();
               }

               panelTarget.setOpaque(false);
               l.setOpaque(false);
               panelTarget.setImage(null, false);
               l.setLayout(new BorderLayout());

               // A TableLayout needs a constraint for cell 0,0 filled both ways; any other layout
               // gets the BorderLayout center constraint.
               if (panelTarget.getLayout() instanceof TableLayout) {
                  panelTarget.add(l, "0,0,f,f");
               } else {
                  panelTarget.add(l, BorderLayout.CENTER);
               }

               if (li != null) {
                  if (adv.getBanner() != null && (adv.getBanner().getIdReferService() != null || adv.getBanner().getLabel() != null)) {
                     l.addMouseListener(new BannerMouseListener(adv.getBanner(), li));
                  }
               }
               if (adv.getBanner() != null) {
                  // Schedules the next display. showTime is taken in seconds and converted to
                  // milliseconds, so 15 becomes 15000; without it the banner stays 30000 ms.
                  BannerScheduler.getInstance().addTask(new BannerTask(System.currentTimeMillis(),
                     adv.getBanner().getShowTime() != null ? adv.getBanner().getShowTime() * 1000 : 30 * 1000,
                     panelTarget, service, place, panelRecSize, li, adv.getBanner().getId()));
               }
               if (bannerIds != null) {
                  bannerIds.add(adv.getBanner().getId());
               }
               panelTarget.revalidate();
               panelTarget.repaint();

               return panelTarget;
            }
         }
         return null;
      } catch (Exception e) {
         ProblemNotifier.notifyError(e);
         return null;
      }
   }

   public static void placeBanner(ImagePanel bPanel, Service service, BannerRedirectListener bannerRedirectListener, boolean clearTasks, String place,
                                  String defaultPlace) {
      if (bPanel == null) {
         Logger.getLogger("gui").error("bannerPanel for place '" + place + "' is empty");
         return;
      }
      BannerScheduler.getInstance().clearTasks();
      List<Integer> bi = new LinkedList<>();
      JPanel bannerPanel = showBanner(bPanel, service, place, bPanel.getPreferredSize(),
         bannerRedirectListener, bi, true);
      // If the main place yields nothing, the default place is tried in the same panel, and the id
      // of whichever banner was shown ends up in bi.
      if (bannerPanel == null) {
         showBanner(bPanel, service, defaultPlace, bPanel.getPreferredSize(), bannerRedirectListener, bi, true);
      }
      AppEnvironment.getInstance().addAdvEvent(bi, AdvStatisticType.BannerShow);
   }
}
