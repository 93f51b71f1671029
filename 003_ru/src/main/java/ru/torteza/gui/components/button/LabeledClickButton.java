/*
 * Lays one JLabel into the button's centre cell through a TableLayout with the given margins.
 * setText always writes to that label and records the text as the symbol; it also sets the
 * button's own text only when onButton is true, which by default it is not.
 */
package ru.torteza.gui.components.button;

import info.clearthought.layout.TableLayout;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * ClickButton с текстом (JLabel), который можно расположить на кнопке.
 */
public class LabeledClickButton extends ClickButton {

	private JLabel mylabel = new JLabel();

	private boolean onButton;

	public LabeledClickButton() {
		this(0, 0, 0, 0, "c,c");
	}

	/**
	 * The flag is set after construction, so the empty initial text reaches only the label.
	 */
	public LabeledClickButton(boolean flag) {
		this(0, 0, 0, 0, "c,c");
		onButton = flag;
	}

	public LabeledClickButton(double top, double bottom) {
		this(top, bottom, 0, 0, "c,c");
	}

	public LabeledClickButton(double top, double bottom, double left, double right) {
		this(top, bottom, left, right, "c,c");
	}

	public LabeledClickButton(double top, double bottom, double left, double right,
			String subPosition) {
		super();
		// The grid is three columns by three rows; the outer cells are the left, right, top and
		// bottom margins, and the label is aligned inside the centre cell according to
		// subPosition.
		setLayout(new TableLayout(new double[] { left, TableLayout.FILL, right },
				new double[] { top, TableLayout.FILL, bottom }));
		add(mylabel, "1,1," + subPosition);
	}

	public boolean isOnButton() {
		return onButton;
	}

	public void setOnButton(boolean flag) {
		onButton = flag;
	}

	public JLabel getJLabel() {
		return mylabel;
	}

	@Override
	public void setText(String text) {
		if (onButton) {
			super.setText(text);
		}
		// JButton's constructor calls setText before the mylabel field initialiser has run, so
		// mylabel can be null here.
		if (mylabel != null) {
			mylabel.setText(text);
		}
		setSymbol(text);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		mylabel.setEnabled(b);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The look and feel sets the button font during construction, before mylabel exists, so
		// the guard is needed.
		if (mylabel != null)
			mylabel.setFont(font);
	}
}
