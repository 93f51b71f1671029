/*
 * A Swing panel fixed at a share of the screen size that paints its background as a rounded
 * rectangle inset to fit a CurvedBorder, or as a plain rectangle for any other border or none.
 */
package ru.torteza.gui.components.panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.border.Border;

import ru.torteza.gui.components.border.CurvedBorder;
import ru.torteza.gui.utils.ScreenUtil;

public class RoundCornerPanel extends JPanel {

    public RoundCornerPanel(Color background) {
        this(background, Color.BLACK, Color.LIGHT_GRAY);
    }

    public RoundCornerPanel(Color background, Color lightPenColor, Color darkPenColor) {
        if (background == null) {
            throw new IllegalArgumentException("Нуждаюсь в background");
        }
        // Example: a 1920x1080 screen gives 1344 by 648. Minimum, maximum, preferred and current
        // size all get this value, so layouts can neither stretch nor shrink the panel.
        int width = (int) (ScreenUtil.getScreenSize().getWidth() * 70.0 / 100.0);
        int height = (int) (ScreenUtil.getScreenSize().getHeight() * 60.0 / 100.0);
        Dimension dim = new Dimension(width, height);
        setMinimumSize(dim);
        setMaximumSize(dim);
        setPreferredSize(dim);
        setSize(dim);
        // The border's radius and sink level also drive the background fill in paintComponent.
        setBorder(new CurvedBorder(lightPenColor, darkPenColor, 5));
        setBackground(background);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Border b;
        if ((b = getBorder()) == null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (b instanceof CurvedBorder) {
            int sink;
            CurvedBorder cb = (CurvedBorder) b;

            // The fill is inset by half the sink level on each side, so it spans width minus sink.
            // Its corners use the border's own radius.
            sink = cb.getSinkLevel();
            g.setColor(getBackground());
            g.fillRoundRect(sink / 2, sink / 2, getWidth() - sink, getHeight() - sink, cb.getRadius(), cb.getRadius());
            return;
        }
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
