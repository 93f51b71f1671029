/*
 * Paints the label's text one character per fixed slot of getWidth() / maxCount pixels, ignoring
 * the glyphs' own advances, and draws at most maxCount characters.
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

	public FixedLabel(Font font, int maxCount) {
		setFont(font);
		this.maxCount = maxCount;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy so the font, colors and hints do not leak into the caller's Graphics,
		// and the copy is disposed at the end.
		Graphics2D g2d = ((Graphics2D)g.create());
		g2d.setFont(getFont());
		g2d.setBackground(getBackground());
		g2d.setColor(getForeground());
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// For example, a width of 200 and maxCount 10 give a step of 20, so character i is drawn
		// at x = 20 * i.
		int step = getWidth() / maxCount;
		String text = getText() == null ? "" : getText();
		FontMetrics m = g2d.getFontMetrics();
		for (int i = 0; i < maxCount && i < text.length(); i++){
			// The baseline is set at the ascent so glyph tops sit at the top edge.
			g2d.drawString("" + text.charAt(i), step * i, m.getAscent());
		}
		g2d.dispose();
	}

}
