/*
 * Lays out ten factory-made digit buttons on a transparent TableLayout panel and reports their
 * clicks to listeners. The x and c buttons are supplied by the caller and only receive the action
 * listener; they are never added to this panel. Every click is handled later through
 * EventQueue.invokeLater. init and setLocale do nothing, so digits are never disabled.
 */
package ru.torteza.gui2.keyboard.digital;

import info.clearthought.layout.TableLayout;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;

public class SimpleDigitalKeyboard implements GuiKeyboard {
	private JPanel panel;
	private Set<KeyboardListener> listeners;
	private JButton[] buttons;
	private JButton cButton, xButton;

	public SimpleDigitalKeyboard(DigitalKeyFactory digitalKeyFactory, JButton x, JButton c) {
		this(-1, -1, digitalKeyFactory, x, c);
	}

	public SimpleDigitalKeyboard(double gapX, double gapY, DigitalKeyFactory keyFactory, JButton x,
			JButton c) {
		if (keyFactory == null) {
			// A null factory is rejected immediately. A null x or c is allowed and simply gets no
			// listener.
			throw new IllegalArgumentException("Нуждаюсь в DigitalKeyFactory");
		}
		xButton = x;
		cButton = c;
		// Because this is a HashSet, listeners are notified in no fixed order.
		listeners = new HashSet<KeyboardListener>();
		panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new TableLayout(new double[] { 0.3333333333333333, gapX, 0.3333333333333333, gapX, 0.3333333333333333 },
				new double[] { 0.25, gapY, 0.25, gapY, 0.25, gapY, 0.25 }));

		LocalActionListener lal = new LocalActionListener();

		buttons = new JButton[10];

		for (int digit = 0; digit < 10; digit++) {
			buttons[digit] = keyFactory.create(digit);
			buttons[digit].addActionListener(lal);
		}
		
		if (x != null) {
			x.addActionListener(lal);
		}

		if (c != null) {
			c.addActionListener(lal);
		}

		panel.add(buttons[1], "0,0");
		panel.add(buttons[2], "2,0");
		panel.add(buttons[3], "4,0");
		panel.add(buttons[4], "0,2");
		panel.add(buttons[5], "2,2");
		panel.add(buttons[6], "4,2");
		panel.add(buttons[7], "0,4");
		panel.add(buttons[8], "2,4");
		panel.add(buttons[9], "4,4");
		// Digit 0 spans columns 0 to 4 of the bottom row, centred horizontally and aligned to the
		// top. It therefore covers the whole width that the other keypads split between x, 0 and
		// c.
		panel.add(buttons[0], "0,6,4,6,c,t");

	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void setLocale(Locale locale) {
	}

	@Override
	public void init(Keyboard keyboard) {
	}

	@Override
	public void addKeyboardListener(KeyboardListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	private class LocalActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Listeners run in a later event-queue task rather than inside this callback. The
			// source is compared against xButton and cButton only when that task runs.
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (e.getSource() == xButton) {
						for (KeyboardListener listener : listeners) {
							listener.onClear();
						}
					} else if (e.getSource() == cButton) {
						for (KeyboardListener listener : listeners) {
							listener.onClearLast();
						}
					} else {
						// Any other source is treated as a factory digit and cast to ClickButton,
						// and the first character of its symbol is sent.
						for (KeyboardListener listener : listeners) {
							listener.onKeyPress(((ClickButton) e.getSource()).getSymbol()
									.charAt(0));
						}
					}
				}
			});
		}
	}

}
