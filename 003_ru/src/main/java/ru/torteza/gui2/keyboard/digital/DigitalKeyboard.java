/*
 * Builds a Swing numeric keypad on a TableLayout and forwards button clicks to registered
 * KeyboardListener objects. The constructor places digits 1 to 9 in a grid, puts 0 between the x
 * and c buttons on the bottom row, and then calls init with a digital Keyboard. init stores that
 * Keyboard, and the inner listener reads it later to decide whether x types the extra character or
 * clears the field.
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

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;

public class DigitalKeyboard implements GuiKeyboard {
	private JPanel main;
	private List<ClickButton> digits;
	private ClickButton c, x;
	private Set<KeyboardListener> listeners;
	private boolean lastEnable;
	private String xTitle;
	private Keyboard keyboard;
	
	public DigitalKeyboard(DigitalKeyFactory factory) {
		this(factory, false);
	}
	
	public DigitalKeyboard(DigitalKeyFactory factory, boolean reversClearButtons) {
		main = new JPanel();
		
		// Columns 1 and 3 and rows 1, 3 and 5 have zero size and act as gaps. Buttons therefore
		// sit in even-indexed cells: 0, 2 or 4 across and 0 to 6 down.
		TableLayout layout = new TableLayout(new double[] { 0.3333333333333333, 0, 0.3333333333333333, 0, 0.3333333333333333 },
				new double[] { 0.25, 0, 0.25, 0, 0.25, 0, 0.25 });
		
		main.setLayout(layout);
		
		ActionListener al = new LocalActionListener();
		
		digits = new LinkedList<ClickButton>();
		ClickButton cb;
		
		for(int i = 0; i < 9; i++) {
			digits.add(cb = factory.create(i + 1));
			cb.addActionListener(al);
			// Maps the loop index to a cell. For example, i = 4 (digit 5) gives column 4 % 3 * 2 =
			// 2 and row 4 / 3 * 2 = 2, which is the middle cell.
			main.add(cb, i % 3 * 2 + "," + i / 3 * 2);
		}
		
		x = factory.createX();
		x.addActionListener(al);
		xTitle = x.getSymbol();
		if(reversClearButtons) {
			main.add(x, "4,6");	
		} else {
			main.add(x, "0,6");
		}
		
		digits.add(cb = factory.create(0));
		cb.addActionListener(al);
		main.add(cb, "2,6");
		
		c = factory.createC();
		c.addActionListener(al);
		if(reversClearButtons) {
			main.add(c, "0,6");
		} else {
			main.add(c, "4,6");
		}
		
		listeners = new LinkedHashSet<>();
		
		// Seeded true so that the first init touches the digit buttons only if the keyboard is of
		// Letter type.
		lastEnable = true;
		init(new Keyboard(KeyboardType.Digital));
	}
	
	@Override
	public void setLocale(Locale locale) {
	}

	@Override
	public final void init(Keyboard keyboard) {
		this.keyboard = keyboard;
		// Digits, 0 included, are disabled only for Letter keyboards. The x and c buttons are not
		// in the digits list, so they stay enabled.
		boolean enable = keyboard.getType() != KeyboardType.Letter;
		if(lastEnable != enable) {
			for(ClickButton cb : digits) {
				cb.setEnabled(enable);
			}
			lastEnable = enable;
		}
		if(keyboard.getExtraCharacter() != null) {
			x.setText(keyboard.getExtraCharacter() + "");
		} else {
			x.setText(xTitle);
		}
	}

	@Override
	public void addKeyboardListener(KeyboardListener listener) {
		if(listener != null) {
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
			if(e.getSource() == c) {
				for(KeyboardListener listener : listeners) {
					listener.onClearLast();
				}
		   	} else if(e.getSource() == x) {
		   		if(keyboard.getExtraCharacter() != null) {
		   			for(KeyboardListener listener : listeners) {
		   				listener.onKeyPress(keyboard.getExtraCharacter());
		   			}
		   		} else {
		   			for(KeyboardListener listener : listeners) {
		   				listener.onClear();
		   			}
		   		}
		   	} else {
		   		// Any other source is a digit button, and the first character of its symbol is
		   		// sent.
		   		ClickButton b = (ClickButton) e.getSource();
		   		for(KeyboardListener listener : listeners) {
		   			listener.onKeyPress(b.getSymbol().charAt(0));
				}
		   	}
		}
	}

}
