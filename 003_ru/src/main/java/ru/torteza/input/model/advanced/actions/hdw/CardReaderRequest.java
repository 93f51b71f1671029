/*
 * Hardware script step that drives a card reader by function name. The inherited execute builds
 * the parameter map and schedules RequestTask. On the background task, _execute picks one reader
 * call from the function and returns any track it reads as response data, which
 * HardwareAsyncTask.onResult places in the script context.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.HardwareApi;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.request.Response;

public class CardReaderRequest extends HardwareRequest {

    public final static long serialVersionUID = 0L;

    public CardReaderRequest(String function, List<String> params, ActionMap actionMap) {
        super(function, params, actionMap);
    }

    @Override
    protected AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params) {
        return new RequestTask(context, function, params, actionMap);
    }

    private class RequestTask extends HardwareAsyncTask {

        private static final long serialVersionUID = 1L;

        public RequestTask(ActionContext context, String function, Map<String, String> params, ActionMap actionMap) {
            super(context, function, params, actionMap);
        }

        @Override
        public Response<Data> _execute(HardwareApi hardwareApi) throws HardwareException {
            CardReader dh;
            // The reader handler comes from hardwareApi.getPrinter(). A null handler becomes a
            // HardwareException, which execute passes to onResult as the result.
            if ((dh = hardwareApi.getPrinter()) == null) {
                throw new HardwareException("Cardreader handler is null");
            }
            
            ArrayList<InputElement> ieList = new ArrayList<InputElement>();
            
            if ("enable".equals(function)) {
                dh.enable();
            } else if ("disable".equals(function)) {
                dh.disable();
            } else if ("eject".equals(function)) {
                dh.eject();
            } else if ("release".equals(function)) {
                dh.release();
            } else if (function != null && function.startsWith("read-track")) {
                // track number is the last character of the function name
                int trackNo = function.charAt(function.length()-1)-'0';
                // Only the last character is read as the track number, so "read-track2" gives
                // track 2 and the element key "track2". A function that matches no branch makes no
                // device call and returns empty data.
                String track = dh.readTrack( trackNo );
                ieList.add( new InputElement("track"+trackNo,"track"+trackNo, track) );
            }
            // The collected elements, empty unless a track was read, are wrapped in a Response
            // whose two numeric arguments are both zero.
            return new Response<Data>(0,0, new Data(ieList));
        }
    }
}
