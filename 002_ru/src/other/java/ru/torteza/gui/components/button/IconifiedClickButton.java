package ru.torteza.gui.components.button;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Кнопка, в которой есть иконка и надпись.
 * 
 * @see IconifiedLabeledClickButton
 * @see ClickButton
 * @see LabeledClickButton
 */
public class IconifiedClickButton extends ClickButton {
	
	/** Логотип. */
	private JLabel iconLabel;
	
	/** Надпись. */
	private JLabel titleLabel;
	
	/** The on button. */
	private boolean onButton = true;

	/**
	 * Создает экземпляр iconifiedClickButton.
	 * 
	 * @param iconSize
	 *            размер иконки
	 * @param borderSize
	 *            размер границ
	 * @param titleSize
	 *            размер надписи
	 */
	public IconifiedClickButton(int iconSize, int borderSize, int titleSize) {
		iconLabel = new JLabel();
		titleLabel = new JLabel();
		// Columns are border, icon, filler, title and border; rows are border, filler and border.
		// The icon is centered in cell 1,1 and the title fills cell 3,1.
		setLayout(new TableLayout(new double[] { borderSize, iconSize,
				TableLayout.FILL, titleSize, borderSize }, new double[] { borderSize,
				TableLayout.FILL, borderSize }));
		add(iconLabel, "1,1,c,c");
		add(titleLabel, "3,1,f,f");
		titleLabel.setSize(new Dimension(titleSize, 0));
	}

	/**
	 * Создает экземпляр iconifiedClickButton. Ширина колонки иконки берется по
	 * предпочтительному размеру иконки.
	 * 
	 * @param borderSize
	 *            размер границ
	 * @param titleSize
	 *            размер надписи
	 */
	public IconifiedClickButton(int borderSize, int titleSize) {
		iconLabel = new JLabel();
		titleLabel = new JLabel();
		// Same grid, but the icon column takes the icon label's preferred width.
		setLayout(new TableLayout(new double[] { borderSize,
				TableLayout.PREFERRED, TableLayout.FILL, titleSize, borderSize }, new double[] {
				borderSize, TableLayout.FILL, borderSize }));
		add(iconLabel, "1,1,c,c");
		add(titleLabel, "3,1,f,f");
		titleLabel.setSize(new Dimension(titleSize, 0));
	}

	/**
	 * Instantiates a new iconified click button.
	 * 
	 * @param titleSize
	 *            the title size
	 * @param iconPosition
	 *            the icon position
	 * @param titlePosition
	 *            the title position
	 * @param layout
	 *            the layout
	 */
	public IconifiedClickButton(int titleSize, String iconPosition, String titlePosition,
			TableLayout layout) {
		iconLabel = new JLabel();
		titleLabel = new JLabel();
		// The caller's layout must define the cells named by titlePosition and iconPosition. The
		// title is added before the icon.
		setLayout(layout);
		add(titleLabel, titlePosition);
		add(iconLabel, iconPosition);
		titleLabel.setSize(new Dimension(titleSize, 0));
	}

	/**
	 * Иконка кнопки.
	 * 
	 * @return the icon label
	 */
	public JLabel getIconLabel() {
		return iconLabel;
	}

	/**
	 * Надпись кнопки.
	 * 
	 * @return надпись
	 */
	public JLabel getTitleLabel() {
		return titleLabel;
	}

	/**
	 * Sets the надпись.
	 * 
	 * @param text
	 *            надпись
	 */
	public void setText(String text) {
		// onButton starts true, so text goes to the JButton itself. While the superclass
		// constructor runs, onButton is still false and titleLabel is null, so the null check
		// prevents a failure there.
		if (onButton) {
			super.setText(text);
		} else if (titleLabel != null) {
			titleLabel.setText(text);
		}
	}

	/**
	 * Sets надпись на кнопке.
	 * 
	 * @param onButton
	 *            if <code>true</code>, то <code>text</code> надпись на кнопке, иначе
	 *            надпись около иконки
	 */
	public void setOnButton(boolean onButton) {
		this.onButton = onButton;
	}
}
