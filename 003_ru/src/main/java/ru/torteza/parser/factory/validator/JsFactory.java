/*
 * Builds a JsValidator that uses the element's text content as its script, identically for both
 * forms, and attaches a fresh listener to each validator.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.JsValidator;
import ru.torteza.input.model.field.text.Validator;

class JsFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element element) throws ValidatorCreatingException {
        return createJsValidator(element);
    }

    @Override
    public Validator createAdv(Element element) throws ValidatorCreatingException {
        return createJsValidator(element);
    }

    private Validator createJsValidator(Element element) throws ValidatorCreatingException{
        try {
            // A null element or text is rejected. Any exception, including this one and failures
            // from the JsValidator constructor, is wrapped in a new ValidatorCreatingException.
            if (element == null || element.getTextContent() == null){
                throw new ValidatorCreatingException("Script not exist");
            }
            String script = element.getTextContent();
            return new JsValidator(script, new ValidatorListener());
        } catch(Exception ex) {
            throw new ValidatorCreatingException(ex);
        }

    }

    /**
     * Listener handed to every JsValidator this factory creates.
     */
    private static final class ValidatorListener implements JsValidator.JsExceptionListener{

        @Override
        public final void onError(Throwable throwable) {
            throwable.getStackTrace();
        }

    }


}
