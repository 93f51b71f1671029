package ru.torteza.gui.utils;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.RescaleOp;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageUtil {

    /**
     * A null background returns cover unchanged, without applying alpha. Both images must already
     * be loaded: a width of -1 makes the BufferedImage constructor throw.
     */
    public static Image mixImage(Image background, Image cover, float alpha) {
        if (background == null) {
            return cover;
        }

        int bgWidth = background.getWidth(null);
        int bgHeight = background.getHeight(null);
        BufferedImage image = new BufferedImage(bgWidth, bgHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.drawImage(background, 0, 0, null);

        if (cover != null) {
            int cvWidth = cover.getWidth(null);
            int cvHeight = cover.getHeight(null);
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // The cover is centred. With a 200x100 background and a 50x40 cover it is drawn at
            // (75, 30). A cover larger than the background gets a negative offset and is clipped.
            g2d.drawImage(cover, (bgWidth - cvWidth) / 2, (bgHeight - cvHeight) / 2, null);
        }

        g2d.dispose();

        return image;
    }

    /**
     * Метод накладывает image на background со смещением относительно левого края.
     * Вертикальное выравнивание по центру
     */
    public static Image mixImage(Image background, Image cover, int leftMargin, float alpha) {
        // The background must not be null here, unlike the other overload.
        int bgWidth = background.getWidth(null);
        int bgHeight = background.getHeight(null);
        BufferedImage image = new BufferedImage(bgWidth, bgHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.drawImage(background, 0, 0, null);

        if (cover != null) {
            int cvWidth = cover.getWidth(null);
            int cvHeight = cover.getHeight(null);
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // Only the vertical position is centred. With a background 100 high and a cover 40
            // high, the cover's top edge is at y = 30.
            g2d.drawImage(cover, leftMargin, (bgHeight - cvHeight) / 2, null);
        }

        g2d.dispose();

        return image;
    }

    /**
     * Возвращает Image, обрезанный по указанным координатам
     * @param image
     * @param x Координата левого верхнего угла обрезаемого кадра, начиная с нуля. Не может быть отрицательной
     * @param y Координата левого верхнего угла обрезаемого кадра, начиная с нуля. Не может быть отрицательной
     * @param width Ширина обрезаемого кадра
     * @param height Высота обрезаемого кадра
     * @return Image обрезанный по указанным координатам
     */
    public static Image cropImage(Image image, int x, int y, int width, int height) {
        if (image == null) {
            throw new IllegalArgumentException("Нуждаюсь в Image");
        }
        // A width or height of zero passes this check.
        if (x < 0 || y < 0 || width < 0 || height < 0) {
            throw new IllegalArgumentException("Одно из значений отрицательно");
        }
        // Wrapping the result in ImageIcon waits until the cropped image has finished loading
        // before it is returned.
        return new ImageIcon(Toolkit.getDefaultToolkit().createImage(
                new FilteredImageSource(image.getSource(),
                new CropImageFilter(x, y, width, height)))).getImage();
    }

    /*
     * This method returns true if the specified image has transparent pixels
     */
    public static boolean hasAlpha(Image image) {
        // If buffered image, the color model is readily available
        if (image instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage) image;
            return bimage.getColorModel().hasAlpha();
        }

        // Use a pixel grabber to retrieve the image's color model;
        // grabbing a single pixel is usually sufficient
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

        // Get the image's color model
        ColorModel cm = pg.getColorModel();
        return cm.hasAlpha();
    }

    //This method returns a buffered image with the contents of an image
    public static BufferedImage toBufferedImage(Image image) {
        // A BufferedImage input is returned as the same instance, not a copy, so drawing on the
        // result changes the input.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        // This code ensures that all the pixels in the image are loaded
        image = new ImageIcon(image).getImage();

        // Determine if the image has transparent pixels
        boolean hasAlpha = hasAlpha(image);

        // Create a buffered image with a format that's compatible with the screen
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            // Determine the type of transparency of the new buffered image
            int transparency = Transparency.OPAQUE;
            if (hasAlpha) {
                // Only BITMASK transparency is requested, so each pixel ends up either fully
                // opaque or fully transparent.
                transparency = Transparency.BITMASK;
            }

            // Create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
                    image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
            // The system does not have a screen
        }

        // This path is taken on headless systems, where no screen-compatible image could be
        // created.
        if (bimage == null) {
            // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    }

    /**
     * Brightens an icon by scaling its colour channels by 1.25. A channel of 200 becomes 250 and
     * one of 220 is clamped at 255. Alpha is not scaled, because only one factor is given.
     */
    public static Icon highlightIcon(Icon sourceIcon) {
        if (sourceIcon == null) {
            return (null);
        }

        Icon newIcon = null;

        try {
            // Any failure, including an Icon that is not an ImageIcon, makes the method return
            // null.
            Image image = ((ImageIcon) sourceIcon).getImage();
            Icon icon = new ImageIcon(image);
            RescaleOp op = new RescaleOp(1.25f, 0.0f, null);
            BufferedImage bi = new BufferedImage(
                    icon.getIconWidth(), icon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            op.filter(bi, bi);
            newIcon = new ImageIcon(bi);
        } catch (Throwable e) {
        }

        return (newIcon);
    }
}
