/*
 * Builds a Swing letter keyboard whose letter keys show characters from a layout read through the
 * loader and whose key presses are passed to registered listeners. The constructor creates the
 * control buttons and their listeners, and subclasses then fill `letters` and lay out `main`.
 * `letters` must be assigned before `init`, because `refreshSet` walks it. `setLocale` loads
 * button titles. `init` stores the model, enables buttons and draws the first layout, while the
 * caps and set buttons later change `currentCase` or `currentSetName` and redraw through
 * `refreshSet`.
 */
package ru.torteza.gui2.keyboard.letter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeySettings;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.SetConfiguration;
import ru.torteza.gui2.keyboard.loader.SetLoader;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;

/**
 * Basic implementation of a letter keyboard (contains common logic and syntax).
 * 
 */
public class BaseLetterKeyboard implements GuiKeyboard {

	/**
	 * Source of key titles, the key mapping and layouts; it is required, and the constructor
	 * throws if it is null.
	 */
	private SetLoader setLoader;
	/**
	 * May be null; when present, `init` passes the same Keyboard model to it.
	 */
	private GuiKeyboard digitalKeyboard;
	
	/** Main component of keyboard */
	protected JPanel main;
	
	/** Letters buttons */
	protected ClickButton[][] letters;
	
	/** Additional buttons */
	protected LabeledClickButton set1;
	protected LabeledClickButton set2;
	protected LabeledClickButton set3;
	protected LabeledClickButton caps;
	protected LabeledClickButton space;
	protected ClickButton enter;
	protected ClickButton backspace;
	
	/** Action listener for keys */
	protected ActionListener actionListener;
	
	/** Listeners for keyboard events */
	private Set<KeyboardListener> listeners;

	/** Active Locale */
	private Locale locale;
	
	/** Active Keyboard model */
	private Keyboard keyboard;
	
	/** Active layout name */
	private String currentSetName;
	
	/** Keyboard Case */
	private KeyboardCase currentCase;

	/** Mapping of keyboard set buttons to layout names */
	private Map<String, String> keyMapping;

	/** Current layout set */
	private SetConfiguration currentSet;
	
	/**
	 * Backspace, enter, space and, in subclasses, letter keys share `actionListener`, while caps
	 * and the set buttons each get their own listener that redraws the layout.
	 */
	public BaseLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
		if (setLoader == null) {
			throw new NullPointerException("SetLoader");
		}
		this.setLoader = setLoader;
		this.digitalKeyboard = digitalKeyboard;
		
		main = new JPanel();
		
		actionListener = new LocalActionListener();
		
		backspace = factory.createBackspace();
		backspace.addActionListener(actionListener);
		
		enter = factory.createEnter();
		enter.addActionListener(actionListener);
		
		caps = factory.createCaps();
		caps.addActionListener(new CapsActionListener());
		
		set1 = factory.createSet1();
		set1.addActionListener(new Set1ActionListener());
		
		space = factory.createSpace();
		space.addActionListener(actionListener);
		
		set2 = factory.createSet2();
		set2.addActionListener(new Set2ActionListener());
		
		set3 = factory.createSet3();
		set3.addActionListener(new Set3ActionListener());
		
		// The set buttons stay disabled until `setAccessible` decides from the model and the key
		// mapping.
		set1.setEnabled(false);
		set2.setEnabled(false);
		set3.setEnabled(false);
		
