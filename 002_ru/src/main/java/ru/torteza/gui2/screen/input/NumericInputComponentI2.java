/*
 * Numeric input that shows the field's localised title on the label at construction and puts it
 * back whenever focus leaves with a null or blank value. It calls only the two-icon parent
 * constructor, so the warning icons there stay null and setWarning changes nothing.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.gui.utils.ScreenLocalisationUtil;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.numeric.NumericField;

public class NumericInputComponentI2 extends NumericInputComponentI {

	public NumericInputComponentI2(JLabel component, NumericField field, Object value, InputComponentListener listener,
                                  Icon fieldUp, Icon fieldDown) {
		super(component, field, value, listener,fieldUp, fieldDown);

		component.setText(ScreenLocalisationUtil.chooseText(field.getTitle(), field.getTitleId()));

	}

   @Override
	public void onLostFocus() {
      super.onLostFocus();

      if (model.getValue() == null || model.getValue().trim().isEmpty()) {
			component.setText(ScreenLocalisationUtil.chooseText(field.getTitle(),
					field.getTitleId()));
		}
	}

   @Override
	public InputFieldModel getModel() {
		return model;
	}

}
