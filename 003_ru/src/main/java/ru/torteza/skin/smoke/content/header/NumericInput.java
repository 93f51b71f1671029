/*
 * Wraps a NumericInputComponentB that shows the typed value in the panel's view label, and exposes
 * the component's model through getPanelWidget.
 */
package ru.torteza.skin.smoke.content.header;

import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.input.NumericInputComponentB;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.numeric.NumericField;

/**
 * Числовое поле: ввод показывается в метке "viewLabel" панели.
 */
public class NumericInput extends AbstractInput {

	private final NumericInputComponentB component;

	public NumericInput(Panel panel, NumericField field, Object value, InputComponentListener listener) {
		super(panel);
		// The view label widget is null when the panel has no viewLabel; it is passed on
		// unchanged, along with the starting value.
		component = new NumericInputComponentB(getViewLabelWidget(), field, value, listener, null, null);
	}

	@Override
	public InputComponent getInputComponent() {
		return component;
	}

	public InputFieldModel getPanelWidget() {
		return component.getModel();
	}
}
