/*
 * Extends the menu layer callbacks with redirect and label events that carry an optional line
 * count.
 */
package ru.torteza.gui.screen.menu;

public interface BannerMenuLayerListener extends MenuLayerListener{
    void onRedirect(int screenNo, Integer lineCount);
    void onLabel(int labelNo, Integer lineCount);
}
