/*
 * Shared integer sizes used as the default component height and width and as the gaps between
 * components, groups, window borders, labels and content versus buttons.
 */
package org.syvovio.gui;

/**
 * Интерфейс для определения ширины компонентов
 * 
 * 
 */
public interface LFConstants {

    public static final int DEFAULT_HEIGHT = 21;

    public static final int DEFAULT_WIDTH = 50;

    public static final int COMPONENT_SPACING = 5;

    public static final int COMPONENT_GROUP_SPACING = 11;

    public static final int WINDOW_BORDER_SPACING = 11;

    public static final int LABEL_COMPONENT_SPACING_LEFT = 12;

    public static final int CONTENT_BUTTON_SPACING = 17;

    public static final int MAX_WIDTH = 32767;
}
