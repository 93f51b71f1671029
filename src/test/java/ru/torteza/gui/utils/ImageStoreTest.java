/*
 * Checks that getBannerBySize scales a 10 by 10 PNG to the width asked for. The private static
 * defaultDimension of ScreenUtil is set by reflection first, because without a display it cannot
 * be read from a screen. The finally block restores the old value for other tests.
 */
package ru.torteza.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovio.gui.util.XmlguiImageStore;

/**
 * A banner asked for at two sizes comes back at each size asked for.
 */
class ImageStoreTest {

    @Test
    void bannerComesAtEachRequestedSize(@TempDir Path dir) throws Exception {
        Field size = ScreenUtil.class.getDeclaredField("defaultDimension");
        size.setAccessible(true);
        Object screen = size.get(null);
        size.set(null, new Dimension(1280, 1024)); // headless: no screen device to ask
        try {
            ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("b.png").toFile());
            XmlguiImageStore.createInstance("smoke");
            ImageStore store = XmlguiImageStore.getInstance();
            // bannerPath is used as a prefix of the file name, so it has to end with the
            // separator.
            store.bannerPath = dir.toString() + File.separator;
            assertEquals(20, new ImageIcon(store.getBannerBySize("b.png", 20, 20)).getIconWidth());
            // The 40 by 30 request still gives width 40 from a square source, so the width asked
            // for is kept even when the aspect changes.
            assertEquals(40, new ImageIcon(store.getBannerBySize("b.png", 40, 30)).getIconWidth());
        } finally {
            size.set(null, screen);
        }
    }
}
