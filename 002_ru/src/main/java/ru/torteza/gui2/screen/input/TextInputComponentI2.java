/*
 * Text input that shows the field's localised title in place of an empty value, both right after
 * construction and after focus is lost. The first constructor passes optional warning icons to the
 * parent. The second passes null for them, which turns warning colouring off.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.gui.utils.ScreenLocalisationUtil;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.text.TextField;

public class TextInputComponentI2 extends TextInputComponentI{

      public TextInputComponentI2(JLabel component, TextField field, Object value,
                                  InputComponentListener listener, Icon fieldUp, Icon fieldDown,
                                  Icon fieldWarnUp, Icon fieldWarnDown) {

         super(component, field,  value, listener,fieldUp, fieldDown,fieldWarnUp, fieldWarnDown);

         // This runs after the parent constructor has loaded the field's value into the model, so
         // the title shows only when that starting value is null or blank.
         if (model.getValue() == null || model.getValue().trim().isEmpty()) {
            component.setText(ScreenLocalisationUtil.chooseText(field.getTitle(),
                  field.getTitleId()));
         }


      }

      public TextInputComponentI2(JLabel component, TextField field, Object value,
                                  InputComponentListener listener, Icon fieldUp, Icon fieldDown) {
         this(component,field,value,listener,fieldUp,fieldDown,null,null);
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
