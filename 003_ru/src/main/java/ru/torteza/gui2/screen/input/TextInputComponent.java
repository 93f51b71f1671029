/*
 * Binds a text field definition to a JLabel that serves as the visible input, with a
 * TextFieldModel holding the typed value. On each model change, the inner ChangeFieldListener
 * redraws the label and then notifies the InputComponentListener. When it redraws, it masks secure
 * values and shows the example value while the model is empty. Clicking the label calls the
 * subclass's getFocus. isValid and putData check the model value and export it as an InputElement
 * keyed by field id, and update loads a value back from such a map.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.text.TextField;

/**
 * Компонента ввода для поля текстового ввода
 */
public abstract class TextInputComponent implements InputComponent {
    
    /**
     * Поле, связанное с компонентой ввода
     */
    protected TextField field;
    
    /**
     * Текстовое поле ввода
     */
    protected JLabel component;
    
    /**
     * Модель поля текстового ввода
     */
    protected InputFieldModel model;
    
    /**
     * Слушатель изменений вводимой информации
     */
    protected InputComponentListener listener;

	/**
	 * True while the label shows the field's example value (or a subclass's title placeholder)
	 * instead of the typed value; putData then sends an empty display text.
	 */
	protected boolean isExample;
    
    public TextInputComponent( JLabel component, TextField field,Object value,InputComponentListener listener) {
        this.field = field;
        this.listener = listener;
    	this.component = component;
        this.component.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
    			UserAction.getInstance().update();
				getFocus();
			}});
        // Field, listener and component are assigned before the model, because the change listener
        // reads all three and may run as soon as setValue stores the initial value.
        this.model = new TextFieldModel(field.getMaxLength(), field.getPrefix(),field.getPostfix(), field.isReadOnly(),field.getFilter());
        this.model.addListener(createChangeFieldListener());
        this.model.setValue(field.getValue());
    }
    

	@Override
	public boolean isValid() {
		// A warning appears only for a non-empty value that fails the validator, so an empty field
		// is never marked. A failing value that matches a non-empty fail regex is still reported
		// as valid.
		boolean valid = field.getValidator().validate(model.getValue());
		setWarning((!model.getValue().isEmpty() && !valid));
		if(!valid && field.getFailRegex() != null && !field.getFailRegex().isEmpty() && model.getValue().matches(field.getFailRegex()))
			valid = true;
		return valid;
	}
	
    @Override
    public void putData(Map<String, Object> data) {
    	// While the label shows a placeholder, the display text is sent empty, so the example
    	// value or title never goes out as data.
    	InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getClearValue(), field.getModificator().modify(model.getValue()), isExample ? "" : component.getText(), 0);
		ie.setFlags(field.getFlags());
		// Same test as isValid. A value accepted only through the fail regex is exported, but the
		// map also gets '#invalid', which isValid alone does not reveal.
		if(!field.getValidator().validate(model.getValue()) && field.getFailRegex() != null && !field.getFailRegex().isEmpty() && model.getValue().matches(field.getFailRegex()))
			data.put("#invalid", "true");
        data.put(field.getId(), ie);
    }
    
    
    @Override
    public void update(Map<String, Object> data) {

     	Object obj;
		// Missing or non-InputElement entries leave the model untouched. Otherwise the original
		// value wins, and the value is used only when the original is null.
		if ((obj = data.get(field.getId())) instanceof InputElement) {
			InputElement ie = (InputElement) obj;
			this.model.clear();
			if (ie.getOriginalValue() != null) {
				this.model.setValue(ie.getOriginalValue());
				return;
			}
			this.model.setValue(ie.getValue());
		}
    }

    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#getComponent()
     */
    public JComponent getComponent() {
        return component;
    }

    /* (non-Javadoc)
     * @see ru.torteza.gui2.screen.input.InputComponent#getHelp()
     */
    public String getHelp() {
        return field.getHelp();
    }

    /**
     * @return Модель поля текстового ввода
     */
    public InputFieldModel getModel() {
        return model;
    }

    /**
     * @return Связанное поле
     */
    public TextField getField() {
        return field;
    }
    
    public String toString() {
        return "TextInputComponent{" +
            "field=" + field +
            '}';
    }
    
    private final class ChangeFieldListener implements FieldListener 
    {
        public final void onChange(String str) 
        {
            // Only the label text is masked, one '*' per character, so 'ab 1' becomes '****'.
            if(TextInputComponent.this.field.isSecure())  
            {
                if(str != null)
                    str = str.replaceAll("\\W{1}|\\w{1}", "*");
                
            }
            
            //populate template
            String exVal = TextInputComponent.this.field.getExampleValue();
            String mdVal = TextInputComponent.this.model.getValue();
            // The example is shown, with the label disabled, only when it is defined and the model
            // value is null or empty.
            if (exVal == null || exVal.isEmpty() || (mdVal != null && !mdVal.isEmpty())) {
                isExample  =false;
                TextInputComponent.this.component.setText(TextInputComponent.this.field.getDataFormatter().format(str).trim());
                TextInputComponent.this.component.setEnabled(true);
            } else {
            	isExample = true;
            	TextInputComponent.this.component.setText(exVal);
                TextInputComponent.this.component.setEnabled(false);
            } 
            
            // Runs after the label is updated in both branches.
            TextInputComponent.this.listener.onChange();
        }
    }


	protected FieldListener createChangeFieldListener() {
		return new ChangeFieldListener();
	}

}
