/*
 * Loads images from a shared list of directories and caches them as ImageIcons, and scales an icon
 * down to fit a given size. getIcon and getIconByPath add ".png" to a name without a known
 * extension and answer from the cache when they can. Otherwise they ask getImageBySearchPath in
 * each search path, which first tries a design subdirectory, and cache only an image that was
 * found. All state is static and shared by every caller, so an icon once cached keeps being
 * returned after the search paths or design path change.
 */
package org.syvovio.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Класс для работы по загрухкой изображений
 * 
 */
public class ImageIconFactory {

    private static final String TYPE_JPG = ".jpg";
    private static final String TYPE_GIF = ".gif";
    private static final String TYPE_PNG = ".png";
    private static Logger log = Logger.getLogger("gui");
    /**
     * Searched from the last added to the first, so a later path overrides an earlier one;
     * addSearchPath ignores duplicates.
     */
    private static ArrayList<String> searchPaths = new ArrayList<String>();
    /**
     * Keyed by the normalised name, so "open" and "open.png" share one entry, and only successful
     * loads are stored.
     */
    private static HashMap<String, ImageIcon> hmImageIconCache = new HashMap<String, ImageIcon>();
    private static String menuDesignPath;

    private ImageIconFactory() {
    }

    public static void addSearchPath(final String path) {
        if (!searchPaths.contains(path)) {
            searchPaths.add(path);
        }

    }

    /**
     * A null or empty path turns off the design subdirectory step in getImageBySearchPath.
     */
    public static void setMenuDesignPath(final String path) {
        if (menuDesignPath == null || !menuDesignPath.equals(path)) {
            menuDesignPath = path;
        }
    }

    public static ImageIcon getIcon(final String sName) {
        if (sName == null) {
            return null;
        }
        // Any name containing the platform separator goes to getIconByPath instead.
        if (sName.contains(File.separator)) {
            return getIconByPath(sName);
        }
        final String sImageName;
        // The extension check ignores case, so "Logo.GIF" is kept as is and "logo" becomes
        // "logo.png".
        if (!sName.toLowerCase().endsWith(TYPE_GIF) && !sName.toLowerCase().endsWith(TYPE_JPG) && !sName.toLowerCase().endsWith(TYPE_PNG)) {
            sImageName = sName + TYPE_PNG;
        } else {
            sImageName = sName;
        }
        if (hmImageIconCache.containsKey(sImageName)) {
            return hmImageIconCache.get(sImageName);
        }
        Image image = null;
        int i = searchPaths.size() - 1;
        while (i >= 0) {
            if (searchPaths.get(i) != null) {
                image = getImageBySearchPath(searchPaths.get(i), sImageName);
                if (image != null) {
                    break;
                }
            }
            i--;
        }
        if (image == null) {
            return null;
        }

        final ImageIcon imageIcon = new ImageIcon(image);
        // The description is the name as passed, whereas getIconByPath stores the normalised path.
        imageIcon.setDescription(sName);
        hmImageIconCache.put(sImageName, imageIcon);

        return imageIcon;
    }

    public static ImageIcon getIconByPath(final String path) {
        if (path == null) {
            return null;
        }
        final String sImagePath;
        if (!path.toLowerCase().endsWith(TYPE_GIF) && !path.toLowerCase().endsWith(TYPE_JPG) && !path.toLowerCase().endsWith(TYPE_PNG)) {
            sImagePath = path + TYPE_PNG;
        } else {
            sImagePath = path;
        }
        if (hmImageIconCache.containsKey(sImagePath)) {
            return hmImageIconCache.get(sImagePath);
        }
        Image image = null;
        int i = searchPaths.size() - 1;
        while (i >= 0) {
            if (searchPaths.get(i) != null) {
                image = getImageBySearchPath(searchPaths.get(i), sImagePath);
                if (image != null) {
                    break;
                }
            }
            i--;
        }
        if (image == null) {
            return null;
        }

        final ImageIcon imageIcon = new ImageIcon(image);
        imageIcon.setDescription(sImagePath);
        hmImageIconCache.put(sImagePath, imageIcon);

        return imageIcon;
    }

    /**
     * With searchPath "img/", name "/open.png" and design path "dark", this tries
     * img/dark/open.png and then img/open.png, joined with the platform separator. Any exception
     * is logged and yields null, as does a file that ImageIO cannot decode.
     */
    private static Image getImageBySearchPath(final String searchPath, String sImagePath) {
        Image image = null;
        String sSearchPath = searchPath;
        try {
            if (sSearchPath.endsWith("/")) {
                sSearchPath = sSearchPath.substring(0, sSearchPath.length() - 1);
            }

            if (sImagePath.startsWith("/")) {
                sImagePath = sImagePath.substring(1);
            }

            File file = null;
            if (menuDesignPath != null && !menuDesignPath.isEmpty()) {
                file = new File(sSearchPath + File.separator + menuDesignPath + File.separator + sImagePath);
            }

            if (file == null || !file.exists() || !file.isFile()) {
                // Если файл не существует берем из другой ссылки
                file = new File(sSearchPath + File.separator + sImagePath);
            }

            if (file.exists() && file.isFile()) {
                image = ImageIO.read(file);
            }
        } catch (final Exception ex) {
            log.error(ex, ex);
        }
        return image;
    }

    /**
     * Метод для получения изображения иконки определенного размера
     * 
     * @param imageSize
     * @param imageICon
     * @return
     */
    public static ImageIcon resizeImageIconBySize(final Dimension imageSize, ImageIcon imageICon) {
        // The icon is returned unchanged when the size is null or either side is not positive.
        if (imageSize != null) {
            if (imageSize.height > 0 && imageSize.width > 0) {
                Image img = imageICon.getImage();
                Image newimg = img;
                int k = 0;
                while (imageICon.getIconWidth() > imageSize.getWidth() || imageICon.getIconHeight() > imageSize.getHeight()) {
                    img = newimg;
                    int sizeWidth = (int) imageSize.getWidth() + 1;
                    int sizeHeight = (int) imageSize.getHeight() + 1;
                    int width = imageICon.getIconWidth(), height = imageICon.getIconHeight();
                    // Each pass rescales the latest result, and the -1 keeps the aspect ratio. A
                    // 64x32 icon fitted to 16x16 becomes 16x8 in one pass, while a 20x80 icon is
                    // first scaled by width to 16x64, then by height to 4x16.
                    if (width >= sizeWidth && (height <= sizeHeight || height <= width)) {
                        newimg = img.getScaledInstance(imageSize.width, -1, Image.SCALE_SMOOTH);
                    } else if (height >= sizeHeight && width <= sizeWidth) {
                        newimg = img.getScaledInstance(-1, imageSize.height, Image.SCALE_SMOOTH);
                    } else {
                        newimg = img.getScaledInstance(imageSize.width, -1, Image.SCALE_SMOOTH);
                    }
                    imageICon = new ImageIcon(newimg);
                    // The check comes after the scaling, so at most four passes run before the
                    // current icon is returned, even if it still exceeds the size.
                    if (k > 2) {
                        log.debug("resizeImageIconBySize: break resize, too much approach");
                        return imageICon;
                    }
                    k++;
                }
            }
        }
        return imageICon;
    }
}
