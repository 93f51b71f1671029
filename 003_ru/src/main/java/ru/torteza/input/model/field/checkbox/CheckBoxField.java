/*
 * Describes a checkbox input field. On top of what InputField holds, it keeps an off-state message
 * and its id, a text, and off-state help per software type with its id. The constructor fixes the
 * field type to CheckBox. init takes the value from the exchange entry keyed by the field id, or
 * falls back to the default value when there is no entry. getHelpOffBySoftwareType resolves
 * off-state help through a chain of fallbacks.
 */
package ru.torteza.input.model.field.checkbox;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.InputField;

public class CheckBoxField extends InputField {

    public static final long serialVersionUID = 0L;

    @SuppressWarnings("UnusedDeclaration")
    // содержимое если флаг отжат
    private String messageOff;

    @SuppressWarnings("UnusedDeclaration")
    // идентификатор если флаг отжат
    private String messageOffId;

    @SuppressWarnings("UnusedDeclaration")
    private String text;

    @SuppressWarnings("UnusedDeclaration")
    // справочная информация для выключенного состояния
    private Map<SoftwareType, String> helpOff;

    @SuppressWarnings("UnusedDeclaration")
    // идентификатор справочной информации для выключенного состояния
    private String helpOffId;

    public CheckBoxField() {
        setType(FieldType.CheckBox);
    }

    public String getMessageOff() {
        return messageOff;
    }

    public void setMessageOff(String messageOff) {
        this.messageOff = messageOff;
    }

    public String getMessageOffId() {
        return messageOffId;
    }

    public void setMessageOffId(String messageOffId) {
        this.messageOffId = messageOffId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<SoftwareType, String> getHelpOff() {
        return helpOff;
    }

    public void setHelpOff(Map<SoftwareType, String> helpOff) {
        this.helpOff = helpOff;
    }

    public String getHelpOffId() {
        return helpOffId;
    }

    public void setHelpOffId(String helpOffId) {
        this.helpOffId = helpOffId;
    }

    /**
     * Writes the inherited required flag directly.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Lookup order is the exact type, then the plain Keeper entry (only for the Keeper_Android,
     * Keeper_Ios and Keeper_Web variants), then Any. Example with the map {Keeper:"a", Any:"b"}:
     * Keeper_Ios has no entry of its own, so the result is "a"; any other type without its own
     * entry gets "b". The result is null when the map is absent or no step finds an entry.
     */
    public String getHelpOffBySoftwareType(SoftwareType type) {
        if (helpOff == null)
            return null;
        String helpValue;
        // The Keeper fallback is tried only when the exact lookup returned null.
        if ((helpValue = helpOff.get(type)) == null)
            if (type == SoftwareType.Keeper_Android || type == SoftwareType.Keeper_Ios || type == SoftwareType.Keeper_Web)
                helpValue = helpOff.get(SoftwareType.Keeper);
        if (helpValue != null)
            return helpValue;
        return helpOff.get(SoftwareType.Any);
    }

    @Override
    public void init(ExchangeData environment) throws InitException {
        Object obj;
        // An entry that is missing or holds null leaves the field on its default value; any
        // non-null entry must be an InputElement.
        if ((obj = environment.getData().get(getId())) != null) {

            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) environment.getData().get(getId());
                setValue(ie.getOriginalValue());
                // The key title is used only when this field has no title of its own and the key
                // title is non-empty, so a configured title is never overwritten.
                if ((getTitle() == null || getTitle().isEmpty()) && ie.getKeyTitle() != null && !ie.getKeyTitle().isEmpty()) {
                    setTitle(ie.getKeyTitle());
                }
            } else {
                // A non-null entry of any other type aborts initialisation.
                throw new InitException("CheckBoxField " + getId() + " is not initialized. Wrong type.");
            }
        } else {
            setValue(getDefaultValue());
        }

    }

    @Override
    public String toString() {
        return "CheckBoxField{" +
                "messageOff=" + messageOff +
                ", messageOffId=" + messageOffId +
                ", text=" + text +
                ", helpOff=" + helpOff +
                ", helpOffId=" + helpOffId +
                '}';
    }
}
