/*
 * A Swing scroll bar UI that draws the track and thumb in single flat colours and uses ClickButton
 * for both arrow buttons. When a thumb size has been set, setThumbBounds and getThumbBounds use it
 * for the thumb's width and height, scaled by Scaler, in place of the size computed from the
 * model. getMaximumThumbSize also returns that size, but unscaled. updateButtons fakes a press at
 * a given point by calling mousePressed on every mouse listener of the scroll bar. layoutScrollBar
 * lets callers run the vertical or horizontal layout directly.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.Scaler;

public class KsScrollBarUI extends BasicScrollBarUI {

	/**
	 * When non-null, fixes the thumb's width and height in unscaled units; when null, the base
	 * class sizing applies throughout.
	 */
	private Dimension thumbSize;

	public void setThumbSize(Dimension nThumbSize) {
		this.thumbSize = nThumbSize;
	}

	public void setThumbColor(Color nThumbColor) {

		this.thumbColor = nThumbColor;
		// Every shadow and highlight colour is set to the same value, so the thumb paints as one
		// flat colour with no bevel.
		this.thumbDarkShadowColor = this.thumbColor;
		this.thumbLightShadowColor = this.thumbColor;
		this.thumbHighlightColor = this.thumbColor;
	}

	public void setTrackColor(Color nTrackColor) {

		this.trackColor = nTrackColor;
		this.trackHighlightColor = this.trackColor;
	}

	/**
	 * The event carries the point (x, y) with a click count of 1 and is handed only to
	 * mousePressed; nothing is sent if the scroll bar is not yet installed.
	 */
	public void updateButtons(int x, int y) {

		if (this.scrollbar != null && this.scrollbar.getMouseListeners() != null) {

			// Event id 0 is passed as is to every registered listener
			MouseEvent me = new MouseEvent(this.scrollbar, 0, 0L, 0, x, y, 1, false);
			MouseListener[] mouseListeners;
			int length = (mouseListeners = this.scrollbar.getMouseListeners()).length;

			for(int i = 0; i < length; ++i) {

				MouseListener ml;
				(ml = mouseListeners[i]).mousePressed(me);
			}
		}
	}

	protected ClickButton createDecreaseButton(int orientation) {

		return new ClickButton();
	}

	protected ClickButton createIncreaseButton(int orientation) {

		return new ClickButton();
	}

	public void paint(Graphics g, JComponent c) {

		this.paintTrack(g, c, this.getTrackBounds());
		Rectangle thumbBounds;
		// The thumb is skipped when it lies wholly outside the clip, so partial repaints cost only
		// the track.
		if ((thumbBounds = this.getThumbBounds()).intersects(g.getClipBounds())) {

			this.paintThumb(g, c, thumbBounds);
		}
	}

	protected void setThumbBounds(int x, int y, int width, int height) {

		// The width and height computed by the layout are dropped here, and only the x and y
		// position is kept.
		if (this.thumbSize != null) {
			super.setThumbBounds(x, y, Scaler.x(this.thumbSize.width), Scaler.y(this.thumbSize.height));
		} else {
			super.setThumbBounds(x, y, width, height);
		}
	}

	protected Dimension getMinimumThumbSize() {

		// A zero minimum lets the computed thumb shrink to any size on a long model.
		return new Dimension(0, 0);
	}

	protected Dimension getMaximumThumbSize() {

		if (this.thumbSize != null) {
			return this.thumbSize;
		} else {
			return super.getMaximumThumbSize();
		}
	}

	protected Rectangle getThumbBounds() {

		if (this.thumbSize != null) {
			return new Rectangle(super.getThumbBounds().x,
					super.getThumbBounds().y,
					Scaler.x(this.thumbSize.width),
					Scaler.y(this.thumbSize.height));
		} else {
			return super.getThumbBounds();
		}
	}

	public void layoutScrollBar(JScrollBar sb,boolean isV) {

		// isV picks the vertical layout; false lays the bar out horizontally.
		if (isV) {
			layoutVScrollbar(sb);
		} else {
			layoutHScrollbar(sb);
		}
	}
}
