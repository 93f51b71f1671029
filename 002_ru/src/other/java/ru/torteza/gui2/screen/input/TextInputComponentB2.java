/*
 * Bordered text input that shows the field's title on the label when focus leaves with a null or
 * blank value.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.text.TextField;

public class TextInputComponentB2 extends TextInputComponentB{
	private String titleColor;

    public TextInputComponentB2(JLabel component, TextField field, Object value,
			InputComponentListener listener, Border border,Border borderPress,
			 String titleColor) {

		super(component, field,  value, listener, border, borderPress);
		this.titleColor = titleColor;

    }

   @Override
	public void onLostFocus() {
		super.onLostFocus();

		if (model.getValue() == null || model.getValue().trim().isEmpty()) {
			// With a colour, the title is wrapped in bold HTML of that colour; for example, "red"
			// and "Name" give <html><b><font color="red">Name. With null it is plain text.
			component.setText((titleColor==null ? "" : "<html><b><font color=\"" + titleColor + "\">") + field.getTitle());
		}
	}

   @Override
	public InputFieldModel getModel() {
		return model;
	}
}
