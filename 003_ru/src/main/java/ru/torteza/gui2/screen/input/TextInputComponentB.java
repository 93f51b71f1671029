/*
 * Shows focus by swapping between two borders and shows a warning with a pale red background.
 * Gaining focus also tells the listener which model and keyboard to use for editing.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.input.model.field.text.TextField;

public class TextInputComponentB extends TextInputComponent 
{
    
    private Border border;

	private Border borderPress;

    public TextInputComponentB(JLabel component, TextField field,Object value,  InputComponentListener listener, Border border, Border borderPress) {
        super(component, field,value, listener);
    	this.border = border;
    	this.borderPress = borderPress;
    }
    
    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#getFocus()
     */
    public void getFocus() {
        // The pressed border marks this component as the one being edited until onLostFocus
        // restores the normal border.
        this.component.setBorder(borderPress);
        super.listener.onSelect(this, super.model, field.getKeyboard());
    }

    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#onLostFocus()
     */
    public void onLostFocus() {
        this.component.setBorder(border);
    }
    
    public void setWarning(boolean warning)
    {
    	// Any state other than a warning resets the background to white.
    	if(!warning)
    	{
    		this.component.setBackground(Color.WHITE);
    	}
    	else
    	{
    		this.component.setBackground(new Color(255, 230, 230));
    	}
    }
}
