/*
 * Loads GUI images from a per-subclass folder under the terminal img directory, preferring a copy
 * in the current menu design subfolder, and scales them by screen size over a reference size. The
 * constructor fixes paths and scale factors, creates the caches, lets the subclass build its
 * background map, then loads the fixed button images. The image and banner getters cache results
 * behind soft references, so an entry the garbage collector clears is read from disk again on the
 * next request. getIcon wraps those images and keeps its icons strongly.
 */
package ru.torteza.gui.utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.PathUtils;

/**
 * Класс управления графикой GUI терминала
 */
public abstract class ImageStore {

    /**
     * Shared by getImage and getGIFImage, so an entry loaded by one is returned by the other for
     * the same name.
     */
    protected Map<String, SoftReference<Image>> images;//Загруженные избражения
    /**
     * Holds icons by strong reference, so once built an icon stays for the life of the store.
     */
    protected Map<String, ImageIcon> icons;//Загруженные иконки
    protected Map<String, Image> bgImages;//Фоновое изображение
    protected Map<String, ImageIcon> operatorButtonIcons;//Иконки кнопок оператора в нажатом и не нажатом состоянии
    protected Map<String, ImageIcon> operatorButtonIconsPress;//Иконки кнопок оператора в нажатом состоянии
    protected Map<String, ImageIcon> groupButtonIcons;//Иконки кнопок ведомств в нажатом и не нажатом состоянии
    protected Map<String, ImageIcon> groupButtonIconsPress;//Иконки кнопок ведомств в нажатом состоянии
    protected Image groupUp;               //Иконка кнопки ведомств
    protected Image groupDown;             //Иконка кнопки ведомств (нажатая)
    protected Image operatorUp;            //Иконка кнопки оператора
    protected Image operatorDown;          //Иконка кнопки оператора (нажатая)
    protected Image cardUp;                //Иконка для интерактивной кнопки карта
    protected Image cardDown;              //Иконка для интерактивной кнопки карта (нажатая)
    private Dimension etalonSize;
    protected Dimension screenSize;
    protected float xScale;
    protected float yScale;
    protected String basePath;
    protected String menuDesignPath;
    protected String bannerPath;
    /**
     * Keys combine the banner name with the requested size, so one file may be cached at several
     * sizes.
     */
    protected Map<String, SoftReference<Image>> banners;
    protected Map<String, SoftReference<ImageIcon>> gifBanners;

    protected ImageStore(String path) {
        // Defaults the reference resolution to 1280x1024, the same size Scaler uses at class load.
        this(path, new Dimension(1280, 1024));
    }

    protected ImageStore(String path, Dimension etalonSize) {

        if (etalonSize == null) {
            throw new IllegalArgumentException("Нуждаюсь в эталоном разрешении");
        }

        basePath = SystemProperties.getTerminalDir() + File.separator + "img" + File.separator + path + File.separator;
        bannerPath = PathUtils.getAppHome() + File.separator + "banners" + File.separator;

        // menuDesignPath ends up either empty or the design folder plus a separator; if the
        // reference lookup throws it stays empty and getFile then looks only in basePath.
        menuDesignPath = "";
        try {
            menuDesignPath = ReferenceManager.getInstance().getMenu().getMenuDesign();
            if (menuDesignPath != null) {
                menuDesignPath += File.separator;
            } else {
                menuDesignPath = "";
            }
        } catch (Exception e) {
        }

        this.etalonSize = etalonSize;
        screenSize = ScreenUtil.getScreenSize();

        // Example: a 1920x1080 screen against 1280x1024 gives xScale 1.5 and yScale about 1.05.
        xScale = (float) (screenSize.getWidth() / etalonSize.getWidth());
        yScale = (float) (screenSize.getHeight() / etalonSize.getHeight());
        Logger.getLogger("start").info("scale-x: " + xScale + ", scale-y: " + yScale + ", size=" + screenSize);

        images = new HashMap<String, SoftReference<Image>>();
        icons = new HashMap<String, ImageIcon>();
        operatorButtonIcons = new HashMap<String, ImageIcon>();
        operatorButtonIconsPress = new HashMap<String, ImageIcon>();
        groupButtonIcons = new HashMap<String, ImageIcon>();
        groupButtonIconsPress = new HashMap<String, ImageIcon>();
        banners = new HashMap<String, SoftReference<Image>>();
        gifBanners = new HashMap<String, SoftReference<ImageIcon>>();

        // Called after the maps and scale factors are set, so createBackGround can use readImage
        // and getImage. It runs before the button images below are loaded and before any subclass
        // field initialisers have run.
        bgImages = createBackGround();

        // These are loaded through readImage, so they are not cached in images and are null when a
        // file is missing or unreadable.
        groupUp = readImage("buttons/service/group.png");
        groupDown = readImage("buttons/service/group_press.png");
        operatorUp = readImage("buttons/service/operator.png");
        operatorDown = readImage("buttons/service/operator_press.png");
        cardUp = readImage("buttons/card.png");
        cardDown = readImage("buttons/card_press.png");
    }

    /**
     * Reads and scales without caching; any exception, including a missing file, yields null.
     * Sizes are truncated, so a 101-pixel width at scale 1.5 becomes 151.
     */
    protected Image readImage(String path) {
        try {
            File f = getFile(path);
            Image image = ImageIO.read(f);
            image = image.getScaledInstance((int) (image.getWidth(null) * xScale),
                    (int) (image.getHeight(null) * yScale), Image.SCALE_AREA_AVERAGING);
            return image;
        } catch (Exception ex) {
            return null;
        }
    }

