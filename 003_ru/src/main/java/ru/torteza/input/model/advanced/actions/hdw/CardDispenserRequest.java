/*
 * Hardware script step for a card dispenser. The inherited execute collects the parameters and
 * schedules a RequestTask, and that task's device call throws HardwareException every time.
 * HardwareAsyncTask.execute returns the exception as the result, so onResult always runs the
 * "exception" action or shows the error and cancels the script.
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

public class CardDispenserRequest extends HardwareRequest {

    public final static long serialVersionUID = 0L;
    public final static String FUNC_DISPENSE = "dispense";
    public final static String FUNC_READ_BC_DISPENSE = "bc-dispense";
    
    public final static String BARCODE_VALUE_KEY = "#cvd-barcode";

    public CardDispenserRequest(String function, List<String> params, ActionMap actionMap) {
        super(function, params, actionMap);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params) {
        return new RequestTask(context, function, params, actionMap);
    }

    /**
     * This is a non-static inner class, so each task also keeps a reference to the request that
     * created it.
     */
    private class RequestTask extends HardwareAsyncTask {

        private static final long serialVersionUID = 1L;

        public RequestTask(ActionContext context, String function, Map<String, String> params, ActionMap actionMap) {
            super(context, function, params, actionMap);
        }

        @Override
        public Response<Data> _execute(HardwareApi hardwareApi) throws HardwareException {
            throw new HardwareException("Card dispenser handler is null");
        }
    }
}
