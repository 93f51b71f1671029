/*
 * Builds the argument list for an external script and hands an ExecuteScriptTask to the context's
 * environment to run. Parameters are resolved from the action context each time the action
 * executes, so every run sees the current values. The task reports back through the same context
 * and action map.
 */
package ru.torteza.input.model.advanced.actions.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class ExecuteScript implements ActionElement {

    private static final long serialVersionUID = 1L;

    /**
     * Required; the constructor rejects null with a NullPointerException.
     */
    protected String fileName;

    protected List<String> paramsName;

    protected ActionMap actionMap;

    public ExecuteScript(String fileName, List<String> paramsName, ActionMap actionMap) {

        if (fileName == null) {
            throw new NullPointerException("File name is not set");
        }

        this.fileName = fileName;
        this.paramsName = paramsName;
        this.actionMap = actionMap;

    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {

        List<String> rapams = buildParamsList(context, paramsName);

        ExecuteScriptTask requestTask = new ExecuteScriptTask(context, actionMap, fileName, rapams);

        context.getEnvironment().execute(requestTask);

    }

    /**
     * Returns a new mutable list on every call, empty when paramsName is null or empty; the task
     * later inserts the script path at index 0, so the list must not be shared or immutable.
     */
    private List<String> buildParamsList(ActionContext context, List<String> paramsName) throws ExecuteException {
        List<String> rapams = new ArrayList<>();

        if (paramsName != null && !paramsName.isEmpty()) {

            // "$all" has this meaning only as the sole entry; beside other names it is resolved
            // like any parameter. Then every InputElement value in the context data is passed, in
            // the map's iteration order, and other entries are skipped.
            if (paramsName.size() == 1 && "$all".equals(paramsName.get(0))) {

                for (Map.Entry<String, Object> entry : context.getData().entrySet()) {

                    if (entry.getValue() instanceof InputElement) {
                        InputElement ie = (InputElement) entry.getValue();

                        rapams.add(ie.getValue());
                    }

                }

            } else {

                for (String param : paramsName) {
                    rapams.add(ActionParams.getStringParam(param, context));
                }

            }

        }
        return rapams;
    }

}
