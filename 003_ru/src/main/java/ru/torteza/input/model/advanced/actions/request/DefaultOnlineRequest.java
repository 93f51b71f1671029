/*
 * Online request action. execute gathers parameters into a RequestData and hands a RequestTask to
 * the environment, without continuing the context itself. RequestTask.execute calls the
 * environment's Connector with retries and returns the Response or the last ConnectorException.
 * onResult branches on that outcome to run the actionMap sequence named exception, success or
 * error, or a built-in error dialog. Only onResult continues or cancels the original context.
 */
package ru.torteza.input.model.advanced.actions.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.i18n.Messages;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.input.model.advanced.actions.simple.Cancel;

public class DefaultOnlineRequest implements ActionElement{
    public static final long serialVersionUID = 0L;

    private final String function;
    private final ActionMap actionMap;
    private final List<String> params;
    private final Short idProvider;

    private final int attempts;         //the number of attempts (maximum = 5)
    private final int timeout;          //timeout (sec) [1, 30]
    private final int timeoutAll;       //timeout (sec) [30, 120]


    @JsonCreator
    public DefaultOnlineRequest(
            @JsonProperty("function") String function,
            @JsonProperty("params") List<String> params,
            @JsonProperty("actionMap") ActionMap actionMap,
            @JsonProperty("idProvider") Short idProvider,
            @JsonProperty("attempts") int attempts,
            @JsonProperty("timeout") int timeout,
            @JsonProperty("timeoutAll") int timeoutAll) {

        // Validation runs in the JSON creator, so a bad definition fails during deserialization
        // rather than when executed. params needs at least one entry and actionMap is required.
        // attempts must be 1 to 5, timeout 1 to 30 seconds and timeoutAll 30 to 120 seconds.
        if (params == null || params.isEmpty())
            throw new IllegalArgumentException("Params must be set");
        if (actionMap == null)
            throw new IllegalArgumentException("ActionMap must be set");
        if ( attempts <= 0 || attempts > 5)
            throw new IllegalArgumentException("Attempts must be in range [0,5]");
        if ( timeout <= 0 || timeout > 30)
            throw new IllegalArgumentException("Timeout must be in range [1,30]");
        if ( timeoutAll < 30 || timeoutAll > 120)
            throw new IllegalArgumentException("TimeoutAll must be in range [30,120]");

        this.function = function;
        this.params = params;
        this.actionMap = actionMap;
        this.idProvider = idProvider;
        this.attempts = attempts;
        this.timeout = timeout;
        this.timeoutAll = timeoutAll;
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    public String getFunction() {
        return function;
    }

    public Short getIdProvider() {
        return idProvider;
    }

    public List<String> getParams() {
        return params;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getTimeoutAll() {
        return timeoutAll;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // idService comes from the calling context, while function and idProvider come from this
        // definition.
        RequestData requestData = new RequestData();
        requestData.setIdService(context.getIdService());
        requestData.setIdProvider(this.idProvider);
        requestData.setFunction(this.function);

        Map<String, InputElement> map = new HashMap<>();
        Map<String, String> oldMap = new HashMap<>();
        if (this.params != null) {
            // $all applies only as the sole entry. Every InputElement among the context data
            // values is then sent under its own key, and other value types are skipped. A list
            // like [$all, x] treats $all as an ordinary parameter name.
            if (this.params.size() == 1 && "$all".equals(this.params.get(0))) {
                for (Object item : context.getData().values()) {
                    if (item instanceof InputElement) {
                        InputElement ie = (InputElement) item;
                        map.put(ie.getKey(), ie);
                        oldMap.put(ie.getKey(), ie.getValue());
                    }
                }
            } else {
                for (String param : this.params) {
                    // Each named parameter is resolved twice through ActionParams, once as an
                    // InputElement and once as a string, so both maps share the same keys.
                    map.put(param, ActionParams.getInputElementParam(param, context));
                    oldMap.put(param, ActionParams.getStringParam(param,context));
                }
            }
        }

        requestData.setParamsIe(map);
        requestData.setParams(oldMap);

        // The context is not continued here; RequestTask.onResult continues or cancels it.
        context.getEnvironment().execute(new RequestTask(requestData, context));
    }

    /**
     * Label for child contexts: function check with params [a, b] gives online:check([a, b]).
     */
    private String getContextName(){
        return "online:"+this.function+"("+this.params+")";
    }

    @Override
    public String toString() {
        return "DefaultOnlineRequest{" +
                "function='" + function + '\'' +
                ", params=" + params +
                ", actionMap=" + actionMap +
                ", idProvider=" + idProvider +
                ", attempts=" + attempts +
                ", timeout=" + timeout +
                ", timeoutAll=" + timeoutAll +
                '}';
    }

    /**
     * Async part of the request, holding the prepared data and the calling context. It reads
     * attempts, timeouts, actionMap, function and params from the enclosing instance.
     */
    private class RequestTask implements AsyncTask {
        private final RequestData requestData;
        private final ActionContext context;

        public RequestTask(RequestData requestData, ActionContext context) {
            this.requestData = requestData;
            this.context = context;
        }

        @Override
        public Object execute() {
            ConnectorException lastEx = null;

            try {
                long start = System.currentTimeMillis();
                // After a failure the loop sleeps timeout seconds unless it was the last attempt,
                // then gives up once total time exceeds timeoutAll seconds. With attempts 5,
                // timeout 20 and timeoutAll 30, the first failure sleeps to about 20 s and goes
                // on; the second sleeps to about 40 s and returns after two tries. Request time
                // counts too, so the limit can be passed by one pause plus one request.
                for (int i = 0; i < attempts; i++) {
                    try {
                        // The connector is fetched again on each attempt.
                        Connector connector = context.getEnvironment().getConnector();
                        return connector.request(requestData);
                    } catch (ConnectorException e) {
                        lastEx = e;
                        if (i < attempts - 1) Thread.sleep(timeout * 1000L);
                        if (System.currentTimeMillis() - start > timeoutAll * 1000L) return lastEx;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted pause ends retrying; the flag is restored and the latest failure
                // is returned.
                Thread.currentThread().interrupt();
            }
            return lastEx;

        }

        @Override
        public void onResult(Object result) {
            // Without an exception action, the error is shown with function and params in its text
            // and the script is cancelled. With one, its sequence runs in a transparent child
            // context that is not given the exception itself.
            if (result instanceof Exception) {
                Exception ex = (Exception) result;
                Action action = actionMap.getActionByType("exception");

                if (action == null) {
                    context.getEnvironment().showError(new Exception("Error function call " + function + "(" + params + ")", ex));
                    context.cancelScript();
                    return;
                }

                ActionContext localContext = new ActionContext(getContextName(),context, action.getSequence());
                localContext.setTransparent(true);
                localContext.execute();
            } else {
                @SuppressWarnings("unchecked") Response<Data> resp = (Response<Data>) result;

                if (resp.getServerError() == 0 && resp.getServiceError() == 0) {
                    Action action = actionMap.getActionByType("success");

                    // Without a success action the original context simply continues.
                    if (action == null) {
                        context.execute();
                        return;
                    }

                    ActionContext localContext = new ActionContext(getContextName(),context, action.getSequence());

                    if (resp.getData() != null) {
                        Data data = resp.getData();
                        if (data.getElements() != null) {
                            // Each response element replaces the context entry of the same key. It
                            // first takes over the keyTitle of an existing InputElement there, so
                            // the locally defined keyTitle is kept while the value comes from the
                            // server.
                            for (InputElement el : resp.getData().getElements()) {
                                Object object = localContext.get(el.getKey());
                                if (object instanceof InputElement) {
                                    el.setKeyTitle(((InputElement) object).getKeyTitle());
                                }
                                localContext.put(el.getKey(), el);
                            }
                        }

                        // Sum, nested data under its own id, and fee sum are exposed only when
                        // present.
                        if (data.getSum() != null) {
                            localContext.put("#sum", data.getSum());
                        }
                        if (data.getNestedData() != null) {
                            localContext.put(data.getNestedData().getId(), data.getNestedData().getData());
                        }
                        if (data.getFeeSum() != null){
                            localContext.put("#fee-sum", data.getFeeSum());
                        }
                    }

                    // Unlike the exception and error branches, this child context is not marked
                    // transparent.
                    localContext.execute();

                } else {
                    Action action = actionMap.getActionByType("error");
                    if (action != null) {
                        ActionContext localContext = new ActionContext(getContextName(),context, action.getSequence());


                        // Error codes are put first as decimal strings, so a response element
                        // keyed server_error or service_error overwrites them. Unlike the success
                        // branch, no keyTitle is carried over and no fee sum is added.
                        localContext.put("server_error",
                                new InputElement("server_error", "Server error", String.valueOf(resp.getServerError())));
                        localContext.put("service_error",
                                new InputElement("service_error", "Service error", String.valueOf(resp.getServiceError())));

                        Data data = resp.getData();

                        if (data != null) {
                            List<InputElement> elements = data.getElements();

                            if (elements != null) {
                                for (InputElement el : elements) {
                                    localContext.put(el.getKey(), el);
                                }
                            }

                            TransactionSum sum = data.getSum();
                            if (sum != null) {
                                localContext.put("#sum", sum);
                            }

                            NestedData nestedData = data.getNestedData();

                            if (nestedData != null) {
                                localContext.put(nestedData.getId(), nestedData.getData());
                            }
                        }

                        localContext.setTransparent(true);
                        localContext.execute();
                    } else {
                        // With no error action, a one-step child context shows the built-in error
                        // dialog.
                        List<ActionElement> actionElements = new LinkedList<>();
                        DialogAction dialog = createDialog(resp);
                        actionElements.add(dialog);

                        ActionContext localContext = new ActionContext(getContextName(),context, actionElements);
                        localContext.execute();
                    }
                }
            }
        }

        private DialogAction createDialog(Response<Data> response) {
            String prefix;
            int error;
            // A nonzero server error wins over the service error: server 3 and service 5 select
            // prefix Request.server. and code 3.
            if (response.getServerError() != 0) {
                prefix = "Request.server.";
                error = response.getServerError();
            } else {
                prefix = "Request.service.";
                error = response.getServiceError();
            }

            MessageFormat mf = new MessageFormat(Messages.getMessage(prefix + "message"));

            String message = "";
            // code 9: the message text is taken from the response data
            if (error == 9) {
                Data data = response.getData();
                if (data != null && data.getElements() != null) {
                    // The last element keyed message wins. With none or an empty value, the text
                    // falls back to the raw key, such as Request.service.9, not to a looked-up
                    // message.
                    for (InputElement ie : data.getElements()) {
                        if ("message".equals(ie.getKey())) {
                            message = ie.getValue();
                        }
                    }
                }
                if (message == null || message.isEmpty()) {
                    message = prefix + error;
                }
            } else {
                // The prefix's message pattern receives the text found for prefix plus code as
                // argument 0 and the code number as argument 1.
                message = mf.format(new Object[]{Messages.getMessage(prefix + error), error});
            }


            // The dialog offers one OK action whose sequence is a single Cancel, with its title
            // looked up under prefix plus title.
            Action action = new Action("ok", "OK");
            action.setSequence(Collections.singletonList(new Cancel()));

            return new DialogAction(null, DialogType.Error, Messages.getMessage(prefix + "title")
                    , null, message, null, null, 10, "ok", new ActionMap(action));
        }

        @Override
        public String toString() {
            return "RequestTask{" +
                    "requestData=" + requestData +
                    '}';
        }
    }
}
