/*
 * Holds a transparent, initially hidden panel with a grid-bag layout that shows at most one popup
 * screen at a time. Passing a new popup to showPopup replaces the panel content and makes it
 * visible. Passing the popup already shown does nothing. Passing null hides the panel and every
 * child, then empties it. The current field links these calls.
 */
package ru.torteza.gui.screen.shell.panel;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.utils.SwingUtil;

/**
 * Реализация верзней панели для показа вторичных экранов
 * @see PopupScreen
 */
public class BaseTopPanel implements TopPanel {

    private JPanel panel;
    private PopupScreen current;

    public BaseTopPanel() {
        this.panel = new JPanel();

        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());
        // убираем действие с компонента
        panel.addMouseListener(SwingUtil.createEmptyMouseAdapter());

        panel.setVisible(false);
    }

    @Override
    public void showPopup(PopupScreen popupScreen) {
        if (popupScreen != null) {
            // The identity check against current keeps a repeated call from rebuilding the panel.
            if (popupScreen != current) {
                //Удаляем с панели прежние компоненты
                panel.setVisible(false);
                panel.removeAll();
                panel.setVisible(true);
                //Пытаемся произвести добавление
                panel.add(popupScreen.getPanel(), SwingUtil.signleCellConstraints);
                popupScreen.getPanel().setVisible(true);

                current = popupScreen;
            }
        } else {
            //Удаляем с панели прежние компоненты
            panel.setVisible(false);

            for (Component c : panel.getComponents()) {
                c.setVisible(false);
            }

            panel.removeAll();
            // Reset so that showing the same popup again after clearing is not skipped.
            current = null;
        }
    }

    @Override
    public void repaint() {
        panel.repaint();
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }
}
