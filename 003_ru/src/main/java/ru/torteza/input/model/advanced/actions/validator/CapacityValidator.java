/*
 * Asks the environment which operator a phone number belongs to and runs the success or error
 * action sequence. On success the operator id is stored in the context for later steps.
 */
package ru.torteza.input.model.advanced.actions.validator;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * 
 * Проверка принадлежности телефонного номера (пополнения) к определенному оператору <br/>
 * 
 * <br/>Результат проверки:
 * {@code success/error} - результат работы проверки
 * {@code {number_key}_idprov} - сформированный элемент с идентификатором оператора, в случае прохождения проверки.
 *
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CapacityValidator extends ComplexValidator {
    public static final long serialVersionUID = 0L;
    
    /**
     * Names the context parameter that holds the number. The same name prefixes the key
     * <number>_idprov.
     */
    private String number;
    
    public CapacityValidator() {
            
    }
    
    public void setNumber(String number) {
        this.number = number;
    }

   
    @Override
    public void execute(final ActionContext context) throws ExecuteException {        
        String change_number = ActionParams.getStringParam(number, context);
        // A null result means no operator is known for the number, and it selects error.
        Short idProvider = context.getEnvironment().getOperator(change_number);       
        String action;         
        if (idProvider != null) {
            action = "success";                    
            context.put(number + "_idprov" , new InputElement(number + "_idprov", number + "_idprov" , idProvider.toString()));                    
        } else {            
            action = "error";
        }         
        
        // Without a matching action, the current context runs and its script is cancelled, instead
        // of a child context named Capacity:<number> running the action's sequence.
        Action act = actionMap == null ? null : actionMap.getActionByType(action);
        if(act != null) {
            ActionContext ctx = new ActionContext("Capacity:" + number ,  context,act.getSequence());
            ctx.execute();
        } else {
            context.execute();
            context.cancelScript();
        }
    }
}
