/*
 * Button listener for one numeric input field. On click it disables the button, wraps the model's
 * current value as the field's element, and sends it under the fixed action type. Field and model
 * must be set before a click when a listener exists.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleCancelListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InputField;

public class NumericActionListener implements ActionListener {
	private String type;
	private ScreenListener listener;
	private InputField field;
	private InputFieldModel model;

	public NumericActionListener(String type) {
		this.type = type;
	}

	public void setField(InputField field) {
		this.field = field;
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public void setModel(InputFieldModel model) {
		this.model = model;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JButton button = (JButton) e.getSource();
		if (listener != null) {
			button.setEnabled(false);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			// The element carries the model's clear value, the value passed through the field's
			// modifier, and the value passed through its formatter.
			InputElement ie = new InputElement(
					field.getId(), field.getTitle(),
					null, model.getClearValue(),
					field.getModificator().modify(model.getValue()),
					field.getDataFormatter().format(model.getValue()),
					0
			);

			ie.setFlags(field.getFlags());
			data.put(field.getId(), ie);

			// An invalid Next value is flagged with #invalid only when the field has a non-empty
			// fail pattern; the pattern itself is not matched against the value here.
			if (ActionType.isNext(type) && !field.getValidator().validate(model.getValue())) {
				if (field.getFailRegex() != null
						&& !field.getFailRegex().isEmpty()) {
					data.put("#invalid", "true");
				}
			}

			// The cancel callback re-enables the button once the listener is done with the action.
			listener.onAction(type, data, new SimpleCancelListener(button));
		}
	}
}
