/*
 * Delegates validator creation to a factory class loaded by name and falls back to a
 * NegationValidator whenever anything fails.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.NegationValidator;
import ru.torteza.input.model.field.text.Validator;

/**
 * Loads ru.torteza.validators.<name>.Factory by reflection. For example, name "foo" gives
 * ru.torteza.validators.foo.Factory.
 */
class CustomFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element element) {
        ValidatorFactory cf;
        try{
            // The loaded class needs a public no-argument constructor and must implement
            // ValidatorFactory. A missing class, a wrong type, a missing name attribute or an
            // exception from the loaded factory is caught below.
            cf = (ValidatorFactory)Class.forName("ru.torteza.validators."+getName(element)+".Factory").newInstance();
            return cf.createUni(element);
        }catch(Exception e){
            return new NegationValidator();
        }
    }

    @Override
    public Validator createAdv(Element element) {
        ValidatorFactory cf;
        try{
            cf = (ValidatorFactory)Class.forName("ru.torteza.validators."+getName(element)+".Factory").newInstance();
            return cf.createAdv(element);
        }catch(Exception e){
            return new NegationValidator();
        }
    }
    
    private String getName(Element element) throws ValidatorCreatingException{
        String name;
        // DOM getAttribute yields an empty string for an absent attribute, so isEmpty catches both
        // missing and empty names.
        if ((name = element.getAttribute("name")).isEmpty()){
            throw new ValidatorCreatingException("Attribyte name is not found");
        }
        return name;
    }            

    
    
}
