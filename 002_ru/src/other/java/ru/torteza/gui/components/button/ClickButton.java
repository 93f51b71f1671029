package ru.torteza.gui.components.button;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.media.MediaPlayer;

/**
 * JButton с поддержкой задания как текста так и символа.
 * <p>
 * При срабатывании кнопки вызывается {@link UserAction#update()}.
 * <p>
 * При нажатии на эту кнопку, играет звуковой файл "_click.mp3"
 * 
 * @see IconifiedLabeledClickButton
 * @see IconifiedClickButton
 * @see LabeledClickButton
 * 
 */
public class ClickButton extends JButton {
	/** * Время нажатия кнопки в мс. * */
	private int pressTime;
	/** * Символ кнопки. * */
	private String symbol;
	
	public ClickButton(){
		this("");
	}
	public ClickButton(String text) {
		// The symbol defaults to the text, and the press time to 40 ms.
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
		// No border, focus ring or content area is painted, so only the text, the icon and any
		// child components show.
		setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        
		setRolloverEnabled(false);
		setRequestFocusEnabled(false);
		setFocusable(false);

		// The negative margin shrinks the insets by 3 pixels on each side.
		setMargin(new Insets(-3, -3, -3, -3));
		setHorizontalTextPosition(JButton.CENTER);

		addMouseListener(new ClickButtonMouseListener());
	}

	/**
	 * PressTime.
	 * 
	 * @return the PressTime
	 */
	public int getPressTime() {
		return pressTime;
	}

	/**
	 * Set PressTime.
	 * 
	 * @param pressTime
	 *            the setter newPressTime
	 */
	public void setPressTime(int pressTime) {
		this.pressTime = pressTime;
	}

	/**
	 * Set Symbol.
	 * 
	 * @param symbol
	 *            the setter new symbol
	 */
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Symbol.
	 * 
	 * @return the Symbol
	 */
	public String getSymbol() {
		return symbol;
	}

	private class ClickButtonMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			// The sound plays first. Then doClick shows the pressed state for pressTime ms on the
			// calling thread and fires the action while the mouse is still down.
			MediaPlayer.getInstance().play("_click.mp3");
			doClick(pressTime);
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
		}

	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// UserAction is updated before any ActionListener runs, for clicks made through doClick
		// too.
		UserAction.getInstance().update();
		super.fireActionPerformed(event);
	}

}
