package ru.torteza.gui.utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class SwingUtil {

    /**
     * One shared instance, so changing it after class init would affect every later call. Both
     * components use it and share cell 0,0, each filling it.
     */
    private static final GridBagConstraints gbc = new GridBagConstraints();

    static {
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
    }

    /**
     * создает панель с кнопкой в качестве фона и помещает на нее компонент
     * Контейнер с данной фоновой картинкой можно использовать как основу (контейнер) для диалога или экрана
     */
    public static JPanel wrapInBackgroundImage(JComponent component, Icon backgroundIcon) {
        return wrapInBackgroundImage(component, backgroundIcon, JButton.TOP, JButton.LEADING);
    }

    public static JPanel wrapInBackgroundImage(JComponent component, Icon backgroundIcon, int verticalAlignment, int horizontalAlignment) {
        JPanel backgroundPanel = new JPanel(new GridBagLayout());

        // Made transparent so the button image shows through. It is added first, which puts it
        // above the button, so it receives input.
        component.setOpaque(false);
        backgroundPanel.add(component, gbc); //добавляем переданный компонент

        // The button stretches across the whole cell and serves only as the painted background.
        final JButton backgroundImage = new JButton(backgroundIcon);  //кнпоки в качестве фона
        backgroundImage.setPreferredSize(new Dimension(1, 1)); //установим размеры
        backgroundImage.setMinimumSize(new Dimension(1, 1));
        //Иначе устанавливается нулевой размер и кнопка "исчезает" при выполнении pack
        backgroundImage.setVerticalAlignment(verticalAlignment);
        // The alignment places the icon within the stretched button, by default at the top leading
        // corner.
        backgroundImage.setHorizontalAlignment(horizontalAlignment);

        backgroundPanel.add(backgroundImage, gbc); //добавляем кнопку в качестве основы

        return backgroundPanel;
    }
    /**
     * Предназначен для логирования нажатий на "пустую" часть диалоговых экранов
     */
    public static MouseAdapter createEmptyMouseAdapter() {
        // Only logs presses and releases. The handlers are final, so subclasses cannot change
        // them.
        return new MouseAdapter() {
            @Override
            public final void mousePressed(MouseEvent e) {
                Logger.getLogger("gui").info("Top:mousePressed: " + e.getPoint());
            }

            @Override
            public final void mouseReleased(MouseEvent e) {
                Logger.getLogger("gui").info("Top:mouseReleased: " + e.getPoint());
            }
        };
    }

    public static void requestFocus(final JComponent component) {
        // Deferred to the event dispatch thread after pending events, so the request comes after
        // the component is laid out and shown.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                component.requestFocus();
            }
        });
    }

    /**
     * Anchor 10 is GridBagConstraints.CENTER. This instance is shared and mutable, so callers must
     * not modify it.
     */
    public final static GridBagConstraints signleCellConstraints =
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
}
