/*
 * Describes one screen as a model element with an optional subtitle and three bars for actions,
 * fields and messages. Every part is set once in the constructor and only read through getters.
 * toString nests the parent's text and each bar's own text.
 */
package ru.torteza.dynamic.input.model.screen;

import ru.torteza.dynamic.input.model.ModelElement;
import ru.torteza.dynamic.input.model.action.ActionBar;
import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.message.MessageBar;

/**
 * Экран.
 */
public class Screen extends ModelElement {
    /**
     * Заголовок/назначение экрана.
     */
    private final String subtitle;
    
    private final ActionBar actionBar;
    
    private final FieldBar fieldBar;
    
    private final MessageBar messageBar;

    /**
     * Only the action bar and field bar are required, and a null for either raises
     * WrongArgumentException. Subtitle and messageBar are not checked and may be stored as null,
     * so callers of getSubtitle and getMessageBar must allow for that.
     */
    public Screen(final String code, final String title, final String subtitle, final ActionBar actionBar, final FieldBar fieldBar, final MessageBar messageBar) throws WrongArgumentException {
        super(code, title);
        if (actionBar == null) {
            throw new WrongArgumentException("Нет actionBar.");
        }
        if (fieldBar == null) {
            throw new WrongArgumentException("Нет fieldBar.");
        }
        this.subtitle = subtitle;
        this.actionBar = actionBar;
        this.fieldBar = fieldBar;
        this.messageBar = messageBar;
    }
    
    public String getSubtitle() {
        return subtitle;
    }
    
    public ActionBar getActionBar() {
        return actionBar;
    }
    
    public FieldBar getFieldBar() {
        return fieldBar;
    }
    
    public MessageBar getMessageBar() {
        return messageBar;
    }
    
    @Override
    public String toString() {
        return "Screen{" + super.toString() + ", subtitle="+subtitle+", actionBar=" + actionBar + ", fieldBar=" + fieldBar + ", messageBar=" + messageBar + '}';
    }
}
