/*
 * A borderless, non-focusable JButton that reacts as soon as the mouse is pressed. A mouse
 * listener plays a click sound and calls doClick(pressTime), which shows the pressed state for
 * pressTime milliseconds and then fires the action. Every fired action first updates the
 * UserAction singleton before the registered listeners run. Besides its label, the button keeps a
 * separate symbol string, which defaults to the label text.
 */
package ru.torteza.gui.components.button;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.sound.SoundPlayer;

/**
 * Button that have three params: <code>text</code>, <code>symbol</code> and
 * <code>pressTime</code>. First is displayed as a button label. The second is a
 * symbol associated with the button. The last is a press time of
 * <code>doClick()</code>.
 */
public class ClickButton extends JButton {

	/**
	 * Duration in milliseconds handed to doClick on every mouse press; doClick blocks for this
	 * long.
	 */
	private int pressTime;

	private String symbol;

	public ClickButton() {
		this("");
	}

	public ClickButton(String text) {
		// The default press time is 40 ms, and the label text doubles as the symbol.
		this(text, text, 40);
	}

	public ClickButton(String text, String symbol) {
		this(text, symbol, 40);
	}

	public ClickButton(int pressTime) {
		this("", "", pressTime);
	}

	public ClickButton(String text, String symbol, int pressTime) {
		super(text);
		this.pressTime = pressTime;
		this.symbol = symbol;

		// No border, content area, focus ring or rollover is painted, so the button's look comes
		// from its text, its icon and any child components added by subclasses.
		setFocusPainted(false);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setRolloverEnabled(false);
		setRequestFocusEnabled(false);
		setFocusable(false);
		setMargin(new Insets(-3, -3, -3, -3));
		setHorizontalTextPosition(SwingConstants.CENTER);

		addMouseListener(new ClickButtonMouseListener());
	}

	public int getPressTime() {
		return pressTime;
	}

	public void setPressTime(int pressTime) {
		this.pressTime = pressTime;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	
	public String getSymbol() {
		return symbol;
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// UserAction is updated before any action listener runs, including the DataButton
		// listeners that are notified after this call.
		UserAction.getInstance().update();
		super.fireActionPerformed(event);
	}
	
	private class ClickButtonMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			// The sound starts before doClick because doClick blocks for pressTime milliseconds.
			SoundPlayer.getInstance().play("_click.mp3");
			ClickButton.this.doClick(pressTime);
		}

	}
}
