/*
 * Shows focus and warning state by swapping the label's icon among up, down and optional warning
 * variants. The current icon, compared by identity, records which state is shown.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.Icon;
import javax.swing.JLabel;

import ru.torteza.input.model.field.text.TextField;

public class TextInputComponentI extends TextInputComponent 
{
    
    private Icon fieldUp;

    private Icon fieldDown;

    private Icon fieldWarnUp;

    private Icon fieldWarnDown;
    
    public TextInputComponentI(JLabel component, TextField field, Object value,InputComponentListener listener, Icon fieldUp, Icon fieldDown) {
        super(component, field,value, listener);
        this.fieldUp = fieldUp;
        this.fieldDown = fieldDown;
    }
    
    public TextInputComponentI(JLabel component, TextField field, Object value, InputComponentListener listener, Icon fieldUp, Icon fieldDown, Icon fieldWarnUp, Icon fieldWarnDown) {
    	// The warning icons are set only after the base constructor has run, so they are still
    	// null during any redraw it triggers.
    	this(component,field,value,listener,fieldUp,fieldDown);
    	this.fieldWarnUp = fieldWarnUp;
    	this.fieldWarnDown = fieldWarnDown;
    }
    
    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#getFocus()
     */
    public void getFocus() {
    	// With both warning icons present, a label already showing a warning keeps it and only
    	// switches to the pressed variant. Otherwise it gets the plain pressed icon.
    	if(fieldWarnUp != null && fieldWarnDown != null){
    		if(this.component.getIcon() == fieldWarnUp || this.component.getIcon() == fieldWarnDown)
    			this.component.setIcon(fieldWarnDown);
    		else
    			this.component.setIcon(fieldDown);
    	}
    	else {
            this.component.setIcon(fieldDown);
        }
        super.listener.onSelect(this, super.model, field.getKeyboard()); 
    }

    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#onLostFocus()
     */
    public void onLostFocus() {
    	// Mirror of getFocus: the warning state is kept and only the raised or pressed form
    	// changes.
    	if(fieldWarnUp != null && fieldWarnDown != null){
    		if(this.component.getIcon() == fieldWarnUp || this.component.getIcon() == fieldWarnDown)
    			this.component.setIcon(fieldWarnUp);
    		else
    			this.component.setIcon(fieldUp);
    	}
    	else {
    		this.component.setIcon(fieldUp);
    	}
    }
    
    @Override
    public void setWarning(boolean warning) {
    	// Without both warning icons, warnings change nothing. Otherwise only the warning flag
    	// flips and the pressed state is kept, for example fieldDown becomes fieldWarnDown. An
    	// icon outside the four is left as is.
    	if(fieldWarnUp != null && fieldWarnDown != null){
    		if(warning){
    			if(this.component.getIcon() == fieldUp){
    				this.component.setIcon(fieldWarnUp);
    			}
    			else if(this.component.getIcon() == fieldDown){
    				this.component.setIcon(fieldWarnDown);
    			}
    		}
    		else{
    			if(this.component.getIcon() == fieldWarnUp){
    				this.component.setIcon(fieldUp);
    			}
    			else if(this.component.getIcon() == fieldWarnDown){
    				this.component.setIcon(fieldDown);
    			}
    		}
    	}
    }
}
