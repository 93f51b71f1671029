package ru.torteza.gui.components.button;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Кнопка, в которой есть иконка и надпись.
 * 
 * @see ClickButton
 * @see LabeledClickButton
 * @see IconifiedClickButton
 */
public class IconifiedLabeledClickButton extends ClickButton {

	/**
	 * Логотип.
	 */
	private JLabel icoPanel;
	/**
	 * Надпись.
	 */
	private JLabel textlabel;
	/**
	 * If надпись на кнопке.
	 */
	private boolean onButton;

	/**
	 * Строка для TableLayout.
	 */
	private String pos = "c,c";

	/**
	 * Шрифт кнопки без логотипа
	 */
	private Font noLogoFont;

	/**
	 * Шрифт кнопки с логотипом
	 */
	private Font wLogoFont;

	/**
	 * marginH is the top and bottom sizes plus the fixed 5-pixel gap row; marginW is left plus
	 * right. Both are used to size the logo.
	 */
	private double marginH;
	private double marginW;

	/**
	 * Создает экземпляр IconifiedLabeledClickButton без отступов
	 * 
	 * @see ClickButton
	 * @see LabeledClickButton
	 * @see IconifiedClickButton
	 */
	public IconifiedLabeledClickButton() {
		this(0, 0, 0, 0, "c,c");
	}

	/**
	 * Создает экземпляр IconifiedLabeledClickButton без отступов
	 * 
	 * @param onButton
	 *            если <code>true</code>, текст внутри кнопки
	 * @see ClickButton
	 * @see LabeledClickButton
	 * @see IconifiedClickButton
	 */
	public IconifiedLabeledClickButton(boolean onButton) {
		this(0, 0, 0, 0, "c,c");
		// onButton is set after the layout is built and defaults to false.
		this.onButton = onButton;
	}

	/**
	 * Создает экземпляр IconifiedLabeledClickButton с верхней и нижней границами
	 * 
	 * @param top
	 *            верхняя граница во всех размерах
	 * @param bottom
	 *            нижняя граница во всех размерах
	 * @see ClickButton
	 * @see LabeledClickButton
	 * @see IconifiedClickButton
	 */
	public IconifiedLabeledClickButton(double top, double bottom) {
		this(top, bottom, 0, 0, "c,c");
	}

	/**
	 * Создает экземпляр IconifiedLabeledClickButton с заданными границами
	 * 
	 * @param top
	 *            верхняя граница во всех размерах
	 * @param bottom
	 *            нижняя граница во всех размерах
	 * @param left
	 *            левая граница во всех размерах
	 * @param right
	 *            правая граница во всех размерах
	 * @see ClickButton
	 * @see LabeledClickButton
	 * @see IconifiedClickButton
	 */
	public IconifiedLabeledClickButton(double top, double bottom, double left, double right) {
		this(top, bottom, left, right, "c,c");
	}

	/**
	 * Создает экземпляр IconifiedLabeledClickButton со всеми параметрами
	 * 
	 * @param top
	 *            верхняя граница во всех размерах
	 * @param bottom
	 *            нижняя граница во всех размерах
	 * @param left
	 *            левая граница во всех размерах
	 * @param right
	 *            правая граница во всех размерах
	 * @param position
	 *            расположение иконки и надписи
	 * @see ClickButton
	 * @see LabeledClickButton
	 * @see IconifiedClickButton
	 */
	public IconifiedLabeledClickButton(double top, double bottom, double left, double right, String position) {
		this.pos = position;
		marginH = top + bottom + 5;
		marginW = left + right;
		icoPanel = new JLabel();
		textlabel = new JLabel();

		// Rows are top, two filler rows for the icon, a 5-pixel gap, a filler row for the text,
		// and bottom. Constraint strings are col1,row1,col2,row2 followed by the pos alignment.
		setLayout(new TableLayout(new double[] {
				left,
				TableLayout.FILL,
				right },
				new double[] {
						top,
						TableLayout.FILL,
						TableLayout.FILL,
						5,
						TableLayout.FILL,
						bottom }));
		add(icoPanel, "1,1,1,2," + pos);
		add(textlabel, "1,4,1,1," + pos);

	}

	/**
	 * Проверяет, есть ли текст внутри кнопки или возле иконки
	 * 
	 * @return true, если текст на кнопочке
	 */
	public boolean isOnButton() {
		return onButton;
	}

