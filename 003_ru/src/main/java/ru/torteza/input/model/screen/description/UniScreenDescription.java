/*
 * Screen description variant that adds the id of the field to focus and a title width; JSON
 * selects it through "@cls": "sd-uni". The no-argument constructor, which Jackson uses, presets
 * type to "letter". A "type" property in the JSON then replaces that value through setType.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UniScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private String focusedField;

    /**
     * Boxed, so an unset width stays null and NON_NULL drops it from the JSON instead of writing
     * 0.
     */
    private Integer titleWidth;

    public UniScreenDescription() {
        super("letter");
    }

    public UniScreenDescription(final String type) {
        super(type);
    }

    public String getFocusedField() {
        return focusedField;
    }

    public void setFocusedField(String focusedField) {
        this.focusedField = focusedField;
    }

    public Integer getTitleWidth() {
        return titleWidth;
    }

    public void setTitleWidth(Integer width) {
        this.titleWidth = width;
    }

    @Override
    public String toString() {
        return "UniScreenDescription [focusedField='" + focusedField + "', titleWidth=" + titleWidth + "] "
                + super.toString();
    }

}
