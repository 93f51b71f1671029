/*
 * Numeric input skin that shows state by swapping the label's icon among four images: a normal
 * one, a pressed one, and a warning version of each. The current state is read back by comparing
 * the label's icon by reference. So focus changes keep a warning look, and warning changes keep
 * the pressed or released look. The warning pair is used only when both icons are given; otherwise
 * focus switches the normal pair and setWarning does nothing.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.input.model.field.numeric.NumericField;

public class NumericInputComponentI extends NumericInputComponent {

   private Icon fieldUp;
   private Icon fieldDown;
   private Icon fieldWarnUp;
   private Icon fieldWarnDown;

	public NumericInputComponentI(JLabel component, NumericField field, Object value, InputComponentListener listener,
                                 Icon fieldUp, Icon fieldDown) {
		super(component, field, value, listener);
      this.fieldUp = fieldUp;
      this.fieldDown = fieldDown;
	}

   public NumericInputComponentI(JLabel component, NumericField field, Object value, InputComponentListener listener,
                                 Icon fieldUp, Icon fieldDown, Icon fieldWarnUp, Icon fieldWarnDown
   ) {
      this(component,field,value,listener,fieldUp,fieldDown);
      this.fieldWarnUp = fieldWarnUp;
      this.fieldWarnDown = fieldWarnDown;
   }

   @Override
	public void getFocus() {
      // если нет иконок для подкраски поля при ошибке - красим основные
      if(fieldWarnUp==null || fieldWarnDown==null) {
         component.setIcon(fieldDown);
      }else{
         // если поле "красное" - рисуем красное и нажатое
         if (component.getIcon() == fieldWarnUp || component.getIcon() == fieldWarnDown) {
            component.setIcon(fieldWarnDown);
         }else{
            // в противном случае - нажатое и обычное
            component.setIcon(fieldDown);
         }
      }
      // The listener is told only after the icon is set, and receives this component's model and
      // the keyboard the field names.
      listener.onSelect(this, model,field.getKeyboard());
	}

   @Override
	public void onLostFocus() {
      // если нет иконок для подкраски поля при ошибке - красим основные
      if(fieldWarnUp==null || fieldWarnDown==null) {
         component.setIcon(fieldUp);
      }else{
         if(component.getIcon() == fieldWarnUp || component.getIcon() == fieldWarnDown )
            component.setIcon(fieldWarnUp);
         else
            component.setIcon(fieldUp);
      }
	}

   @Override
   public void setWarning(boolean warning) {
      if(fieldWarnUp!=null && fieldWarnDown!=null){
         if(warning) {
            // Only an icon that is exactly one of the normal pair is switched. If the label shows
            // another icon, or none yet, the call leaves it as it is.
            if (component.getIcon() == fieldUp)
               component.setIcon(fieldWarnUp);
            else if (component.getIcon() == fieldDown)
               component.setIcon(fieldWarnDown);
         }else{
            if (component.getIcon() == fieldWarnUp)
               component.setIcon(fieldUp);
            else if (component.getIcon() == fieldWarnDown)
               component.setIcon(fieldDown);
         }
      }

   }
}