	/**
	 * Sets текст на кнопочке или возле иконки.
	 * 
	 * @param onButton
	 *            если <code>true</code>, текст внутри кнопки
	 */
	public void setOnButton(boolean onButton) {
		this.onButton = onButton;
	}

	/**
	 * Метод возвращает надпись кнопки.
	 * 
	 * @return надпись кнопки
	 */
	public JLabel getTextLabel() {
		return textlabel;
	}

	/**
	 * Возвращает ширину кнопки без учета боковых границ
	 * 
	 * @return ширина кнопки без учета боковых границ
	 */
	public int getWidthWOMargins() {
		return this.getSize().width - (int) marginW;
	}

	/**
	 * Sets логотип кнопки.
	 * 
	 * @param icon
	 *            логотип
	 */
	public void setLogo(Icon icon) {
		Icon scaledIcon = null;
		if (icon == null) {
			// The text label is removed and re-added with new constraints to change its cell.
			// setNoLogoFont and setWLogoFont should be called before setLogo, because the stored
			// font replaces the current one here.
			remove(textlabel);
			setFont(noLogoFont);
			add(textlabel, "1,1,1,4," + pos);
		} else {
			remove(textlabel);
			setFont(wLogoFont);
			add(textlabel, "1,4,1,1," + pos);
			scaledIcon = scaleIconToIcoPaneSize(icon);
		}
		// A null icon clears the logo. An icon that is not an ImageIcon also scales to null, which
		// clears the logo but leaves the text in the with-logo layout.
		icoPanel.setIcon(scaledIcon);
	}

	public boolean isLogoSetted() {
		// True only after an ImageIcon was given to setLogo.
		return icoPanel.getIcon() != null;
	}

	/**
	 * Sets надпись.
	 * 
	 * @param text
	 *            надпись
	 */
	public void setText(String text) {
		// The label always gets the text, the JButton only when onButton is true, and the symbol
		// follows the text. textlabel is null during superclass construction.
		if (onButton) {
			super.setText(text);
		}
		if (textlabel != null) {
			textlabel.setText(text);
		}
		this.setSymbol(text);
	}


	/**
	 * Set enabled.
	 * 
	 * @param b
	 *            the b
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		this.textlabel.setEnabled(b);
	}

	/**
	 * Sets шрифт текста надписи.
	 * 
	 * @param font
	 *            the font
	 */
	public void setFont(Font font) {
		// The JButton constructor sets the font before textlabel exists, hence the null check.
		super.setFont(font);
		if (textlabel != null) {
			textlabel.setFont(font);
		}
	}

	/**
	 * Заполняет переменную, содержащую шрифт кнопки без логотипа.
	 * 
	 * @param font
	 *            the new no logo font
	 */
	public void setNoLogoFont(Font font) {
		this.noLogoFont = font;
	}

	/**
	 * Заполняет переменную, содержащую шрифт кнопки с логотипом.
	 * 
	 * @param font
	 *            the font
	 */
	public void setWLogoFont(Font font) {
		this.wLogoFont = font;
	}

	/**
	 * Scale icon to ico pane size.
	 * 
	 * @param icon
	 *            the icon
	 * @return the icon
	 */
	private Icon scaleIconToIcoPaneSize(Icon icon) {
		Icon scaledIcon = null;
		if (icon instanceof ImageIcon) {
			Image img = ((ImageIcon) icon).getImage();
			// The logo height is 66% of the preferred inner height, and the width keeps the aspect
			// ratio but is capped at the inner width. For a preferred size of 120x100 with no
			// margins, the height is (100-5)*0.66 = 62; a 200x100 icon would need 124 pixels, so
			// it is capped at 120x60. An icon with zero height or width throws
			// ArithmeticException.
			int scaledH = (int) ((getPreferredSize().height - marginH) * 0.66);
			int scaledW = scaledH * icon.getIconWidth() / icon.getIconHeight();
			if (scaledW > (int) (getPreferredSize().width - marginW)) {
				scaledW = (int) (getPreferredSize().width - marginW);
				scaledH = scaledW * icon.getIconHeight() / icon.getIconWidth();
			}
			// The hint 16 is Image.SCALE_AREA_AVERAGING.
			scaledIcon = new ImageIcon(img.getScaledInstance(scaledW, scaledH, 16));
		}
		return scaledIcon;
	}

}
