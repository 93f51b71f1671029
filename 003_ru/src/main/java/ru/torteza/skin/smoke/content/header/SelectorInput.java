/*
 * Wraps a panel's "comboBox" widget as a selector input. The constructor finds the widget by name,
 * unwraps its Swing JComboBox and passes it, with the field, value and listener, to a
 * SelectorInputComponent that getInputComponent returns.
 */
package ru.torteza.skin.smoke.content.header;

import javax.swing.JComboBox;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.ComboBox;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.input.SelectorInputComponent;
import ru.torteza.input.model.field.selector.SelectorField;

/**
 * Поле выбора: список "comboBox" панели.
 */
public class SelectorInput extends AbstractInput {

	private final SelectorInputComponent component;

	public SelectorInput(Panel panel, SelectorField field, Object value, InputComponentListener listener) throws Exception {
		super(panel);
		// The casts need the widget named "comboBox" to be a ComboBox backed by a JComboBox;
		// otherwise they throw ClassCastException.
		final JComboBox combo = (JComboBox) ((ComboBox) Widget.findWidgetInParent("comboBox", panel)).getWidget();
		component = new SelectorInputComponent(combo, field, value, listener, combo.getPreferredSize().height);
	}

	@Override
	public InputComponent getInputComponent() {
		return component;
	}
}
