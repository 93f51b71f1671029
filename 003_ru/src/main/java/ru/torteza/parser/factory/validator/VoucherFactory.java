/*
 * Returns a new VoucherValidator for either form and reads no configuration from the element.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoucherValidator;

class VoucherFactory implements ValidatorFactory {

    @Override
    public  Validator createUni(Element element) {
        return create(element);
    }

    @Override
    public Validator createAdv(Element element) {
        return create(element);
    }
    
    
    /**
     * Each call builds a separate VoucherValidator instance.
     */
    private Validator create(Element element){
        return new VoucherValidator();
    }
    
}
