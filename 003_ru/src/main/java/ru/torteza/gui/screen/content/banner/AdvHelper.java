/*
 * Builds banner components for a named ad place. It asks AdvExtractor for the banner that matches
 * the current skin, place and service, then fills a panel with a looping video, an animated GIF or
 * a static image. Image banners get a BannerMouseListener when they are clickable, and a
 * BannerManagerTask when they have a show time. BannerManager later rebuilds the same panel by
 * calling getImageBanner again.
 */
package ru.torteza.gui.screen.content.banner;

import java.awt.BorderLayout;
import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.gui.utils.ComponentUtil;
import ru.torteza.reference.service.Service;

public class AdvHelper {
    /**
     * Returns the filled panel, or null when no banner is found or its image can't be loaded. A
     * given target is emptied and reused; otherwise a new panel of width by height is made.
     * bannerIds, if not null, receives the shown banner's id for show statistics. callback is only
     * handed on to the rotation task.
     */
    public static JPanel getImageBanner(JPanel target, Service service, String place, int width, int height,
                                        RedirectListener listener, Runnable callback, List<Integer> bannerIds,
                                        boolean reset) {
        if (reset) {
            // Stops every registered video player and drops all pending rotation tasks, so earlier
            // banners no longer rotate or play.
            BannerManager.getInstance().reset();
        }

        AdvDescription desc;
        // The service id is optional; with a null service, extract receives null in its place.
        if ((desc = AdvExtractor.getInstance().
                extract(ComponentFactory.getInstance().getSkinCode(), place,
                        service != null ? service.getId() : null)) != null && desc.getBanner() != null) {
            // Video banners get neither a click listener nor a rotation task. VideoHelper loops
            // the clip until a reset stops it.
            if (desc.getContentType() == ContentType.Video) {
                JPanel panel = target;
                if (target == null) {
                    panel = ComponentUtil.createJPanelBySize(width, height);
                } else {
                    panel.removeAll();
                }
                panel.setOpaque(false);
                VideoHelper.play(panel, desc.getPath());
                panel.revalidate();

                if (bannerIds != null) {
                    bannerIds.add(desc.getBanner().getId());
                }

                return panel;
            } else if (desc.getContentType() == ContentType.Flash) {

            } else if (desc.getContentType() == ContentType.Image) {
                // The check is case-sensitive, so a URL ending in ".GIF" takes the static-image
                // branch. GIFs go into a JLabel with an ImageIcon so that Swing animates them.
                if (desc.getBanner().getUrl() != null && desc.getBanner().getUrl().endsWith(".gif")) {
                    ImageIcon gifImage;
                    if ((gifImage = ComponentFactory.getInstance().getImageStore().
                            getGIFBannerBySize(desc.getBanner().getUrl(), width, height)) != null) {
                        JPanel panel = target;
                        if (target == null) {
                            panel = ComponentUtil.createJPanelBySize(width, height);
                        } else {
                            panel.removeAll();
                        }
                        //панель должна быть прозрачной
                        panel.setOpaque(false);
                        panel.setLayout(new BorderLayout());
                        JLabel label = new JLabel(ComponentFactory.getInstance().getImageStore().
                                getGIFBannerBySize(desc.getBanner().getUrl(), Integer.valueOf(width),
                                        Integer.valueOf(height)));
                        panel.add(label);
                        panel.revalidate();

                        //если есть переход или лейбл или попап по клику, то включаем
                        if (desc.getBanner().getIdReferService() != null ||
                                desc.getBanner().getLabel() != null ||
                                desc.getBanner().getPopupUrl() != null) {

                            // The popup is built before any click. If it can't be loaded it is
                            // null, and a click with no redirect or label then does nothing.
                            JComponent popupBanner = getPopupBanner(desc.getBanner().getPopupUrl(), width, height);
                            // Here clicks are caught on the label that fills the panel. In the static
                            // branch they are caught on the ImagePanel.
                            label.addMouseListener(new BannerMouseListener(desc.getBanner(), listener, popupBanner,
                                    panel));
                        }

                        if (desc.getBanner() != null && desc.getBanner().getShowTime() != null) {
                            // Show time is in seconds and the task takes milliseconds. A show time
                            // of 5 gives 5000, so the rotator rebuilds this panel on its first
                            // check after more than 5000 ms have passed.
                            BannerManager.getInstance().addTask(new BannerManagerTask(System.currentTimeMillis(),
                                    desc.getBanner().getShowTime() * 1000,
                                    panel, service, place, width, height, listener, callback));
                        }

                        if (bannerIds != null) {
                            bannerIds.add(desc.getBanner().getId());
                        }

                        return panel;
                    }
                } else {
                    Image image;
                    if ((image = ComponentFactory.getInstance().getImageStore()
                            .getBannerBySize(desc.getBanner().getUrl(), width, height)) != null) {
                        ImagePanel ip;
                        (ip = new ImagePanel(image, false)).setOpaque(false);
                        JPanel panel = target;
                        if (target == null) {
                            panel = ComponentUtil.createJPanelBySize(width, height);
                        } else {
                            panel.removeAll();
                        }
                        //панель должна быть прозрачной
                        panel.setOpaque(false);
                        panel.setLayout(new BorderLayout());
                        panel.add(ip);
                        panel.revalidate();

                        //если есть переход или лейбл или попап по клику, то включаем
                        if (desc.getBanner().getIdReferService() != null ||
                                desc.getBanner().getLabel() != null ||
                                desc.getBanner().getPopupUrl() != null) {

                            JComponent popupBanner = getPopupBanner(desc.getBanner().getPopupUrl(), width, height);
                            ip.addMouseListener(new BannerMouseListener(desc.getBanner(), listener, popupBanner,
                                    panel));
                        }

                        if (desc.getBanner() != null && desc.getBanner().getShowTime() != null) {
                            BannerManager.getInstance().addTask(new BannerManagerTask(System.currentTimeMillis(),
                                    desc.getBanner().getShowTime() * 1000,
                                    panel, service, place, width, height, listener, callback));
                        }

                        if (bannerIds != null) {
                            bannerIds.add(desc.getBanner().getId());
                        }

                        return panel;
                    }
                }
            }
        } else {
            // With no banner for this place, a reused target is emptied so the old banner does not
            // stay on screen.
            if (target != null) {
                target.removeAll();
                target.revalidate();
            }
        }

        // Also reached when the banner's image fails to load or its content type has no handler
        // here. In those cases target is left as it was.
        return null;
    }

    /**
     * Builds the component shown in place of a banner after a click: an animated JLabel for ".gif"
     * URLs, otherwise an ImagePanel. Returns null for a null or empty URL, or when the image store
     * returns nothing.
     */
    public static JComponent getPopupBanner(String url, int width, int height) {
        if (url != null && !url.isEmpty()) {
            if (url.endsWith(".gif")) {
                ImageIcon gifImage;
                if ((gifImage = ComponentFactory.getInstance().getImageStore().
                        getGIFBannerBySize(url, width, height)) != null) {
                    return new JLabel(ComponentFactory.getInstance().getImageStore().
                            getGIFBannerBySize(url, Integer.valueOf(width), Integer.valueOf(height)));
                }
            } else {
                Image image;
                if ((image = ComponentFactory.getInstance().getImageStore()
                        .getBannerBySize(url, width, height)) != null) {
                    ImagePanel ip;
                    (ip = new ImagePanel(image, false)).setOpaque(false);
                    return ip;
                }
            }
        }

        return null;
    }
}
