/*
 * Screen description holding only a screen title, omitted from JSON while null; type defaults to
 * sum, and the one-argument constructor lets the same class carry another type.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SumScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private String screenTitle;

    public SumScreenDescription() {
        super("sum");
    }

    public SumScreenDescription(String type) {
        super(type);
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }

    @Override
    public String toString() {
        // Appends the base text after a space.
        return "SumScreenDescription{" + "screenTitle=" + screenTitle + "} " + super.toString();
    }
}
