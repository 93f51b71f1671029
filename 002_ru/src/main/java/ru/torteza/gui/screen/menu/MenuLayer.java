/*
 * Contract for a menu layer that is set up from LayerData, notifies added listeners and supplies
 * its Swing panel.
 */
package ru.torteza.gui.screen.menu;

import javax.swing.JPanel;

public interface MenuLayer {
    void initLayer(LayerData data);
    void addListener(MenuLayerListener listener);
    JPanel getPanel();
}
