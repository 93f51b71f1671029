package ru.torteza.gui.components.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;

/**
 * The Class LineBorder.
 */
@SuppressWarnings("serial")
public class LineBorder extends javax.swing.border.LineBorder {
	
	/** The gradient color. */
	private Color gradientColor;

	/**
	 * Instantiates a new line border.
	 * 
	 * @param color
	 *            the color
	 * @param thickness
	 *            the thickness
	 */
	public LineBorder(Color color, int thickness) {
		this(color, (Color) null, thickness);
	}

	/**
	 * Instantiates a new line border.
	 * 
	 * @param color
	 *            the color
	 * @param gradientColor
	 *            the gradient color
	 * @param thickness
	 *            the thickness
	 */
	public LineBorder(Color color, Color gradientColor, int thickness) {
		super(color, thickness);
		this.gradientColor = gradientColor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.border.LineBorder#paintBorder(java.awt.Component,
	 * java.awt.Graphics, int, int, int, int)
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// The plain line goes first, and the gradient strips are painted over its left and top
		// sides.
		super.paintBorder(c, g, x, y, w, h);
		// Same condition as in CurvedBorder: Quality rendering and a gradient color that differs
		// from the line color.
		if (gradientColor != null
				&& !gradientColor.equals(this.getLineColor())
				&& GuiOptions.getRendering() == Rendering.Quality) {
			// Same offsets as CurvedBorder: strips are a quarter of the side long, moved down by
			// 10% of h and left by 10% of w.
			int dh = (int) (h * 0.1);
			int dw = -(int) (w * 0.1);

			Graphics2D g2d = (Graphics2D) g;
			g2d.setPaint(new GradientPaint(0, h / 2 - h / 4 + dh,
					this.getLineColor(), 0, h / 2 + dh, gradientColor));
			// Strips start at the graphics origin, not x and y, and are as deep as the line
			// thickness.
			g.fillRect(0, h / 2 - h / 4 + dh, this.getThickness(), h / 4);
			g2d.setPaint(new GradientPaint(0, h / 2 + dh, gradientColor, 0, h
					/ 2 + h / 4 + dh, this.getLineColor()));
			g.fillRect(0, h / 2 + dh, this.getThickness(), h / 4);
			g2d.setPaint(new GradientPaint(w / 2 - w / 4 + dw, 0, this.getLineColor(),
					w / 2 + dw, 0, gradientColor));
			g.fillRect(w / 2 - w / 4 + dw, 0, w / 4, this.getThickness());
			g2d.setPaint(new GradientPaint(w / 2 + dw, 0, gradientColor, w / 2
					+ w / 4 + dw, 0, this.getLineColor()));
			g.fillRect(w / 2 + dw, 0, w / 4, this.getThickness());
		}
	}
}
