/*
 * Opens another service through the environment, handing it a map of values taken from the
 * context, and then cancels the current script so that no later action of it runs. The service
 * name goes through ActionParams.getShortParam at execute time.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Редирект на другой сервис с заданными данными.
 *
 * Если params состоит из одного значения "$all", передаются все введенные элементы,
 * иначе передаются данные по указанным в params ключам.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Redirect implements ActionElement {

    public static final long serialVersionUID = 0L;

    private String service;
    /**
     * When null, openService receives a null map rather than an empty one.
     */
    private List<String> params;

    @JsonCreator
    public Redirect(@JsonProperty("service") String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        Map<String, Object> inputData = null;
        if (params != null) {
            inputData = new HashMap<>();
            // The "$all" form applies only when it is the single entry; in ["$all", "x"] it is
            // looked up as an ordinary key.
            if (params.size() == 1 && "$all".equals(params.get(0))) {
                for (String key : context.getData().keySet()) {
                    if (context.getData().get(key) instanceof InputElement) {
                        InputElement ie = (InputElement) context.getData().get(key);
                        // Keyed by the element's own getKey, not by the context key it was stored
                        // under; two elements with the same getKey keep the one iterated last.
                        inputData.put(ie.getKey(), ie);
                    }
                }
            } else {
                for (String key : params) {
                    // Listed keys absent from the context are still sent, with a null value, and
                    // values of any type pass through.
                    inputData.put(key, context.getData().get(key));
                }
            }
        }
        context.getEnvironment().openService(ActionParams.getShortParam(service, context), inputData);
        context.cancelScript();
    }

    @Override
    public String toString() {
        return "Redirect{" +
                "service=" + service +
                ", params=" + params +
                '}';
    }
}
