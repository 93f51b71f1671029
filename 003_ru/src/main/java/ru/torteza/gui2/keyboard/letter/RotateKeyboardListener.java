package ru.torteza.gui2.keyboard.letter;

import java.util.List;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.KeyboardAdapter;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * {@link KeyboardAdapter} implementation that passes keys to the edited field
 * model and moves focus between fields on Enter.
 * 
 * Used in implementation of rotate functionality for keyboards.
 * 
 */
public class RotateKeyboardListener extends KeyboardAdapter {

	/** Model of edited field */
	private InputFieldModel model;

	/** List of all editable fields on current panel */
	private List<InputComponent> components;

	/** Current active component */
	private InputComponent activeComponent;

	/** Button to be clicked on Enter */
	private ClickButton nextButton;

	public RotateKeyboardListener() {

	}

	public RotateKeyboardListener(ClickButton nextButton) {
		this.nextButton = nextButton;
	}

	public void setModel(InputFieldModel model) {
		this.model = model;
	}

	public void setComponents(List<InputComponent> components) {
		this.components = components;
	}

	public void setActiveComponent(InputComponent activeComponent) {
		this.activeComponent = activeComponent;
	}

	@Override
	public void onKeyPress(char key) {
		// Keys are dropped while no model is set. The same holds for the two clear actions.
		if (model != null) {
			model.add(key);
		}
	}

	@Override
	public void onClear() {
		if (model != null) {
			model.clear();
		}
	}

	@Override
	public void onClearLast() {
		if (model != null) {
			model.clearLast();
		}
	}

	@Override
	public void onEnter() {
		// The components list must be set before Enter. The next button is clicked only from the
		// last field (or beyond). Otherwise focus moves to the following field and wraps around:
		// with 3 fields and no usable button, Enter on index 2 focuses index 0. An active
		// component not in the list (index -1) moves focus to the first field.
		if (nextButton != null && nextButton.isEnabled() && components.indexOf(activeComponent) >= components.size() - 1) {
			nextButton.doClick();
		} else {
			components.get((components.indexOf(activeComponent) + 1) % components.size()).getFocus();
		}
	}
}