    public Image getImage(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Image image = null;
        SoftReference<Image> imageRef = images.get(name);

        if (imageRef != null && imageRef.get() != null) {
            image = imageRef.get();
        } else {
            File file = getFile(name);
            // A missing file or a failed decode leaves image null, which is not cached, so the
            // next call tries the disk again.
            if (file.exists() && file.isFile()) {
                try {
                    image = ImageIO.read(file);
                    image = image.getScaledInstance((int) (image.getWidth(null) * xScale),
                            (int) (image.getHeight(null) * yScale), Image.SCALE_AREA_AVERAGING);

                } catch (Exception ex) {
                }
            }
            if (image != null) {
                images.put(name, new SoftReference<Image>(image));
            }
        }

        return image;
    }

    public Image getGIFImage(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Image image = null;
        SoftReference<Image> imageRef = images.get(name);

        if (imageRef != null && imageRef.get() != null) {
            image = imageRef.get();
        } else {
            File file = getFile(name);
            if (file.exists() && file.isFile()) {
                try {
                    // Toolkit images keep GIF animation frames, and wrapping in ImageIcon waits
                    // for the load so getWidth and getHeight return real sizes instead of -1.
                    image = new ImageIcon(Toolkit.getDefaultToolkit().getImage(file.getAbsolutePath())).getImage();
                    // Scales with Scaler's rounded factors rather than this store's truncated
                    // xScale and yScale.
                    image = image.getScaledInstance(Scaler.x(image.getWidth(null)),
                            Scaler.y(image.getHeight(null)), Image.SCALE_DEFAULT);

                } catch (Exception ex) {
                }
            }
            if (image != null) {
                images.put(name, new SoftReference<Image>(image));
            }
        }

        return image;
    }

    public ImageIcon getIcon(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        ImageIcon icon = icons.get(name);
        if (icon != null) {
            return icon;
        }
        Image image;
        // The case-sensitive .gif suffix picks the animated-image path; any other name is read
        // through ImageIO.
        if (name.endsWith(".gif")) {
            image = getGIFImage(name);
        } else {
            image = getImage(name);
        }
        // A failed load is not cached, so a missing icon is looked up again on every call.
        if (image != null) {
            icon = new ImageIcon(image);
            icons.put(name, icon);
        }
        return icon;
    }

    public Image getBackGround(String name) {
        // Returns null for a name the subclass map lacks.
        return bgImages.get(name);
    }

    protected abstract Map<String, Image> createBackGround();

    /**
     * Получаем изображение рекламного баннера заданного размера
     * @param width заданная ширина
     * @param height заданная высота
     * @param name название рекламного баннера
     * @return image изображение баннера
     */
    public Image getBannerBySize(String name, Integer width, Integer height) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        // Example key: name promo.png at 300 by 200 gives promo.png|300x200; with a null size it
        // is promo.png|nullxnull.
        String key = name + "|" + width + "x" + height;
        SoftReference<Image> sri = banners.get(key);
        Image image = null;
        if (sri == null || (image = sri.get()) == null) {
            // Banners come from the application banners folder, with no menu design lookup.
            File file = new File(bannerPath + name);
            if (file.exists()) {
                try {
                    image = ImageIO.read(file);
                    // An explicit size is used as given; if either dimension is null the image
                    // keeps its own size scaled by Scaler.
                    if (width != null && height != null) {
                        image = image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);
                    } else {
                        image = image.getScaledInstance(Scaler.x(image.getWidth(null)),
                                Scaler.y(image.getHeight(null)), Image.SCALE_AREA_AVERAGING);
                    }
                } catch (Exception e) {
                }
            }
            if (image != null) {
                banners.put(key, new SoftReference<Image>(image));
            }
        }

        return image;
    }

    /**
     * Получаем изображение гиф рекламного баннера заданного размера
     * @param width заданная ширина
     * @param height заданная высота
     * @param name название рекламного баннера
     * @return imageIcon изображение
     */
    public ImageIcon getGIFBannerBySize(String name, Integer width, Integer height) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        String key = name + "|" + width + "x" + height;
        SoftReference<ImageIcon> sri = gifBanners.get(key);
        ImageIcon image = null;
        if (sri == null || (image = sri.get()) == null) {
            File file = new File(bannerPath + name);
            if (file.exists()) {
                try {
                    // Loads the same way as getGIFImage so animation survives; the result is
                    // wrapped in an ImageIcon and cached apart from still banners.
                    Image img = new ImageIcon(Toolkit.getDefaultToolkit().getImage(bannerPath + name)).getImage();
                    if (img != null) {
                        if (width != null && height != null) {
                            img = img.getScaledInstance(width, height, Image.SCALE_DEFAULT);
                        } else {
                            img = img.getScaledInstance(Scaler.x(img.getWidth(null)),
                                    Scaler.y(img.getHeight(null)), Image.SCALE_DEFAULT);
                        }
                        image = new ImageIcon(img);
                    }
                } catch (Exception e) {
                }
            }
            if (image != null) {
                gifBanners.put(key, new SoftReference<ImageIcon>(image));
            }
        }

        return image;
    }

    /**
     * Returns the design-specific file if it is an existing regular file, else the base-path file
     * even when that does not exist, so callers must check existence. For example,
     * buttons/card.png with design blue tries basePath/blue/buttons/card.png first, then
     * basePath/buttons/card.png.
     */
    protected File getFile(String name) {
        File file = new File(basePath + menuDesignPath + name);
        if (!file.exists() || !file.isFile()) {
            file = new File(basePath + name);
        }
        return file;
    }
}
