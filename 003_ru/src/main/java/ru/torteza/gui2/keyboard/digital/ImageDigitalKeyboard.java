/*
 * Builds the same 3-by-4 numeric keypad as the text-only variant, but can replace the bottom-left
 * key with an image button while the Keyboard has an extra character. Two buttons from
 * factory.createX share cell 0,6. x shows either the clear title or the extra character as text,
 * while extraX carries icons read from its own client properties. init picks which of the two is
 * visible and enables or disables the digits.
 */
package ru.torteza.gui2.keyboard.digital;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;

public class ImageDigitalKeyboard implements GuiKeyboard {
	public static final String EXTRA_BUTTON_IMAGE_KEY = "extra-button-image", 
			EXTRA_BUTTON_IMAGE_PRESS_KEY = "extra-button-press-image";

	private JPanel main;
	private List<ClickButton> digits;
	private ClickButton c, x, extraX;
	private Set<KeyboardListener> listeners;
	private boolean lastEnable;
	private String xTitle;
	private Keyboard keyboard;

	public ImageDigitalKeyboard(DigitalKeyFactory factory) {
		main = new JPanel();

		// Zero-size columns 1 and 3 and rows 1, 3 and 5 are gaps, so buttons occupy even-indexed
		// cells only.
		TableLayout layout = new TableLayout(new double[] { 0.3333333333333333, 0, 0.3333333333333333,
				0, 0.3333333333333333 }, new double[] { 0.25, 0, 0.25, 0, 0.25, 0, 0.25 });

		main.setLayout(layout);

		ActionListener al = new LocalActionListener();

		digits = new LinkedList<ClickButton>();
		ClickButton cb;

		for (int i = 0; i < 9; i++) {
			digits.add(cb = factory.create(i + 1));
			cb.addActionListener(al);
			// For example, i = 7 (digit 8) lands at column 7 % 3 * 2 = 2 and row 7 / 3 * 2 = 4.
			main.add(cb, i % 3 * 2 + "," + i / 3 * 2);
		}

		x = factory.createX();
		x.addActionListener(al);
		xTitle = x.getSymbol();
		main.add(x, "0,6");
		
		// Shares the cell with x; only one of them is visible at a time
		extraX = factory.createX();
		// If the factory set no such client property, the icon becomes null, and init then falls
		// back to showing the extra character as text on x.
		extraX.setIcon((Icon) extraX.getClientProperty(EXTRA_BUTTON_IMAGE_KEY));
		extraX.setPressedIcon((Icon) extraX.getClientProperty(EXTRA_BUTTON_IMAGE_PRESS_KEY));
		extraX.addActionListener(al);
		main.add(extraX, "0,6");

		digits.add(cb = factory.create(0));
		cb.addActionListener(al);
		main.add(cb, "2,6");

		c = factory.createC();
		c.addActionListener(al);
		main.add(c, "4,6");

		listeners = new LinkedHashSet<>();

		lastEnable = true;
		init(new Keyboard(KeyboardType.Digital));
	}

	@Override
	public void setLocale(Locale locale) {
	}

	@Override
	public final void init(Keyboard keyboard) {
		this.keyboard = keyboard;
		boolean enable = keyboard.getType() != KeyboardType.Letter;
		if (lastEnable != enable) {
			for (ClickButton cb : digits) {
				cb.setEnabled(enable);
			}
			lastEnable = enable;
		}
		// Both buttons are reset to the default before choosing, so a previous extra-character
		// keyboard does not leave extraX showing.
		x.setVisible(true);
		extraX.setVisible(false);
		if (keyboard.getExtraCharacter() != null) {
			if(extraX.getIcon() != null) {
				x.setVisible(false);
				extraX.setVisible(true);
			} else {
				// When there is no image, x stays visible and displays the extra character as its
				// label.
				x.setText(keyboard.getExtraCharacter() + "");
			}
		} else {
			x.setText(xTitle);
		}
	}

	@Override
	public void addKeyboardListener(KeyboardListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public JPanel getPanel() {
		return main;
	}

	private class LocalActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == c) {
				for (KeyboardListener listener : listeners) {
					listener.onClearLast();
				}
			} else if (e.getSource() == x || e.getSource() == extraX) {
				if (keyboard.getExtraCharacter() != null) {
					for (KeyboardListener listener : listeners) {
						listener.onKeyPress(keyboard.getExtraCharacter());
					}
				} else {
					for (KeyboardListener listener : listeners) {
						listener.onClear();
					}
				}
			} else {
				ClickButton b = (ClickButton) e.getSource();
				for (KeyboardListener listener : listeners) {
					listener.onKeyPress(b.getSymbol().charAt(0));
				}
			}
		}
	}

}
