/*
 * Text input skin that marks focus by swapping the label's border between a normal and a pressed
 * one, and marks a warning with a pale red background instead of white.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.input.model.field.text.TextField;

public class TextInputComponentB extends TextInputComponent{


   private Border border;
	private Border borderPress;


	public TextInputComponentB(JLabel component, TextField field, Object value,
			InputComponentListener listener, Border border,Border borderPress
	) {
		super(component, field, value,  listener);
			this.border = border;
			this.borderPress = borderPress;
	}


   @Override
	public void getFocus() {
         component.setBorder(borderPress);
			listener.onSelect(this, model, field.getKeyboard());
	}

   @Override
	public void onLostFocus() {
         component.setBorder(border);
	}


   @Override
   public void setWarning(boolean warning) {
      if(!warning) {
         component.setBackground(Color.WHITE);
      }else{
         // Swing paints a label's background only when the label is opaque.
         component.setBackground(new Color(255,230,230));
      }
   }
}
