/*
 * Draws a thick rounded frame in a wall colour and, under quality rendering, adds gradient
 * highlights on the left and top edges when a second colour differs from the wall colour.
 * paintBorder first stacks nested round rectangles, one ring per pixel of thickness, and then
 * paints the highlight bands over them. The insets report the same thickness on every side, so the
 * component's content is laid out inside the painted band.
 */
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

public class CurvedBorder extends AbstractBorder {

	private Color wallColor = Color.WHITE;

	private Color gradientColor;

	private int thick = 10;

	private int radius = 30;

	/**
	 * Keeps the default thickness of 10 and no gradient colour, so no highlight is drawn; unlike
	 * the three-argument constructor, a null wall colour is stored as given.
	 */
	public CurvedBorder(Color wall) {
		wallColor = wall;
	}

	public CurvedBorder(Color wall, int thick) {
		this(wall, null, thick);
	}

	public CurvedBorder(Color wall, Color gradientColor, int thick) {
		// A null wall colour keeps the white default.
		if (wall != null) {
			wallColor = wall;
		}
		this.gradientColor = gradientColor;
		this.thick = thick;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(getWallColor());

		// Pass i draws rings inset by i on each side, with width and height reduced by 2*i, so
		// with thick=10 and w=100 the last ring starts at x+9 and is 81 wide. The varied arc sizes
		// make neighbouring rings overlap, so the curved corners are filled without pixel gaps.
		for (int i = 0; i < thick; i++) {
			g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
					radius - i, radius);
			g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
					radius - (i << 1), radius);
			g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
					radius, radius - i);
			g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
					radius, radius - (i << 1));
			// These two rings shrink in only one direction, covering the straight edges that the
			// fully inset rings leave open near the corners.
			g.drawRoundRect(x + i, y, w - (i << 1) - 1, h - 1, radius, radius);
			g.drawRoundRect(x, y + i, w - 1, h - (i << 1) - 1, radius, radius);
		}

		if (gradientColor != null
				&& !gradientColor.equals(wallColor)
				&& GuiOptions.getRendering() == Rendering.Quality) {
			// The vertical band is shifted down by 10% of h, and the horizontal band left by 10%
			// of w; with h=200, dh=20, so the left strips span y=70..120 (wall to gradient) and
			// 120..170 (gradient to wall). These coordinates are measured from the graphics
			// origin, not from x and y.
			int dh = (int) (h * 0.1);
			int dw = -(int) (w * 0.1);

			Graphics2D g2d;

			g2d = (Graphics2D) g;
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

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(thick, thick, thick, thick);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets i) {
		// Fills the caller's Insets object instead of allocating a new one.
		int thick = this.thick;
		i.top = thick;
		i.bottom = thick;
		i.right = thick;
		i.left = thick;
		return i;
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	/**
	 * Reports the frame thickness.
	 */
	public int getSinkLevel() {
		return thick;
	}

	public Color getWallColor() {
		return wallColor;
	}

	/**
	 * The radius stays at 30 because no constructor or setter changes it.
	 */
	public int getRadius() {
		return radius;
	}

}
