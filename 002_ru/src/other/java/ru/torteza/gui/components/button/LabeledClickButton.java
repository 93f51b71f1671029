package ru.torteza.gui.components.button;

import info.clearthought.layout.TableLayout;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Кнопочка с текстом.
 * 
 * @see IconifiedClickButton
 * @see ClickButton
 * @see IconifiedLabeledClickButton
 */
public class LabeledClickButton extends ClickButton {
	/**
	 * Надпись.
	 */
	private JLabel mylabel = new JLabel();
	/**
	 * If надпись на кнопке.
	 */
	private boolean onButton;

	public LabeledClickButton() {
		this(0, 0, 0, 0, "c,c");
	}

	public LabeledClickButton(boolean onButton) {
		this(0, 0, 0, 0, "c,c");
		// onButton is set after the layout is built and defaults to false.
		this.onButton = onButton;
	}

	public LabeledClickButton(double top, double bottom) {
		this(top, bottom, 0, 0, "c,c");
	}

	public LabeledClickButton(double top, double bottom, double left, double right) {
		this(top, bottom, left, right, "c,c");
	}

	public LabeledClickButton(double top, double bottom, double left, double right, String pos) {
		// A 3x3 grid with the label in the center cell, aligned by pos.
		setLayout(new TableLayout(new double[] {
				left,
				TableLayout.FILL,
				right },
				new double[] {
						top,
						TableLayout.FILL,
						bottom }));
		add(mylabel, "1,1," + pos);
	}

	/**
	 * Проверяет, есть ли текст на надписи или на кнопке.
	 * 
	 * @return <code>true</code>, если надпись на кнопке, else,
	 *         <code>false</code>
	 */
	public boolean isOnButton() {
		return onButton;
	}

	/**
	 * Sets текст на кнопке или на лейбе.
	 * 
	 * @param onButton
	 *            <code>true</code>, текст на кнопке else текст около кнопки
	 */
	public void setOnButton(boolean onButton) {
		this.onButton = onButton;
	}

	/**
	 * Возвращает надпись кнопки.
	 * 
	 * @return надпись
	 */
	public JLabel getJLabel() {
		return mylabel;
	}

	/**
	 * Sets текст на кнопке.
	 * 
	 * @param text
	 *            надпись
	 */
	public void setText(String text) {
		// The label always gets the text, the JButton only when onButton is true, and the symbol
		// follows the text. mylabel is null while the superclass constructor runs, because field
		// initializers run after it.
		if (onButton) {
			super.setText(text);
		}
		if (mylabel != null) {
			mylabel.setText(text);
		}
		this.setSymbol(text);
	}

	/**
	 * Sets энэблед кнопки и надписи.
	 * 
	 * @param b
	 *            если <code>true</code>, то <code>enabled</code>
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		this.mylabel.setEnabled(b);
	}

	/**
	 * Sets шрифт надписи.
	 * 
	 * @param font
	 *            the font
	 */
	public void setFont(Font font) {
		super.setFont(font);
		// The null check covers the font set during superclass construction, before mylabel
		// exists.
		if (mylabel != null) {
			mylabel.setFont(font);
		}
	}
}
