/*
 * Groups a list of screen descriptions with the input elements used on them into one serializable
 * value. It only stores and returns the two lists; no ordering or matching between them is checked
 * here.
 */
package ru.torteza.input.model.field;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

/**
 * Null properties are omitted from JSON, and the two lists below are also omitted when they are
 * empty.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@TypeDoc("Последовательность экранов")
public class ScreenSequence implements Serializable {

    /**
     * An ordinal field specifying a serialized version with true
     * serialization compatibility. All serializable objects should
     * have an explicit serialVersionUID.
     */
    public static final long serialVersionUID = 0L;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @FieldDoc("Экраны")
    private  List<ScreenDescription> screens;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @FieldDoc("Поля ввода")
    private List<InputElement> fields;

    public ScreenSequence() {
    }

    /**
     * Keeps the caller's list references as given, so later changes to those lists show through
     * this object.
     */
    public ScreenSequence(List<ScreenDescription> screens, List<InputElement> fields) {
        this.screens = screens;
        this.fields = fields;
    }

    public List<InputElement> getFields() {
        return fields;
    }

    public void setFields(List<InputElement> fields) {
        this.fields = fields;
    }

    public List<ScreenDescription> getScreens() {
        return screens;
    }

    public void setScreens(List<ScreenDescription> screens) {
        this.screens = screens;
    }

    @Override
    public String toString() {
        // Prints each list through its own toString, which includes null lists as "null".
        final StringBuilder sb = new StringBuilder();
        sb.append("ScreenSequence{");
        sb.append("screens=").append(screens);
        sb.append(", fields=").append(fields);
        sb.append('}');
        return sb.toString();
    }


}
