/*
 * Holds at most one popup in a transparent Swing panel that starts hidden. A non-null popup
 * replaces the panel's child and shows it, while null hides the panel and empties it.
 */
package ru.torteza.gui.screen.shell.panel;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.utils.SwingUtil;

public class BaseTopPanel implements TopPanel {

    private JPanel panel = new JPanel();

    /** Текущий экран */
    private PopupScreen current;

    public BaseTopPanel() {
        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());
        // Registering a mouse listener makes Swing deliver clicks over this panel to it instead of
        // to components beneath it.
        panel.addMouseListener(SwingUtil.createEmptyMouseAdapter());
        panel.setVisible(false);
    }

    /**
     * Установить всплывающий экран
     * 
     * @param popupScreen всплывающий экран
     */
    public void showPopup(PopupScreen popupScreen) {
        if (popupScreen != null) {
            // Showing the same popup again does nothing, so it is not removed and re-added.
            if (popupScreen != current) {
                panel.setVisible(false);
                panel.removeAll();
                panel.setVisible(true);
                panel.add(popupScreen.getPanel(),
                        SwingUtil.signleCellConstraints);
                popupScreen.getPanel().setVisible(true);
                current = popupScreen;
            }
        } else {
            panel.setVisible(false);

            // The children are hidden before removal, so a removed popup panel stays invisible
            // until it is shown again.
            for (Component c : panel.getComponents()) {
                c.setVisible(false);
            }
            panel.removeAll();
            current = null;
        }
    }

    /**
     * Перерисовать
     */
    public void repaint() {
        panel.repaint();
    }

    public JPanel getPanel() {
        return panel;
    }
}
