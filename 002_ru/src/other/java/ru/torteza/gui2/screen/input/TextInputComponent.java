/*
 * Base for label-based text inputs: the label shows the formatted value of a TextFieldModel built
 * from the field's length, prefix, postfix, read-only flag and filter. Each model change runs
 * ChangeFieldListener, which masks secure values, shows the example text in a disabled label while
 * the model is empty, and notifies the listener. Subclasses supply the focus and warning visuals.
 * isValid and putData apply the field's validator, and a fail pattern lets a rejected value
 * through while marking it.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.text.TextField;

public abstract class TextInputComponent implements InputComponent{

	protected TextField field;
	protected JLabel component;
	protected InputFieldModel model;
	protected InputComponentListener listener;
	/**
	 * True while the label shows the example text rather than a value, so putData stores an empty
	 * title instead of that text.
	 */
	private boolean isExample;

	public TextInputComponent(JLabel component, TextField field,
			Object value, InputComponentListener listener) {
		super();
		this.field = field;
		this.listener = listener;
		this.component = component;

		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				UserAction.getInstance().update();
				getFocus();
			}

		});
		model = new TextFieldModel(field.getMaxLength(),
				field.getPrefix(), field.getPostfix(), field.isReadOnly(),
				field.getFilter());
		model.addListener(createChangeFieldListener());
		model.setValue(field.getValue());
	}

   @Override
	public boolean isValid() {
		boolean valid = field.getValidator().validate(model.getValue());
      // The warning is decided before the fail pattern is checked, so a value accepted only by
      // that pattern still shows as a warning; an empty value never does.
      setWarning(!model.getValue().isEmpty() && !valid);
		if (!valid && field.getFailRegex()!=null && !field.getFailRegex().isEmpty() && model.getValue().matches(field.getFailRegex())) {
			valid = true;
		}
		return valid;
	}

	@Override
	public void putData(Map<String, Object> data) {
		InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getClearValue(), field.getModificator().modify(model.getValue()), isExample? "" : component.getText(), 0);
		ie.setFlags(field.getFlags());
		if(!field.getValidator().validate(model.getValue()) && field.getFailRegex()!=null
				&& !field.getFailRegex().isEmpty() && model.getValue().matches(field.getFailRegex()))
			data.put("#invalid", "true");
		data.put(field.getId(), ie);
	}

	@Override
	public void update(Map<String, Object> data) {
		Object obj = data.get(field.getId());
		if (obj instanceof InputElement) {
			InputElement ie = (InputElement) obj;
			// The model is cleared first, then filled with the element's original value when it
			// has one, otherwise with its value.
			model.clear();
			if (ie.getOriginalValue() != null) {
				model.setValue(ie.getOriginalValue());
			}
			else {
				model.setValue(ie.getValue());
			}
		}
	}

   @Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public String getHelp() {
		return field.getHelp();
	}


	public InputFieldModel getModel() {
		return model;
	}

	public TextField getField() {
		return field;
	}

	@Override
	public String toString() {
		return "TextInputComponent{" +
				"field=" + field +
				'}';
	}

	protected FieldListener createChangeFieldListener(){
		return new ChangeFieldListener();
	}

	private final class ChangeFieldListener implements FieldListener {
		@Override
		public void onChange(String value) {

			if (field.isSecure()) {
				if(value!=null)
					value = value.replaceAll("\\W{1}|\\w{1}", "*");
			}

			String exampleValue = field.getExampleValue();
			String modelValue = model.getValue();
			// The example shows only when the field has a non-empty example and the model is
			// empty; the masked value is then not displayed.
			if(exampleValue!=null && !exampleValue.isEmpty() && (modelValue==null || modelValue.isEmpty())){
				isExample = true;
				component.setText(exampleValue);
				component.setEnabled(false);
			}else {
				isExample = false;
				component.setText(field.getDataFormatter().format(value).trim());
				component.setEnabled(true);
			}
			listener.onChange();
		}
	}
}
