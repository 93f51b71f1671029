/*
 * Paints the standard Swing line border and then, when quality rendering is on and a distinct
 * gradient colour is set, overlays the same left and top gradient strips that CurvedBorder uses.
 * The strips take the line colour and thickness from the superclass, so they stay exactly as wide
 * as the line.
 */
package ru.torteza.gui.components.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;

public class LineBorder extends javax.swing.border.LineBorder {

	private Color gradientColor;

	public LineBorder(Color color, int thickness) {
		this(color, null, thickness);
	}

	public LineBorder(Color color, Color gradientColor, int thickness) {
		super(color, thickness);
		this.gradientColor = gradientColor;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		super.paintBorder(c, g, x, y, w, h);

		// The strips are skipped when no gradient colour is set or when it equals the line colour.
		if (gradientColor != null
				&& !gradientColor.equals(getLineColor())
				&& GuiOptions.getRendering() == Rendering.Quality) {
			// With w=80, dw=-8, so the top strips run from x=12 to 32 and from 32 to 52, each 20
			// wide: a quarter of the width, shifted left by a tenth of it.
			int dh = (int) (h * 0.1);
			int dw = -(int) (w * 0.1);

			Graphics2D g2d;

			g2d = (Graphics2D) g;
			g2d.setPaint(new GradientPaint(0, h / 2 - h / 4 + dh,
					getLineColor(), 0, h / 2 + dh, gradientColor));
			g.fillRect(0, h / 2 - h / 4 + dh, getThickness(), h / 4);

			g2d.setPaint(new GradientPaint(0, h / 2 + dh, gradientColor, 0, h
					/ 2 + h / 4 + dh, getLineColor()));
			g.fillRect(0, h / 2 + dh, getThickness(), h / 4);

			g2d.setPaint(new GradientPaint(w / 2 - w / 4 + dw, 0,
					getLineColor(), w / 2 + dw, 0, gradientColor));
			g.fillRect(w / 2 - w / 4 + dw, 0, w / 4, getThickness());

			g2d.setPaint(new GradientPaint(w / 2 + dw, 0, gradientColor, w / 2
					+ w / 4 + dw, 0, getLineColor()));
			g.fillRect(w / 2 + dw, 0, w / 4, getThickness());
		}
	}

}
