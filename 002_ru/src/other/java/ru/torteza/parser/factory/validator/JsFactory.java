/*
 * Builds a JsValidator whose script is the element's text content; both formats share one path,
 * and any failure is reported as ValidatorCreatingException.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.JsValidator;
import ru.torteza.input.model.field.text.Validator;

class JsFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element el) throws ValidatorCreatingException {
        return createJsValidator(el);
    }

    @Override
    public Validator createAdv(Element el) throws ValidatorCreatingException {
        return createJsValidator(el);
    }

    private Validator createJsValidator(Element el) throws ValidatorCreatingException {
        try {
            // The exception thrown here is caught below and wrapped again, so callers receive it
            // as the cause of the outer exception.
            if (el == null || el.getTextContent() == null) {
                throw new ValidatorCreatingException("Script not exist");
            }
            String script = el.getTextContent();
            return new JsValidator(script, new ValidatorListener());
        } catch (Exception ex) {
            throw new ValidatorCreatingException(ex);
        }
    }

    /**
     * Listener passed to each JsValidator this factory creates.
     */
    private final static class ValidatorListener implements JsValidator.JsExceptionListener {

        @Override
        public void onError(Throwable throwable) {
            throwable.getStackTrace();
        }
    }
}
