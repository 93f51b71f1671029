/*
 * Builds a text input on a panel: the view label widget that AbstractInput supplies is passed with
 * the field, initial value and listener to a TextInputComponentB. getInputComponent returns that
 * component, and getPanelWidget exposes its InputFieldModel.
 */
package ru.torteza.skin.smoke.content.header;

import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.input.TextInputComponentB;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.text.TextField;

/**
 * Текстовое поле: ввод показывается в метке "viewLabel" панели.
 */
public class TextInput extends AbstractInput {

	private final TextInputComponentB component;

	public TextInput(Panel panel, TextField field, Object value, InputComponentListener listener) {
		super(panel);
		component = new TextInputComponentB(getViewLabelWidget(), field, value, listener, null, null);
	}

	@Override
	public InputComponent getInputComponent() {
		return component;
	}

	public InputFieldModel getPanelWidget() {
		return component.getModel();
	}
}
