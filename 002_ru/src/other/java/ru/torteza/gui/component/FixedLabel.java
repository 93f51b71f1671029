/*
 * Paints a label's text as one character per fixed-width cell, ignoring each character's own
 * width, up to maxCount characters.
 */
package ru.torteza.gui.component;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

public class FixedLabel extends JLabel {

    private int maxCount;

    public FixedLabel(Font font, final int maxCount) {
        this.setFont(font);
        this.maxCount = maxCount;    
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setFont(getFont());
        g2d.setBackground(getBackground());
        g2d.setColor(getForeground());
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        // Cell width is the label width split evenly. A width of 300 with maxCount 10 puts
        // character i at x = 30 * i, and characters past maxCount are not drawn.
        final int step = getWidth() / maxCount;

        String text = (this.getText() == null) ? "" : this.getText();
        
        FontMetrics fm = g2d.getFontMetrics();
        
        for (int i = 0; i < maxCount && i < text.length(); i++) {
        	// Drawing at the ascent puts the baseline one ascent down, so the glyphs start at the
        	// label's top edge.
        	g2d.drawString(""+text.charAt(i), i * step, fm.getAscent());
        }

        g2d.dispose();
    }
}
