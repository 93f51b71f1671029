/*
 * A Swing panel sized to 70% of the screen width and 60% of its height, framed by a CurvedBorder
 * and filled with its background colour inside the border's rounded outline.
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

	public RoundCornerPanel(Color background){
		this(background, Color.black, Color.lightGray);
	}

	public RoundCornerPanel(Color background, Color borderColor, Color gradientColor) {
		super();
		// Only the background is checked here; null border or gradient colours go to CurvedBorder
		// unchanged.
		if(background == null){
			throw new IllegalArgumentException("Нуждаюсь в background");
		}

		// On a 1920x1080 screen, width = 1920*70/100 = 1344 and height = 1080*60/100 = 648.
		// Minimum, maximum, preferred and current size all get this value, so layouts that honour
		// them keep the panel fixed.
		int width = (int) (ScreenUtil.getScreenSize().getWidth() * 70 / 100);
		int height = (int) (ScreenUtil.getScreenSize().getHeight() * 60 / 100);
		Dimension size = new Dimension(width, height);
		setMinimumSize(size);
		setMaximumSize(size);
		setPreferredSize(size);
		setSize(size);

		setBorder(new CurvedBorder(borderColor, gradientColor, 5));
		setBackground(background);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Border b = getBorder();
		if(b == null){
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// The fill is inset by half the sink level and shrunk by the whole sink level. With sink
		// level 4 on a 400x300 panel, it starts at (2,2), is 396x296 in size and has corners of
		// the border's radius.
		if (b instanceof CurvedBorder) {
			CurvedBorder cb = (CurvedBorder) b;
			int sz = cb.getSinkLevel();
			g.setColor(getBackground());
			g.fillRoundRect(sz/2, sz/2, getWidth() - sz, getHeight() - sz, cb.getRadius(), cb.getRadius());
		} else {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

	}

}
