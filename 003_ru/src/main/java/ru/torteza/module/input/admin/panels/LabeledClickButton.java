/*
 * Swing button laid out with BorderLayout: an optional square icon label on the west and a centred
 * title label filling the rest. Callers set the text and the icon through the two getters.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ru.torteza.gui.components.button.ClickButton;

/**
 * Кнопка сервисного меню: картинка кнопки фоном, слева значок в квадрате заданного размера (0 -
 * без значка), справа надпись.
 */
public class LabeledClickButton extends ClickButton {

    private static final long serialVersionUID = 1L;

    private final JLabel iconLabel = new JLabel();
    private final JLabel titleLabel = new JLabel();

    public LabeledClickButton(int iconSize) {
        super();
        setLayout(new BorderLayout());
        // With a zero or negative size the icon label is never added, yet getIconLabel still
        // returns it, so an icon set on it stays invisible.
        if (iconSize > 0) {
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            iconLabel.setPreferredSize(new Dimension(iconSize, iconSize));
            add(iconLabel, BorderLayout.WEST);
        }
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(titleLabel, BorderLayout.CENTER);
    }

    public JLabel getIconLabel() {
        return iconLabel;
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }
}
