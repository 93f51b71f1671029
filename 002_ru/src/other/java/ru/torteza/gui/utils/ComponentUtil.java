package ru.torteza.gui.utils;

import java.awt.Dimension;

import javax.swing.JPanel;

import ru.torteza.gui.component.FlashPanel;
import ru.torteza.gui.component.ImagePanel;

/**
 * Утилиты для компонент
 */
public class ComponentUtil {

    /**
     * Создать компоненту с заданным размером
     * 
     * @param dimension
     *            размер
     * @return компонента
     */
    public static JPanel createJPanelBySize(Dimension dimension) {
        JPanel res = new JPanel();
        // Size, minimum, maximum and preferred are all set, so any layout manager that honours
        // these hints keeps the panel at exactly this size.
        res.setSize(dimension);
        res.setMinimumSize(dimension);
        res.setMaximumSize(dimension);
        res.setPreferredSize(dimension);
        return res;
    }

    /**
     * Создать компоненту с заданным размером
     * 
     * @param dimension
     *            размер
     * @return компонента
     */
    public static ImagePanel createImagePanelBySize(Dimension dimension) {
        // Same fixed sizing as createJPanelBySize, applied to an ImagePanel.
        ImagePanel res = new ImagePanel();
        res.setSize(dimension);
        res.setMinimumSize(dimension);
        res.setMaximumSize(dimension);
        res.setPreferredSize(dimension);
        return res;
    }

    /**
     * Создать компоненту с заданным размером
     * 
     * @param width
     *            ширина
     * @param height
     *            высота
     * @return компонента
     */
    public static JPanel createJPanelBySize(int width, int height) {
        return createJPanelBySize(new Dimension(width, height));
    }

    /**
     * Создать компоненту с заданным размером
     * 
     * @param dimension
     *            размер
     * @return компонента
     */
    public static FlashPanel createFlashPanelBySize(Dimension dimension) {
        // Same fixed sizing as createJPanelBySize, applied to a FlashPanel.
        FlashPanel res = new FlashPanel();
        res.setSize(dimension);
        res.setMinimumSize(dimension);
        res.setMaximumSize(dimension);
        res.setPreferredSize(dimension);
        return res;
    }

    /**
     * Создать компоненту с заданным размером
     * 
     * @param width
     *            ширина
     * @param height
     *            высота
     * @return компонента
     */
    public static FlashPanel createFlashPanelBySize(int width, int height) {
        return createFlashPanelBySize(new Dimension(width, height));
    }

}
