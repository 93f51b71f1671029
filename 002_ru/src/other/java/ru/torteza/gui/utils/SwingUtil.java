package ru.torteza.gui.utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Вспомогательный класс для работы с swing
 */
public class SwingUtil {

    /**
     * Расположение элемента в сетке
     */
    public static final GridBagConstraints signleCellConstraints;

    /**
     * Stretches into cell (0,0). Both the content and the background image are added with it, so
     * they share one cell. GridBagLayout copies constraints on add, so one instance serves every
     * add.
     */
    private static final GridBagConstraints gbc = new GridBagConstraints();

    static {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.NORTHWEST;

            // Centred in a single cell and not stretched.
            signleCellConstraints = new GridBagConstraints();
            signleCellConstraints.gridx = 0;
            signleCellConstraints.gridy = 0;
            signleCellConstraints.weightx = 1.0;
            signleCellConstraints.weighty = 1.0;
            signleCellConstraints.fill = GridBagConstraints.NONE;
            signleCellConstraints.anchor = GridBagConstraints.CENTER;
    }

    /**
     * выравнивание по верхнему и начальному краю
     * @param component - компонента
     * @param backgroundIcon - фон
     * @return JPanel - панель
     */
    public static JPanel wrapInBackgroundImage(JComponent component, Icon backgroundIcon){
        // The background image is aligned to the top-leading corner.
        return wrapInBackgroundImage(component, backgroundIcon, SwingConstants.TOP, SwingConstants.LEADING);

    }

    /**
     * Оборачивание в панель
     * @param component - компонента в панели
     * @param backgroundIcon - фон
     * @param verticalAlignment - вертикаьное выравнивание
     * @param horizontalAlignment - горизонтальное выравнивание
     * @return JPanel - возвращаемая панель
     */
    public static JPanel wrapInBackgroundImage(JComponent component, Icon backgroundIcon, int verticalAlignment, int horizontalAlignment) {
        JPanel backgroundPanel = new JPanel(new GridBagLayout());
        component.setOpaque(false); // чтобы подложка стала видна
        // Added before the image. Swing paints later children underneath earlier ones, so this
        // order keeps the content above the background.
        backgroundPanel.add(component, gbc);

        JButton backgroundImage = new JButton(backgroundIcon); //используем JButton чтобы данный компонент обновлялся мышью
        backgroundImage.setPreferredSize(new Dimension(1, 1)); // это сделано чтобы подложка не занимала место и не увеличивалось окно с бекграундом
        backgroundImage.setMinimumSize(new Dimension(1, 1)); // это сделано чтобы подложка не занимала место и не увеличивалось окно с бекграундом
        backgroundImage.setVerticalAlignment(verticalAlignment);
        backgroundImage.setHorizontalAlignment(horizontalAlignment);
        // With fill BOTH and weight 1 the button stretches to the content's size, and its icon is
        // placed by the given alignments.
        backgroundPanel.add(backgroundImage, gbc);

        return backgroundPanel;
    }

    /**
     * создание адаптера, только логирующего нажатия мыши
     * @return MouseAdapter
     */
    public static MouseAdapter createEmptyMouseAdapter(){
        // Only logs. Events are not consumed, so other listeners still receive them.
        return new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Logger.getLogger("gui").info("Top:mousePressed: " + e.getPoint());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                Logger.getLogger("gui").info("Top:mouseReleased: " + e.getPoint());
            }
        };
    }

    /**
     * Установка текущего окна
     * @param component - окно
     */
    public static void requestFocus(final JComponent component) {
        // Deferred to the event dispatch thread, so it may be called from any thread. It runs
        // after events already queued, such as those that show the component.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                component.requestFocus();
            }
        });
    }

}
