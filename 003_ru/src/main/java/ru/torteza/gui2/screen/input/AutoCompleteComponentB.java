/*
 * Auto-complete input that swaps its label's border between a resting and a pressed one as focus
 * comes and goes, and shades the background while warned.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

public class AutoCompleteComponentB extends AutoCompleteInputComponent {
	private Border border;
	private Border borderPress;

	public AutoCompleteComponentB(JLabel component, AutoCompleteField field,
			Object oValue, InputComponentListener listener,
			ListCellRenderer renderer, Border border, Border borderPress) {
		super(component, field, oValue, listener, renderer);
		this.border = border;
		this.borderPress = borderPress;
	}

	@Override
	public void getFocus() {
		super.getFocus();
		component.setBorder(borderPress);
		// After the parent's focus handling and the pressed border, the listener receives this
		// component, its model and the field's keyboard.
		listener.onSelect(this, model, field.getKeyboard());
	}

	@Override
	public void onLostFocus() {
		component.setBorder(border);
	}

	@Override
	public void setWarning(boolean warning) {
		// No warning restores white; a warning paints pale red.
		if(!warning)
			component.setBackground(Color.WHITE);
		else
			component.setBackground(new Color(0xff, 0xe6, 0xe6));
	}

}
