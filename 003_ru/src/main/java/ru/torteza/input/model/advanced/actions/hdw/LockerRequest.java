/*
 * Hardware script step for a locker. The inherited execute builds the parameters and schedules
 * RequestTask, whose _execute always throws HardwareException. That exception is returned as the
 * task result, so onResult runs the "exception" action or reports the error and cancels the
 * script.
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

public class LockerRequest extends HardwareRequest {

    public final static long serialVersionUID = 0L;
    public final static String OPEN_CELL = "open-cell";

    public LockerRequest(String function, List<String> params, ActionMap actionMap) {
        super(function, params, actionMap);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params) {
        return new RequestTask(context, function, params, actionMap);
    }

    /**
     * This is a non-static inner class, so each task keeps a reference to the request that created
     * it.
     */
    private class RequestTask extends HardwareAsyncTask {

        private static final long serialVersionUID = 1L;

        public RequestTask(ActionContext context, String function, Map<String, String> params, ActionMap actionMap) {
            super(context, function, params, actionMap);
        }

        @Override
        public Response<Data> _execute(HardwareApi hardwareApi) throws HardwareException {
            throw new HardwareException("Locker handler is null");
        }
    }
}
