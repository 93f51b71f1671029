/*
 * Text input field that takes its value and title from exchange data during init. It keeps a
 * prefix template that is resolved against the same data on each init, and it also holds a length
 * limit, a secure flag and a postfix.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.InputField;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TextField extends InputField {

    public static final long serialVersionUID = 0L;
    private int maxLength;
    private boolean secure;
    private String prefix;
    private String defaultPrefix;
    private String postfix;

    /**
     * New fields start with the Letter field type.
     */
    public TextField() {
        setType(FieldType.Letter);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The prefix is also kept as the template in defaultPrefix. Init later overwrites prefix with
     * the substituted form, but it always starts again from this template, not from an earlier
     * result.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
        defaultPrefix = prefix;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public void init(ExchangeData environment) throws InitException {
        // Data is looked up by the field's id: an InputElement supplies the value, any other
        // non-null type is an error, and no entry means the default value is used.
        Object obj = environment.getData().get(id);
        if (obj instanceof InputElement) {
            InputElement ie = (InputElement) environment.getData().get(id);
            setValue(ie.getOriginalValue());
            String keyTitle = ie.getKeyTitle();
            // The element's key title is used only when the field has no title yet and the key
            // title is non-empty.
            if (title == null || title.isEmpty()) {
                if (keyTitle != null && !keyTitle.isEmpty()) {
                    setTitle(keyTitle);
                }
            }
        } else if (obj != null) {
            throw new InitException("TextField " + id + " not initialized. Wrong type.");
        } else {
            setValue(getDefaultValue());
        }
        if (defaultPrefix != null) {
            // A substitution failure is rethrown wrapped in InitException, and prefix keeps its
            // previous value because the assignment does not run.
            try {
                prefix = ActionParams.substituteData(defaultPrefix, environment.getData());
            } catch (ExecuteException ex) {
                throw new InitException(ex);
            }
        }
    }

    @Override
    public String toString() {
        return "TextField{" +
               "defaultValue=" + defaultValue +
               ", exampleValue=" + exampleValue +
               ", readOnly=" + readOnly +
               ", validator=" + validator +
               ", modificator=" + modificator +
               ", filter=" + filter +
               ", value=" + value +
               ", keyboard=" + keyboard +
               "maxLength=" + maxLength +
               ", secure=" + secure +
               ", prefix=" + prefix +
               ", postfix=" + postfix +
               ", data-formatter=" + dataFormatter +
               '}';
    }
}
