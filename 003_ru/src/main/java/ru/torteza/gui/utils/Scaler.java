/*
 * Holds static scale factors, screen size divided by a reference size. They are set from 1280x1024
 * on class load and can be replaced by init; every x and y call uses the latest factors.
 */
package ru.torteza.gui.utils;

import java.awt.Dimension;

/**
 * Класс масштабирования
 */

//Класс использужется для масштабирования изображений (используется в картинках в интерфейсе терминала)
public class Scaler {

    private static float xScale;
    private static float yScale;

    static {
        init(new Dimension(1280, 1024));
    }

    public static void init(Dimension etalonSize) {
        if (etalonSize == null) {
            throw new IllegalArgumentException("Нуждаюсь в эталонном размере");
        }
        Dimension screenSize = ScreenUtil.getScreenSize();
        xScale = (float) (screenSize.getWidth() / etalonSize.getWidth());
        yScale = (float) (screenSize.getHeight() / etalonSize.getHeight());
    }

    /**
     * Rounds to the nearest pixel; for example, factor 1.5 turns 101 into 152.
     */
    public static int x(int width) {
        return Math.round(xScale * width);
    }

    public static int y(int height) {
        return Math.round(yScale * height);
    }

    public static int x(float width) {
        return Math.round(xScale * width);
    }

    public static int y(float height) {
        return Math.round(yScale * height);
    }
}
