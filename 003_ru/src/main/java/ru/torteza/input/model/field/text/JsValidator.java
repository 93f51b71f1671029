/*
 * Validates a string by running a script through a JsEngine loaded by reflection. One static
 * engine is shared by all instances and created lazily on the first validate call: the standard
 * engine class is tried first, then the Rhino one. All validation runs under a class-wide lock, so
 * no two scripts run at once through this class. Any error thrown by the engine is passed to the
 * optional listener and counts as a rejection.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class JsValidator implements Validator {
    public static final String VARIABLE_NAME = "number";

    /**
     * Shared by every instance and only set or read while holding the JsValidator.class lock.
     */
    private static transient JsEngine jsEngine;

    private final String script;
    /**
     * transient, so the listener is dropped by Java serialization and must be set again with
     * setListener.
     */
    private transient JsExceptionListener listener;

    @JsonCreator
    public JsValidator(@JsonProperty("script") String script) {
        if (script == null || script.isEmpty())
            throw new NullPointerException("Script is empty");
        this.script = script;
    }

    public JsValidator(String script, JsExceptionListener listener) {
        this(script);
        this.listener = listener;
    }

    public void setListener(JsExceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean validate(String data) {
        synchronized (JsValidator.class) {
            if (jsEngine == null) {
                try {
                    jsEngine = createValidatorEngine();
                } catch (Throwable e) {
                    // If both classes fail to load, jsEngine stays null. The check below then
                    // throws, which is reported and returns false, and the next call tries
                    // creating the engine again.
                    jsEngine = createRhinoValidator();
                }
            }
            try {
                return jsEngine.check(script, data);
            } catch (Throwable ex) {
                notifyListener(ex);
                return false;
            }
        }
    }

    private void notifyListener(Throwable ex) {
        if (listener != null)
            listener.onError(ex);
    }

    private JsEngine createValidatorEngine() throws Throwable {
        return (JsEngine) Class.forName("ru.torteza.validators.js.StdJsValidator").newInstance();
    }

    private JsEngine createRhinoValidator() {
        try {
            return (JsEngine) Class.forName("ru.torteza.validators.js.RhinoJsValidator").newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public interface JsEngine {
        boolean check(String script, String data) throws Exception;
    }

    public interface JsExceptionListener extends Serializable {
        void onError(Throwable ex);
    }

    private static final long serialVersionUID = 1L;

}
