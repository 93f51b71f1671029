/*
 * Holds the state shared by the on-screen keyboards: a root panel found by name inside a parent
 * panel, an ordered set of input listeners, the current keyboard model and an enabled flag. A
 * failed panel lookup is reported through ProblemNotifier instead of being thrown.
 */
package ru.torteza.skin.smoke.content.keyboard;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;

/**
 * базовая клавиатура
 * 
 */
public class BaseKeyboard implements GuiKeyboard {
	protected Panel rootPanel;
	protected Set<KeyboardListener> listeners;
	private Logger logger;
	protected Keyboard keyboard;
	protected boolean enabled; // активность клавиатуры при передаче данных
							   // определенного типа
	protected Locale locale;

	/**
	 * конструктор
	 */
	public BaseKeyboard() {
		Logger.getLogger("gui");
		this.enabled = true;
		// LinkedHashSet keeps listeners in registration order and ignores a listener added twice,
		// so each one is notified once per event.
		this.listeners = new LinkedHashSet<KeyboardListener>();
	}

	/**
	 * конструктор
	 * 
	 * @param name
	 *            имя панели
	 * @param parent
	 *            родительская панель
	 */
	public BaseKeyboard(String name, Panel parent) {
		// Runs the no-argument constructor first, so the listener set and enabled flag exist even
		// if the lookup below fails.
		this();
		try {
			this.rootPanel = (Panel) Widget.findWidgetInParent(name, parent);
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}

	/**
	 * Only records the flag, because this class has no buttons of its own to switch.
	 */
	public void setKeysEnabled(boolean enableValue) {
		this.enabled = enableValue;
	}

	/**
	 * Does nothing here; DigitalKeyboard overrides these hooks.
	 */
	@Override
	public void setLocale(Locale locale) {
	}

	@Override
	public void init(Keyboard keyboard) {
	}

	/**
	 * метод регистрация слушателя событий ввода
	 * 
	 * @param listener
	 *            слушатель событий ввода
	 */
	@Override
	public void addKeyboardListener(KeyboardListener listener) {
	}

	/**
	 * возвращает панель
	 */
	@Override
	public JPanel getPanel() {
		JPanel panel = new JPanel();
		// When the root panel wraps no Swing widget, a new empty JPanel is returned; otherwise the
		// wrapped widget is cast to JPanel.
		if (rootPanel.getWidget() != null) {
			panel = (JPanel) rootPanel.getWidget();
		}
		return panel;
	}
}
