/*
 * Adds a placeholder to the bordered component: when focus leaves and the value is blank, the
 * label shows the field title, optionally wrapped in bold HTML in the given colour.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.text.TextField;

/**
 * Компонента ввода с рамкой, показывающая заголовок поля при пустом значении
 */
public class TextInputComponentB2 extends TextInputComponentB 
{
    
	private String titleColor;

	public TextInputComponentB2(JLabel component, TextField field,Object value, InputComponentListener listener, Border border, Border borderPress, String titleColor){
		super(component, field,value, listener, border, borderPress);
		this.titleColor = titleColor;
	}
    
    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#onLostFocus()
     */
    public void onLostFocus() {
        super.onLostFocus();
        // A value of only spaces also counts as blank.
        if(model.getValue() == null || model.getValue().trim().isEmpty())
        {

            this.component.setText((titleColor == null ? "" : "<html><b><font color=\"" + titleColor + "\">") + field.getTitle());
            // Setting isExample keeps the title out of the display text that putData exports.
            isExample = true;
        }
    }

	@Override
	public InputFieldModel getModel() {
		return model;
	}
}
