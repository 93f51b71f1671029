package ru.torteza.gui.components.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;

/**
 * The Class CurvedBorder.
 */
@SuppressWarnings("serial")
public class CurvedBorder extends AbstractBorder {
	
	/** The wall color. */
	private Color wallColor = Color.WHITE;
	
	/** The gradient color. */
	private Color gradientColor;
	
	/** The thick. */
	private int thick = 10;
	
	/** The radius. */
	private int radius = 30;

	/**
	 * Instantiates a new curved border.
	 * 
	 * @param wall
	 *            the wall
	 */
	public CurvedBorder(Color wall) {
		// Unlike the three-argument constructor, this one stores a null wall as given instead of
		// keeping white, and thick stays at 10.
		this.wallColor = wall;
	}

	/**
	 * Instantiates a new curved border.
	 * 
	 * @param wall
	 *            the wall
	 * @param thick
	 *            the thick
	 */
	public CurvedBorder(Color wall, int thick) {
		this(wall, null, thick);
	}

	/**
	 * Instantiates a new curved border.
	 * 
	 * @param wall
	 *            the wall
	 * @param gradientColor
	 *            the gradient color
	 * @param thick
	 *            the thick
	 */
	public CurvedBorder(Color wall, Color gradientColor, int thick) {
		// A null wall keeps the default white.
		if (wall != null) {
			this.wallColor = wall;
		}
		this.gradientColor = gradientColor;
		this.thick = thick;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.border.Border#paintBorder(java.awt.Component,
	 * java.awt.Graphics, int, int, int, int)
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(getWallColor());

		// Paints a band thick pixels wide out of nested outlines, each inset i pixels, with arc
		// sizes varied so the rounded corners fill in.
		for (int i = 0; i < thick; i++) {
			g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, radius
					- i, radius);
			g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, radius
					- i * 2, radius);
			g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, radius,
					radius - i);
			g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, radius,
					radius - i * 2);
			// These two outlines shrink along one axis only, which fills the straight edges.
			g.drawRoundRect(x + i, y, w - i * 2 - 1, h - 1, radius, radius);
			g.drawRoundRect(x, y + i, w - 1, h - i * 2 - 1, radius, radius);
		}
		// The gradient overlay is drawn only in Quality rendering, and only when its color differs
		// from the wall; otherwise the band stays plain.
		if (gradientColor != null
				&& !gradientColor.equals(this.wallColor)
				&& GuiOptions.getRendering() == Rendering.Quality) {
			// Highlights sit 10% of the height lower and 10% of the width further left. For h=200,
			// dh=20 and the left strips cover y 70..120 and 120..170. For w=300, dw=-30 and the
			// top strips cover x 45..120 and 120..195.
			int dh = (int) (h * 0.1);
			int dw = -(int) (w * 0.1);

			Graphics2D g2d = (Graphics2D) g;
			// Strips are placed from the graphics origin (0, 0), not from x and y.
			g2d.setPaint(new GradientPaint(0, h / 2 - h / 4 + dh, wallColor, 0,
					h / 2 + dh, gradientColor));
			g.fillRect(0, h / 2 - h / 4 + dh, thick, h / 4);
			g2d.setPaint(new GradientPaint(0, h / 2 + dh, gradientColor, 0, h
					/ 2 + h / 4 + dh, wallColor));
			g.fillRect(0, h / 2 + dh, thick, h / 4);
			g2d.setPaint(new GradientPaint(w / 2 - w / 4 + dw, 0, wallColor, w
					/ 2 + dw, 0, gradientColor));
			g.fillRect(w / 2 - w / 4 + dw, 0, w / 4, thick);
			g2d.setPaint(new GradientPaint(w / 2 + dw, 0, gradientColor, w / 2
					+ w / 4 + dw, 0, wallColor));
			g.fillRect(w / 2 + dw, 0, w / 4, thick);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component)
	 */
	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(thick, thick, thick, thick);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component,
	 * java.awt.Insets)
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets i) {
		// Reuses the caller's Insets and sets all four sides to thick.
		i.top = i.bottom = i.right = i.left = thick;
		return i;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.border.AbstractBorder#isBorderOpaque()
	 */
	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	/**
	 * Gets the sink level.
	 * 
	 * @return the sink level
	 */
	public int getSinkLevel() {
		// The sink level is the band thickness.
		return thick;
	}

	/**
	 * Gets the color.
	 * 
	 * @return the color
	 */
	public Color getWallColor() {
		return wallColor;
	}

	/**
	 * Gets the radius.
	 * 
	 * @return the radius
	 */
	public int getRadius() {
		// Nothing in this class changes radius, so it is always 30.
		return radius;
	}

}
