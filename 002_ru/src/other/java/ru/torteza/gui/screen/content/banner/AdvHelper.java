/*
 * Builds banner components for a screen place from the advertisement chosen for the current skin,
 * place and service. getImageBanner fills a given panel, or a new one sized width by height, with
 * a video player, a scaled still image or an animated GIF. It also wires click handling, schedules
 * rotation with BannerManager and reports the shown banner id. getPopupBanner builds the component
 * a click can swap in. BannerManager's rotator calls getImageBanner again with the same panel to
 * replace an expired banner.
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
     * Returns the filled panel, or null when nothing could be shown. A given target is reused: its
     * old content is removed, so a rotation redraws in place. Ids of shown banners are appended to
     * bi when it is not null, so the caller can record a show event. A non-null callback is run by
     * the rotator in place of the automatic reload when the show time ends.
     */
    public static JPanel getImageBanner(JPanel target, Service service, String place, int width, int height, final RedirectListener listener, Runnable callback, List<Integer> bi, boolean reset) {
        // Resetting first stops running video players and drops all pending rotation tasks, so no
        // earlier banner keeps playing or gets rotated later.
        if (reset) {
            BannerManager.getInstance().reset();
        }

        // A null service means the lookup is made without a service id.
        AdvDescription desc = AdvExtractor.getInstance().extract(ComponentFactory.getInstance().getSkinCode(), place, service != null ? service.getId() : null);
        if (desc != null && desc.getBanner() != null) {
            // Video banners get no click handler and no rotation task; the player runs until a
            // BannerManager reset stops it.
            if (desc.getContentType() == ContentType.Video) {
                JPanel panel = target;
                if (panel == null) {
                    panel = ComponentUtil.createJPanelBySize(width, height);
                } else {
                    panel.removeAll();
                }
                panel.setOpaque(false);
                VideoHelper.play(panel, desc.getPath());
                panel.revalidate();

                if (bi != null) {
                    bi.add(desc.getBanner().getId());
                }

                return panel;
            } else if (desc.getContentType() == ContentType.Flash) {
            } else if (desc.getContentType() == ContentType.Image) {
                // A null URL also takes the still image route; only URLs ending in ".gif" are
                // shown through an ImageIcon on a JLabel, which Swing animates.
                if (desc.getBanner().getUrl() == null || !desc.getBanner().getUrl().endsWith(".gif")) {
                    Image image = ComponentFactory.getInstance().getImageStore().getBannerBySize(desc.getBanner().getUrl(), width, height);

                    // If the store returns no image, the method falls through to return null with
                    // the target left as it was.
                    if (image != null) {
                        ImagePanel ip = new ImagePanel(image, false);
                        ip.setOpaque(false);

                        JPanel panel = target;
                        if (panel == null) {
                            panel = ComponentUtil.createJPanelBySize(width, height);
                        } else {
                            panel.removeAll();
                        }
                        panel.setOpaque(false);
                        // BorderLayout with a single added component makes the image fill the
                        // whole panel.
                        panel.setLayout(new BorderLayout());
                        panel.add(ip);
                        panel.revalidate();

                        // A click handler is attached only when a click can do something: redirect
                        // to a service, jump to a label, or show a popup.
                        if (desc.getBanner().getIdReferService() != null || desc.getBanner().getLabel() != null || desc.getBanner().getPopupUrl() != null) {
                            JComponent popupBanner = getPopupBanner(desc.getBanner().getPopupUrl(), width, height);
                            ip.addMouseListener(new BannerMouseListener(desc.getBanner(), listener, popupBanner, panel));
                        }

                        if (desc.getBanner() != null && desc.getBanner().getShowTime() != null) {
                            // Show time is in seconds. For example, 10 becomes a 10000 ms task
                            // that the rotator fires on its first check after more than 10 seconds
                            // have passed.
                            BannerManager.getInstance().addTask(new BannerManagerTask(System.currentTimeMillis(), desc.getBanner().getShowTime() * 1000, panel, service, place, width, height, listener, callback));
                        }

                        if (bi != null) {
                            bi.add(desc.getBanner().getId());
                        }
                        return panel;
                    }
                } else {
                    ImageIcon gifImage = ComponentFactory.getInstance().getImageStore().getGIFBannerBySize(desc.getBanner().getUrl(), width, height);
                    if (gifImage != null) {
                        JPanel panel = target;
                        if (panel == null) {
                            panel = ComponentUtil.createJPanelBySize(width, height);
                        } else {
                            panel.removeAll();
                        }
                        panel.setOpaque(false);
                        panel.setLayout(new BorderLayout());
                        JLabel label = new JLabel(ComponentFactory.getInstance().getImageStore().getGIFBannerBySize(desc.getBanner().getUrl(), Integer.valueOf(width), Integer.valueOf(height)));
                        panel.add(label);
                        panel.revalidate();

                        if (desc.getBanner().getIdReferService() != null || desc.getBanner().getLabel() != null || desc.getBanner().getPopupUrl() != null) {
                            JComponent popupBanner = getPopupBanner(desc.getBanner().getPopupUrl(), width, height);
                            // In the animated case the click handler is on the label that fills
                            // the panel, so a reused panel does not collect handlers.
                            label.addMouseListener(new BannerMouseListener(desc.getBanner(), listener, popupBanner, panel));
                        }

                        if (desc.getBanner() != null && desc.getBanner().getShowTime() != null) {
                            // Same rotation as in the still image case, tied to this panel so the
                            // next banner replaces the GIF in place.
                            BannerManager.getInstance().addTask(new BannerManagerTask(System.currentTimeMillis(), desc.getBanner().getShowTime() * 1000, panel, service, place, width, height, listener, callback));
                        }

                        if (bi != null) {
                            bi.add(desc.getBanner().getId());
                        }
                        return panel;
                    }
                }
            }
        } else {
            // With no banner to show, a reused target is emptied so an expired banner does not
            // stay on screen.
            if (target != null) {
                target.removeAll();
                target.revalidate();
            }
        }

        return null;
    }

    /**
     * Returns null for a null or empty URL, or when the store has no image. A ".gif" URL yields an
     * animated label; any other URL yields a non-opaque ImagePanel scaled to width by height.
     */
    public static JComponent getPopupBanner(String url, int width, int height) {
        if (url == null || url.isEmpty()) {
            return null;
        } else if (url.endsWith(".gif")) {
            ImageIcon gifImage = ComponentFactory.getInstance().getImageStore().getGIFBannerBySize(url, width, height);
            if (gifImage != null) {
                return new JLabel(ComponentFactory.getInstance().getImageStore().getGIFBannerBySize(url, Integer.valueOf(width), Integer.valueOf(height)));
            }
        } else {
            Image image = ComponentFactory.getInstance().getImageStore().getBannerBySize(url, width, height);

            if (image != null) {
                ImagePanel ip = new ImagePanel(image, false);
                ip.setOpaque(false);
                return ip;
            }
        }

        return null;
    }
}
