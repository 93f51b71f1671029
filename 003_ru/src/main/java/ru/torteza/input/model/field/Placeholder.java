/*
 * An input field typed as Placeholder; its init leaves the exchange data untouched.
 */
package ru.torteza.input.model.field;

import ru.torteza.input.model.ExchangeData;

public class Placeholder extends IdentityField {

    public Placeholder() {
        this.setType(FieldType.Placeholder);
    }

    @Override
    public void init(ExchangeData environment) {

    }
}
