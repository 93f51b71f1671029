/*
 * Places an icon label and a title label inside the button using a TableLayout grid. setText sends
 * text either to the button itself or to the title label, depending on the onButton flag. The
 * first constructor gives the icon column a fixed width of iconSize, the second sizes the icon
 * column by the label's preferred size, and the third uses a layout and constraints supplied by
 * the caller. In the first two grids, column 2 takes up the leftover width between the icon and
 * the title.
 */
package ru.torteza.gui.components.button;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Dynamical iconified button - button with icon that can change, as well as
 * title.
 */
public class IconifiedClickButton extends ClickButton {

	private JLabel iconLabel;
	private JLabel titleLabel;

	// определяет где текст на кнопке или на pane`ли, по умолчанию на кнопке
	private boolean onButton = true;

	/**
	 * Example: with borderSize 4, iconSize 32 and titleSize 60, the icon sits centred in a 32-wide
	 * column 1, the title fills a 60-wide column 3, and column 2 takes the rest of the width.
	 */
	public IconifiedClickButton(int iconSize, int borderSize, int titleSize) {
		super();
		iconLabel = new JLabel();
		titleLabel = new JLabel();
		setLayout(new TableLayout(new double[] { borderSize, iconSize,
				TableLayout.FILL, titleSize, borderSize }, new double[] {
				borderSize, TableLayout.FILL, borderSize }));
		add(iconLabel, "1,1,c,c");
		add(titleLabel, "3,1,f,f");
		titleLabel.setSize(new Dimension(titleSize, 0));
	}

	public IconifiedClickButton(int borderSize, int titleSize) {
		super();
		iconLabel = new JLabel();
		titleLabel = new JLabel();
		setLayout(new TableLayout(new double[] { borderSize,
				TableLayout.PREFERRED, TableLayout.FILL, titleSize, borderSize },
				new double[] { borderSize, TableLayout.FILL, borderSize }));
		add(iconLabel, "1,1,c,c");
		add(titleLabel, "3,1,f,f");
		titleLabel.setSize(new Dimension(titleSize, 0));
	}

	public IconifiedClickButton(int titleSize, String iconPosition,
			String titlePosition, TableLayout tl) {
		super();
		iconLabel = new JLabel();
		titleLabel = new JLabel();
		setLayout(tl);
		add(titleLabel, titlePosition);
		add(iconLabel, iconPosition);
		titleLabel.setSize(new Dimension(titleSize, 0));
	}

	public JLabel getIconLabel() {
		return iconLabel;
	}

	public JLabel getTitleLabel() {
		return titleLabel;
	}

	@Override
	public void setText(String text) {
		// JButton's constructor calls setText before this class's fields are initialised; at that
		// point onButton is still false and titleLabel is null, so the null check keeps the
		// initial text from failing.
		if (onButton) {
			super.setText(text);
		} else if (titleLabel != null) {
			titleLabel.setText(text);
		}
	}

	// указывает на каком компоненте находится текст кнопки
	public void setOnButton(boolean flag) {
		// This affects only later setText calls; text already on the button or the label is not
		// moved.
		onButton = flag;
	}

}
