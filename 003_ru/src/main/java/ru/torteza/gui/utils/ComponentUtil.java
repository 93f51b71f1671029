/*
 * Builds a plain, image or flash panel fixed to one size by setting the same dimension as its
 * current, minimum, maximum and preferred size, so layout managers that honour these bounds
 * neither grow nor shrink it.
 */
package ru.torteza.gui.utils;

import java.awt.Dimension;

import javax.swing.JPanel;

import ru.torteza.gui.component.FlashPanel;
import ru.torteza.gui.component.ImagePanel;

public class ComponentUtil {

    public static JPanel createJPanelBySize(Dimension dimension) {
        JPanel res = new JPanel();
        res.setSize(dimension);
        res.setMinimumSize(dimension);
        res.setMaximumSize(dimension);
        res.setPreferredSize(dimension);
        return res;
    }

    public static ImagePanel createImagePanelBySize(Dimension dimension) {
        ImagePanel res = new ImagePanel();
        res.setSize(dimension);
        res.setMinimumSize(dimension);
        res.setMaximumSize(dimension);
        res.setPreferredSize(dimension);
        return res;
    }

    /**
     * Convenience overload that wraps width and height in a new Dimension; for example, 200, 50
     * gives a panel fixed at 200x50.
     */
    public static JPanel createJPanelBySize(int width, int height) {
        return createJPanelBySize(new Dimension(width, height));
    }

    public static FlashPanel createFlashPanelBySize(Dimension dimension) {
        FlashPanel res = new FlashPanel();
        res.setSize(dimension);
        res.setMinimumSize(dimension);
        res.setMaximumSize(dimension);
        res.setPreferredSize(dimension);
        return res;
    }

    public static FlashPanel createFlashPanelBySize(int width, int height) {
        return createFlashPanelBySize(new Dimension(width, height));
    }
}
