/*
 * Print action that passes its template name and the context data to the ActionHandler returned by
 * the hardware API's getScanner, then calls execute on the same context. It fails with
 * ExecuteException when the environment has no hardware API.
 */
package ru.torteza.input.model.advanced.actions.print;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.ActionHandler;
import ru.torteza.input.model.advanced.HardwareApi;

/**
 * Jackson leaves null properties out when serializing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomPrint implements ActionElement{

    public static final long serialVersionUID = 0L;


    private final String templateName;

    /**
     * Конструктор для Jackson
     */
    public CustomPrint(){
        templateName = "";
    }



    public CustomPrint(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        HardwareApi hardwareApi = context.getEnvironment().getHardwareApi();
        if (hardwareApi == null) throw new ExecuteException("Advanced Hardware Api is null");

        ActionHandler printer = hardwareApi.getScanner();
        // If handle throws, the context.execute call below is not reached.
        printer.handle(templateName, context.getData());
        context.execute();
    }

    @Override
    public String toString() {
        return "CustomPrint{" +
                "templateName=" + templateName +
                '}';
    }
}
