/*
 * Serializable description of one online request: service id, optional provider id, function name,
 * and parameters held twice. Plain string values go in params and InputElement objects in
 * paramsIe. DefaultOnlineRequest.execute fills both maps with the same keys.
 */
package ru.torteza.input.model.advanced.actions.request;

import java.io.Serializable;
import java.util.Map;

import ru.torteza.input.model.InputElement;

public class RequestData implements Serializable {
    private static final long serialVersionUID = 1L;

    private short idService;
    private String function;
    /**
     * Boxed, so it can be null when no provider is configured.
     */
    private Short idProvider;

    private Map<String, String> params;
    private Map<String, InputElement> paramsIe;

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, InputElement> getParamsIe() {
        return paramsIe;
    }

    public void setParamsIe(Map<String, InputElement> paramsIe) {
        this.paramsIe = paramsIe;
    }

    public short getIdService() {
        return idService;
    }

    public void setIdService(short idService) {
        this.idService = idService;
    }

    public Short getIdProvider() {
        return idProvider;
    }

    public void setIdProvider(Short idProvider) {
        this.idProvider = idProvider;
    }

    @Override
    public String toString() {
        // params is left out of this text; paramsIe carries the same keys.
        return "RequestData{" +
                "idService=" + idService +
                ", function='" + function + '\'' +
                ", idProvider=" + idProvider +
                ", paramsIe=" + paramsIe +
                '}';
    }
}
