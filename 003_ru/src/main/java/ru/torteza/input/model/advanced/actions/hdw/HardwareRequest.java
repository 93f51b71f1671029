/*
 * Base script step for hardware calls. execute turns the step's parameter names into a
 * name-to-value map, builds a subclass task from it, and gives the task to the environment to run.
 * The task's own onResult later decides how the script continues.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public abstract class HardwareRequest implements ActionElement {

    private static final long serialVersionUID = 1L;
    protected String function;
    protected List<String> params;
    protected ActionMap actionMap;

    /**
     * Only function is checked here; a null actionMap is rejected later, when the task constructor
     * throws NullPointerException.
     */
    public HardwareRequest(String function, List<String> params, ActionMap actionMap) {
        if (function == null) {
            throw new NullPointerException("Function is not set");
        }
        this.function = function;
        this.params = params;
        this.actionMap = actionMap;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        Map<String,String> map = new HashMap<>();
        System.out.println("HardwareRequest:  "+function);
        if (params!=null){
            // A single "$all" parameter copies every InputElement in the context data, keyed by
            // the element's own key with its value. Otherwise each name is resolved through
            // ActionParams and stored under the name itself. Null params leave the map empty.
            if (params.size() ==1  && "$all".equals(params.get(0))){
                for (String key : context.getData().keySet()){
                    if (context.getData().get(key) instanceof InputElement) {
		        InputElement ie = (InputElement)context.getData().get(key);
                        map.put(ie.getKey(), ie.getValue());
                    }
                }
            } else {
                for (String param : params) {
                    map.put(param, ActionParams.getStringParam(param, context));
                }
            }
        }
        context.getEnvironment().execute(_getAsyncTask(context, map));
    }

    protected abstract AsyncTask _getAsyncTask(ActionContext context, Map<String, String> params);
}
