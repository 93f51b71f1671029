/*
 * Auto-complete input shown on a label, with typed text held in an AutoCompleteFieldModel. Each
 * model change clears the chosen element, looks up matches in the field's data store, and copies
 * the text to the label. It keeps one chosen element, complete, set from the initial value or the
 * store's default, or by an exact title match during lookup; isValid and putData both read it. A
 * mouse press records user activity and reruns the lookup through getFocus. Focus loss and warning
 * display are left to subclasses.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.AutoCompleteFieldModel;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

public abstract class AutoCompleteInputComponentWithoutPopup implements
		InputComponent {

	protected AutoCompleteField field;
	protected JLabel component;
	protected AutoCompleteFieldModel model;
	protected InputComponentListener listener;
	protected boolean selected;
	protected boolean warning;
	/**
	 * Element the text resolves to, or null while it matches none exactly; a required field is
	 * valid only when this is set.
	 */
	protected InputElement complete;
	protected JScrollPopupMenu autoCompletePopup;

	public AutoCompleteInputComponentWithoutPopup(JLabel component, final AutoCompleteField field,
			final Object oValue, final InputComponentListener listener) {

		this.field = field;
		this.listener = listener;
		this.component = component;

		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				UserAction.getInstance().update();
				getFocus();
			}
		});

		model = new AutoCompleteFieldModel();
		// Both setValue calls here run before the listener is attached, so neither clears complete
		// nor fires onChange.
		model.setValue("");

		InputElement val = null;
		if (oValue instanceof InputElement)
			val = (InputElement) oValue;
		else {
			// A value that is not an InputElement, null included, falls back to the store's
			// default element, which may itself be null and leave the text empty.
			val = field.getDataStore().getDefaultElement();
		}
		if (val != null) {
			complete = val;
			model.setValue(val.getValueTitle());
			component.setText(val.getValueTitle());
		}

		model.addListener(new FieldListener() {
			@Override
			public void onChange(String value) {
				// An edit drops the previous choice first; modelChanged sets it again only if the
				// new text equals a match's title exactly.
				complete = null;
				modelChanged(value);
				AutoCompleteInputComponentWithoutPopup.this.component.setText(value);
				AutoCompleteInputComponentWithoutPopup.this.listener.onChange();
			}
		});
	}

	@Override
	public boolean isValid() {
		if (complete != null || field.isOptional())
			return true;
		else
			return false;
	}

	@Override
	public String getHelp() {
		return field.getHelp();
	}

	@Override
	public void getFocus() {
		modelChanged(model.getValue());
	}

	@Override
	public void putData(Map<String, Object> data) {
		// Without a chosen element nothing is written, so an earlier entry under the field's id
		// stays; otherwise the element is stamped with the field's id and titles before being
		// stored.
		if (complete != null) {
			complete.setKey(field.getId());
			complete.setKeyTitle(field.getTitle());
			complete.setKeyTitleId(field.getTitleId());
			data.put(field.getId(), complete);
		}
	}

	@Override
	public void update(Map<String, Object> data) {

	}

	@Override
	public String toString() {
		return "AutoCompleteInputComponent{" + "field=" + field + '}';
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	public AutoCompleteFieldModel getModel() {
		return model;
	}

	public void modelChanged(String value) {
		// Lookup is skipped for null or empty text, text shorter than the field's minimum, or a
		// disabled label; with a minimum of 3, typing "ab" changes nothing.
		if (value == null || value.isEmpty()
				|| value.length() < field.getMinChars() || !component.isEnabled()) {
			return;
		}
		List<InputElement> result;
		result = field.getDataStore()
				.getElements(value, field.getMaxItems());
		// The first result whose title equals the text exactly becomes the choice and is then
		// removed from the suggestions.
		for (InputElement ie : result) {
			if (value.equals(ie.getValueTitle())) {
				complete = ie;
				break;
			}
		}
		if (complete != null)
			result.remove(complete);

		// With no suggestions left, or more results than the maximum asked for, the popup is left
		// as it was.
		if (result.size() <= 0 || result.size() > field.getMaxItems()) {
			return;
		}
		autoCompletePopup.clearItems();
		for (InputElement ie : result) {
			autoCompletePopup.add(new JMenuItem(ie.getValueTitle()));
		}

		// the popup can only be shown once the label is placed in a window
		if(SwingUtilities.getWindowAncestor(component) == null)
			return;
		
		if (autoCompletePopup.getItemsCount() == 0) {
			autoCompletePopup.hide();
		} else {
			// A visible popup is hidden, then shown again with the new items.
			if (autoCompletePopup.isVisible())
				autoCompletePopup.hide();
			autoCompletePopup.show();
		}
	}

}
