/*
 * A JLabel that shrinks its font one point at a time, starting from a base font, until the visible
 * text fits inside a fraction of the label's size. Fitting runs on every setText and on a repaint
 * after the size has changed.
 */
package ru.torteza.gui.component;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;

public class AdaptiveLabel extends JLabel {

	private Font baseFont;
	private Font minFont;
	/**
	 * Fractions of the box that the text may use: 90% of the width and 75% of the height by
	 * default.
	 */
	private double hWidth = 0.9;
	private double hHeight = 0.75;
	private Dimension lastSize;
	/**
	 * When given, this fixed box is used for fitting instead of the label's current size.
	 */
	private Dimension minimumSize = null;
	
	public AdaptiveLabel(Font baseFont, Dimension d){
		if (baseFont == null) {
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		}
		this.baseFont = baseFont;
		minimumSize = d;
	}
	
	public AdaptiveLabel(Font baseFont){
		if (baseFont == null) {
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		}
		this.baseFont = baseFont;
	}
	
	public AdaptiveLabel(Font baseFont, double hWidth){
		if (baseFont == null) {
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		}
		this.baseFont = baseFont;
		this.hWidth = hWidth;
	}
	
	public AdaptiveLabel(Font baseFont, double hWidth, double hHeight){
		if (baseFont == null) {
			throw new IllegalArgumentException("Нуждаюсь в эталонном шрифте");
		}
		this.baseFont = baseFont;
		this.hWidth = hWidth;
		this.hHeight = hHeight;
	}

	public void setBaseFont(Font baseFont){
		this.baseFont = baseFont;
	}
	
	public Font getBaseFont(){
		return baseFont;
	}
	
	public void setMinFont(Font minFont) {
		this.minFont = minFont;
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		processFont();
	}
	
	@Override
	public void repaint() {
		Dimension size = getSize();
		if (size.height != 0) {
			// The last size is kept so repeated repaints at the same size do not refit the font.
			if (!size.equals(lastSize)) {
				lastSize = size;
				processFont();
			}
		}
		super.repaint();
	}
	
	private void processFont(){
		int maxWidth;
		int maxHeight;
		String text = getText();
		if (text == null)
			return;
		// HTML tags are stripped so only the visible characters are measured.
		text = text.replaceAll("<[^>]*>", "");

		if (minimumSize != null) {
			maxWidth = (int)(minimumSize.width * hWidth);
			maxHeight = (int)(minimumSize.height * hHeight);
		}
		else {
			// Before layout the size is zero, and both limits become 0.
			maxWidth = (int)(getSize().width * hWidth);
			maxHeight = (int)(getSize().height * hHeight);
		}
		if (baseFont != null) {
			int fsize = baseFont.getSize();
			while (true) {
				Font f = baseFont.deriveFont((float) fsize);
				// Once the derived size drops below minFont's size, the loop stops and keeps that
				// derived font without measuring it.
				if (minFont != null && minFont.getSize() > f.getSize()) {
					this.setFont(f);
					return;
				}
				FontMetrics mf = getFontMetrics(f);
				// A limit of 0 skips that check. For example, with base size 20 and width 100,
				// maxWidth is 90, and a text 120 pixels wide at size 20 is tried at 19, 18 and so
				// on until it measures 90 or less.
				if ((mf.stringWidth(text) <= maxWidth || maxWidth == 0)
						&& (mf.getHeight() <= maxHeight || maxHeight == 0)) {
					this.setFont(f);
					return;
				} else {
					fsize--;
				}
			}
		}
	}
}
