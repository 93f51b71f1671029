package org.syvovio.gui.swing;

import javax.swing.ImageIcon;

/**
 * Элемент, который имеет изображение и надпись релаьтно этого изображения.
 */
public interface IconElement {
    /**
     * Получить изображение.
     * @return - изображение.
     */
    ImageIcon getIcon();

    /**
     * Получить надпись, выровненную пообразцу изображения.
     * @return - надпись, релаьтно изображения.
     */
    String getText();
}
