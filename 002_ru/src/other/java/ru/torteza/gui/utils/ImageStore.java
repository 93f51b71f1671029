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

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.PathUtils;

public abstract class ImageStore {

    /** Картинки */
    protected Map<String, SoftReference<Image>> images;

    /** Иконки */
    protected Map<String, ImageIcon> icons;

    /** Задники */
    protected Map<String, Image> bgImages;

    /** Иконки кнопок услуги */
    protected Map<String, ImageIcon> operatorButtonIcons;
    /** Иконки кнопок услуги displays whether the button is pressed or not*/
    protected Map<String, ImageIcon> operatorButtonIconsPress;
    
    /** Иконки кнопок категории услуг */
    protected Map<String, ImageIcon> groupButtonIcons;
    
    /** Иконки кнопок категории услуг displays whether the button is pressed or not */
    protected Map<String, ImageIcon> groupButtonIconsPress;

    /** Кнопка группы в меню без нажатия */
    protected Image groupUp;

    /** Кнопка группы в меню с нажатием */
    protected Image groupDown;

    /** Кнопка оператора в меню без нажатия */
    protected Image operatorUp;

    /** Кнопка оператора в меню с нажатием */
    protected Image operatorDown;

    /** Кнопка карты в меню без нажатия */
    protected Image cardUp;

    /** Кнопка карты в меню с нажатием */
    protected Image cardDown;

    /** Эталонный размер экрана */
    private Dimension etalonSize;

    /** Размер экрана текущий */
    protected Dimension screenSize;

    /** Коэфициент масштабирования по ширине */
    protected float xScale;
    /** Коэфициент масштабирования по высоте */
    protected float yScale;

    /** Базовый путь к картинкам */
    protected String basePath;

    /** Путь замены */
    protected String menuDesignPath;

    /** Путь к банеру */
    protected String bannerPath;

    /** Баннера */
    protected Map<String, SoftReference<Image>> banners;

    /** Баннера */
    protected Map<String, SoftReference<ImageIcon>> gifBanners;

    /**
     * Конструктор хранилища с эталонным разрешением 1280x1024
     * 
     * @param path
     *            путь до папки с картинками (относительно папки с изображениями
     *            /img)
     */
    protected ImageStore(String path) {
        // Images are scaled relative to 1280x1024. On a 1920x1080 screen, xScale is 1.5 and yScale
        // about 1.055.
        this(path, new Dimension(1280, 1024));
    }

    /**
     * Главный конструктор
     * 
     * @param path
     *            путь до папки с картинками (относительно папки с изображениями
     *            /img)
     * 
     * @param etalonSize
     *            эталонный размер экрана
     */
    protected ImageStore(String path, Dimension etalonSize) {
        if (etalonSize == null) {
            throw new IllegalArgumentException("Нуждаюсь в эталоном разрешении");
        }
        basePath = SystemProp.getTerminalDir() + File.separator + "img"
                + File.separator + path + File.separator;
        bannerPath = PathUtils.getAppHome() + File.separator + "banners"
                + File.separator;
        // Stays empty when the menu design is missing or unreadable, so getFile then only looks in
        // the base folder.
        menuDesignPath = "";
        try {
            // Заполним если что
            menuDesignPath = ReferenceManager.getInstance().getMenu()
                    .getMenuDesign();
            if (menuDesignPath != null)
                menuDesignPath = menuDesignPath + File.separator;
            else
                menuDesignPath = "";
        } catch (Exception e) {
            // Не заполним
        }

        this.etalonSize = etalonSize;

        // Нужно установить наш размер экрана
        screenSize = ScreenUtil.getScreenSize();

        // Можем скейлить
        xScale = (float) (screenSize.getWidth() / etalonSize.getWidth());
        yScale = (float) (screenSize.getHeight() / etalonSize.getHeight());
        Logger.getLogger("start").info(
                "scale-x: " + xScale + ", scale-y: " + yScale + ", size="
                        + screenSize);

        // Изображения
        images = new HashMap<String, SoftReference<Image>>();
        icons = new HashMap<String, ImageIcon>();

        operatorButtonIcons = new HashMap<String, ImageIcon>();
        operatorButtonIconsPress = new HashMap<String, ImageIcon>();
        groupButtonIcons = new HashMap<String, ImageIcon>();
        groupButtonIconsPress = new HashMap<String, ImageIcon>();
        banners = new HashMap<String, SoftReference<Image>>();
        gifBanners = new HashMap<String, SoftReference<ImageIcon>>();

        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are initialised.
        bgImages = createBackGround();

        // Кнопки меню
        groupUp = readImage("buttons/service/group.png");
        groupDown = readImage("buttons/service/group_press.png");
        operatorUp = readImage("buttons/service/operator.png");
        operatorDown = readImage("buttons/service/operator_press.png");
        cardUp = readImage("buttons/card.png");
        cardDown = readImage("buttons/card_press.png");

    }

