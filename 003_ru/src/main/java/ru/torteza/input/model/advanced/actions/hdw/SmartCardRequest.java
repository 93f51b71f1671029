/*
 * Hardware script step that forwards a function and its resolved parameters to a SmartCardHandler
 * on the background task.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.HardwareApi;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.request.Response;

public class SmartCardRequest extends HardwareRequest {

    public final static long serialVersionUID = 0L;

    public SmartCardRequest(String function, List<String> params, ActionMap actionMap) {
        super(function, params, actionMap);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params) {
        return new RequestTask(context, function, params, actionMap);
    }

    private class RequestTask extends HardwareAsyncTask {

        public RequestTask(ActionContext context, String function, Map<String, String> params, ActionMap actionMap) {
            super(context, function, params, actionMap);
        }

        @Override
        public Response<Data> _execute(HardwareApi hardwareApi) throws HardwareException {
            SmartCardHandler sch;
            // The handler comes from hardwareApi.getDisplay(). When it is null, the thrown
            // HardwareException reaches onResult as the task result.
            if ((sch = hardwareApi.getDisplay()) == null) {
                throw new HardwareException("Smart card handler is null");
            }
            // The map is passed on as HardwareRequest.execute built it, and the error codes in the
            // returned Response decide whether onResult runs "success" or "error".
            return sch.sendCommand(function, params);
        }
    }
}
