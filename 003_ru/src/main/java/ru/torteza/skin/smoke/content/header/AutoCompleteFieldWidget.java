/*
 * Wraps an AutoCompleteComponentB around the label widget inherited from AbstractInput, so a
 * panel-based input can offer an auto-complete field through getInputComponent. The constructor
 * clears the label's existing listeners and makes it visible before handing it to the component.
 */
package ru.torteza.skin.smoke.content.header;

import javax.swing.JLabel;

import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.screen.input.AutoCompleteComponentB;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

public final class AutoCompleteFieldWidget extends AbstractInput {
		private AutoCompleteComponentB autoCompleteComponent;
		public AutoCompleteFieldWidget(Panel panel, AutoCompleteField autoCompleteField, Object value, InputComponentListener listener) throws Exception {
		
		super(panel);
		
		viewLabel.cleanListeners();
		viewLabel.getWidget().setVisible(true);
		autoCompleteComponent = new AutoCompleteComponentB((JLabel)viewLabel.getWidget(), autoCompleteField, value, listener, null, null, null);
		Button iButton = null;
		// The inherited infoButton is replaced only when the input panel holds a button named
		// infoButton; otherwise it keeps the value the base class gave it.
		if ((iButton = Button.findOptionWidgetInParent("infoButton", inputPanel)) != null) {
			infoButton = iButton;
		}
				
	}

	@Override
	public final InputComponent getInputComponent() {
		return this.autoCompleteComponent;
	}

	
	private InputFieldModel getPanelWidget() {
		return autoCompleteComponent.getModel();
	}

}