    /**
     * Считать изображение и отмасштабировать
     * 
     * @param path
     *            имя
     * @return Image
     */
    protected Image readImage(String path) {
        // Any failure returns null: a missing file, an unreadable format, or ImageIO.read
        // returning null.
        try {
            File file = getFile(path);
            Image image = ImageIO.read(file);
            // With xScale 1.5 and yScale about 1.055, a 100x100 image becomes 150x105. Each
            // product is truncated to an int.
            image = image.getScaledInstance((int) (image.getWidth(null) * xScale), (int) (image.getHeight(null) * yScale), Image.SCALE_AREA_AVERAGING);
            return image;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Получить изображение
     * 
     * @param name
     *            имя изображения
     * @return Изображение
     */
    public Image getImage(String name) {
        if (name == null || name.isEmpty())
            return null;

        Image image = null;

        // Images are held through soft references, so the JVM may reclaim them under memory
        // pressure. They are then reloaded from disk on the next call.
        SoftReference<Image> imageRef = images.get(name);
        if (imageRef != null && imageRef.get() != null) {
            image = imageRef.get();
        } else {
            File file = getFile(name);

            try {

                // A missing file, or a read failure swallowed below, returns null and is not
                // cached, so the next call tries again.
                if (file.exists() && file.isFile()) {
                    image = ImageIO.read(file);
                    image = image.getScaledInstance((int) (image.getWidth(null) * xScale), 
                            (int) (image.getHeight(null) * yScale), Image.SCALE_AREA_AVERAGING);
                }
            } catch (Exception e) {
            }
            if (image != null) {
                images.put(name, new SoftReference<Image>(image));
            }
        }

        return image;
    }
    
    /**
     * Получить изображение анимационное gif
     * 
     * @param name
     *            имя изображения
     * @return Изображение
     */
    public Image getGIFImage(String name) {
        if (name == null || name.isEmpty())
            return null;

        Image image = null;

        // Shares the images cache with getImage. Whichever method loads a name first decides what
        // both return for it.
        SoftReference<Image> imageRef = images.get(name);
        if (imageRef != null && imageRef.get() != null) {
            image = imageRef.get();
        } else {
            File file = getFile(name);

            try {

                if (file.exists() && file.isFile()) {
                    // A Toolkit image keeps the GIF animation, while ImageIO.read would keep only
                    // one frame.
                    image = new ImageIcon(Toolkit.getDefaultToolkit().getImage(file.getAbsolutePath())).getImage();
                    image = image.getScaledInstance(Scaler.x(image.getWidth(null)), Scaler.y(image.getHeight(null)), Image.SCALE_DEFAULT);
                    
                }
            } catch (Exception e) {
            }
            if (image != null) {
                images.put(name, new SoftReference<Image>(image));
            }
        }

        return image;
    }

    /**
     * Получить иконку
     * 
     * @param name
     *            имя иконки
     * @return иконка
     */
    public ImageIcon getIcon(String name) {
        if (name == null || name.isEmpty())
            return null;

        // Icons are kept by strong reference, so an icon keeps its image alive even after the
        // soft-referenced image has been reclaimed.
        ImageIcon icon = icons.get(name);
        if (icon != null)
            return icon;

        Image image = null;
        
        //if gif file
        if(name.endsWith(".gif"))
            image = getGIFImage(name);
        else
            image = getImage(name);
        
        if (image != null) {
            icon = new ImageIcon(image);
            icons.put(name, icon);
        }

        return icon;
    }

    /**
     * Получить фоновое изображение шелла
     * 
     * @param name
     *            имя фона
     * @return изображение
     */
    public Image getBackGround(String name) {
        // Returns null for a name that createBackGround did not provide.
        return bgImages.get(name);
    }

    /**
     * Создать карту фоновых изображений, перекрывается в зависимости от
     * приложения
     * 
     * @return карта фоновых изображений
     */
    protected abstract Map<String, Image> createBackGround();

    /**
     * Banners are cached by name, width and height, so each requested size is loaded once.
     */
    public Image getBannerBySize(String name, Integer width, Integer height) {
        if (name == null || name.isEmpty())
            return null;

        String key = name + "|" + width + "x" + height;
        SoftReference<Image> sri = banners.get(key);
        Image image = null;
        if (sri != null) {
            image = sri.get();
            if (image != null)
                return image;
        }

        File file = new File(bannerPath + name);
        if (file != null && file.exists()) {
            try {
                image = ImageIO.read(file);
                // An explicit size is used only when both width and height are given. Otherwise
                // the image is scaled by Scaler from its own size.
                if (width != null && height != null) {
                    image = image.getScaledInstance(width, height,
                            Image.SCALE_AREA_AVERAGING);
                } else {
                    image = image.getScaledInstance(
                            Scaler.x(image.getWidth(null)),
                            Scaler.y(image.getHeight(null)), Image.SCALE_AREA_AVERAGING);
                }
            } catch (Exception e) {
            }
        }

        if (image != null) {
            banners.put(key, new SoftReference<Image>(image));
        }

        return image;
    }

    /**
     * Загрузка бана анимационного gif
     * 
     * @param name   имя
     * @param width  ширина
     * @param height высота
     * 
     * @return gif изображение
     */
    public ImageIcon getGIFBannerBySize(String name, Integer width, Integer height) {
        if (name == null || name.isEmpty())
            return null;

        // A separate cache from banners, so the same name may be held in both, once as an Image
        // and once as an ImageIcon.
        String key = name + "|" + width + "x" + height;
        SoftReference<ImageIcon> sri = gifBanners.get(key);
        ImageIcon image = null;
        if (sri != null) {
            image = sri.get();
            if (image != null)
                return image;
        }

        File file = new File(bannerPath + name);
        if (file.exists()) {
            try {
                Image img = new ImageIcon(Toolkit.getDefaultToolkit().getImage(bannerPath + name)).getImage();
                if (img != null) {
                    if (width != null && height != null)
                        img = img.getScaledInstance(width, height, Image.SCALE_DEFAULT);
                    else
                        img = img.getScaledInstance(Scaler.x(img.getWidth(null)), Scaler.y(img.getHeight(null)), Image.SCALE_DEFAULT);
                
                    image = new ImageIcon(img);   
                }
            } catch (Exception e) {

            }
        }

        if (image != null) {
            gifBanners.put(key, new SoftReference<ImageIcon>(image));
        }

        return image;
    }

    /**
     * Получить файл: сначала из папки дизайна меню, иначе из базовой папки
     * 
     * @param name
     *            имя файла
     * @return файл
     */
    protected File getFile(String name) {
        // A file in the menu design folder overrides the base one with the same name. The returned
        // file may not exist when neither is found.
        File file = new File(basePath + menuDesignPath + name);
        if (!file.exists() || !file.isFile())
            file = new File(basePath + name);
        return file;
    }
}