		// A HashSet, so adding the same listener twice registers it once, and the order in which
		// listeners are notified is unspecified.
		listeners = new HashSet<KeyboardListener>();
	}
	
	@Override
	public void setLocale(Locale locale) {
		// A null locale falls back to the default one, and an unchanged locale skips reloading the
		// titles.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		if (!locale.equals(this.locale)) {
			this.locale = locale;
			
			//load key settings (key names)
			Map<String, KeySettings> keys;
			// If the loader returns no map, the titles stay as they were. A missing entry blanks
			// that button through `initButton`. Backspace is never retitled here.
			if ((keys = setLoader.readKeySettings(this.locale)) != null) {
				initButton(space, keys.get("space"));
				initButton(set1, keys.get("set1"));
				initButton(set2, keys.get("set2"));
				initButton(set3, keys.get("set3"));
				initButton(caps, keys.get("caps"));
				initButton(enter, keys.get("enter"));
			}
		}
	}

	@Override
	public void init(Keyboard keyboard) {
		// A reference comparison, so calling it again with the same model keeps the current layout
		// and case.
		if (this.keyboard == keyboard) {
			return;
		}
		this.keyboard = keyboard;
		
		//load key mapping
		if (keyMapping == null) {
			// The mapping is cached after the first non-null read. A null result is retried on the
			// next `init`.
			keyMapping = setLoader.readKeyMapping();
		}
		
		setAccessible();
		
		//initialize default layout
		this.currentSetName = null;
		// The first layout name is the default. With no names, `currentSetName` stays null and
		// that null is passed to `readLayout`.
		if (keyboard.getLayoutNames() != null && !keyboard.getLayoutNames().isEmpty()) {
			this.currentSetName = keyboard.getLayoutNames().get(0);
		}
		this.currentCase = this.keyboard.getDefaultCase();
		refreshSet();
		
		//initialize digital keyboard
		if (digitalKeyboard != null) {
			digitalKeyboard.init(this.keyboard);
		}
	}
	
	/**
	 * Enable/disable keyboard buttons regarding to {@link #keyboard} and {@link #keyMapping}
	 */
	private void setAccessible() {
		main.setVisible(false);
		// Caps works only when the model allows changing case and the type is not Digital.
		caps.setEnabled(keyboard.isAllowChangeCase() && keyboard.getType() != KeyboardType.Digital);
		space.setEnabled(keyboard.getType() != KeyboardType.Digital);
		// A set button is enabled only when the model has more than one layout and the mapped name
		// is among them. For example, with layouts ["ru","en"] and set2 mapped to "en", only set2
		// is enabled.
		if (keyMapping != null && keyboard.getLayoutNames() != null && keyboard.getLayoutNames().size() > 1) {
			set1.setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set1")));
			set2.setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set2")));
			set3.setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set3")));
		} else {
			set1.setEnabled(false);
			set2.setEnabled(false);
			set3.setEnabled(false);
		}
		main.setVisible(true);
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

	/**
	 * Refresh texts of keyboard keys in accordance with {@link #currentSetName} and {@link #currentCase} values.
	 */
	protected void refreshSet() {
		main.setVisible(false);
		// Characters are looked up by row and column index. A null cell gives a blank key that is
		// still enabled. In Lower case a stored 'Q' shows as "q", and any other case shows
		// uppercase.
		currentSet = setLoader.readLayout(currentSetName);
		if (currentSet != null) {
			for (int i = 0; i < letters.length; i++) {
				ClickButton[] row = letters[i];
				for (int j = 0; j < row.length; j++) {
					Character ch;
					ClickButton cb = row[j];
					if ((ch = currentSet.get(i, j)) != null) {
						if (currentCase == KeyboardCase.Lower) {
							cb.setText("" + Character.toLowerCase(ch.charValue()));
						} else {
							cb.setText("" + Character.toUpperCase(ch.charValue()));
						}
					} else {
						cb.setText(null);
					}
					cb.setEnabled(true);
				}
			}
		} else {
			// With no layout found, every letter key is blanked and disabled.
			for (int i = 0; i < letters.length; i++) {
				ClickButton[] row = letters[i];
				for (int j = 0; j < row.length; j++) {
					ClickButton cb;
					(cb = row[j]).setText(null);
					cb.setEnabled(false);
				}
			}
		}
		main.setVisible(true);
	}
	
	/**
	 * Action listener that captures events on letter, space, backspace and enter buttons
	 */
	private class LocalActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatch goes by source identity: space sends ' ', backspace sends `onClearLast` and
			// enter sends `onEnter`.
			if (e.getSource() == space) {
				for (KeyboardListener listener : listeners) {
					KeyboardListener kl;
					(kl = listener).onKeyPress(' ');
				}
			} else if (e.getSource() == backspace) {
				for (KeyboardListener listener : listeners) {
					KeyboardListener kl;
					(kl = listener).onClearLast();
				}
			} else if (e.getSource() == enter) {
				for (KeyboardListener listener : listeners) {
					KeyboardListener kl;
					(kl = listener).onEnter();
				}
			} else {
				ClickButton cb;
				// Any other source is treated as a letter key and sends the first character of its
				// text. A blank key sends nothing.
				if ((cb = (ClickButton) e.getSource()).getText() != null && !cb.getText().isEmpty()) {
					char ch = cb.getText().charAt(0);
					for (KeyboardListener listener : listeners) {
						KeyboardListener kl;
						(kl = listener).onKeyPress(ch);
					}
				}
			}
		}
	}
	
	/**
	 * Action listener for {@link #caps} button
	 */
	private class CapsActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The case toggles, so any case other than Lower becomes Lower.
			if (currentCase == KeyboardCase.Lower) {
				currentCase = KeyboardCase.Upper;
			} else {
				currentCase = KeyboardCase.Lower;
			}
			refreshSet();
		}
	}

	/**
	 * Action listener for {@link #set1} button
	 */
	private class Set1ActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the layout changes and the current case is kept. The button is enabled only
			// after a non-null mapping was read, so `keyMapping` is set by the time this runs.
			currentSetName = keyMapping.get("set1");
			refreshSet();
		}
	}
	
	/**
	 * Action listener for {@link #set2} button
	 */
	private class Set2ActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			currentSetName = keyMapping.get("set2");
			refreshSet();
		}
	}

	/**
	 * Action listener for {@link #set3} button
	 */
	private class Set3ActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			currentSetName = keyMapping.get("set3");
			refreshSet();
		}
	}
	
	/**
	 * Missing settings clear the button title.
	 */
	private void initButton(ClickButton cb, KeySettings ks) {
		if (ks != null) {
			cb.setText(ks.getTitle());
		} else {
			cb.setText(null);
		}
	}
}
