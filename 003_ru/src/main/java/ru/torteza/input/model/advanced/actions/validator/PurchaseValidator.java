/*
 * Reads a payment amount from the context and chooses success or error. The choice comes either
 * from its own upper-bound check or from NumericExternalValidator. It then runs the matching
 * action in a child context that also receives the limit.
 */
package ru.torteza.input.model.advanced.actions.validator;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.NumericExternalValidator;

/**
 * Проверка на ограничение на сумму платежа.
 * <br/>Создает элемент max_purchase с указанием суммы лимита для дальнейшего использования
 * <br>Параметры конфигурации:
 * <br/>sumElement - если в диалоге проверяется сумма платежа - имя элемента в котором находится эта сумма
 * <br/>minValidate=true - проверка выполняется через {@link NumericExternalValidator},
 * иначе сумма сравнивается только с верхней границей диапазона
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PurchaseValidator extends ComplexValidator {
    public static final long serialVersionUID = 0L;

    private static final String KEY_NAME = "max_purchase";

    private String id;

    /**
     * Defaults to false, so the upper-bound check in validate is used unless the configuration
     * sets it.
     */
    private boolean minValidate;

    public void setSumElement(String id) {
        this.id = id;
    }

    public void setMinValidate(boolean minValidate) {
        this.minValidate = minValidate;
    }

    @Override
    public void execute(final ActionContext context) throws ExecuteException {
        String sum = ActionParams.getStringParam(id, context);
        // Fetched once and used both for the check and for the max_purchase value. A null range is
        // handled in both places.
        final Range range = NumericExternalValidator.getRange();
        String action;
        if(minValidate) {
            NumericExternalValidator numericExternalValidator = new NumericExternalValidator();
            // A true result maps to 0 and falls through to default, giving success; false maps to
            // 1, giving error.
            switch (numericExternalValidator.validate(sum) ? 0 : 1) {
                default:
                    action = "success";
                    break;
                case 1:
                    action = "error";
                    break;
            }
        } else {
            if (validate(sum, range))
                action = "success";
            else
                action = "error";
        }

        Action act = actionMap == null ? null : actionMap.getActionByType(action);
        if(act != null) {
            ActionContext ctx = new ActionContext("PurchaseValidator",
                    context, act.getSequence());
            // The limit element goes only into the child context, not into context. When there is
            // no range its value is 0.0.
            ctx.put(KEY_NAME, new InputElement(KEY_NAME, KEY_NAME, range != null ? Float.toString(range.getEnd()) : "0.0"));
            ctx.execute();
        } else {
            // With no action for the result, the current context runs and its script is cancelled.
            context.execute();
            context.cancelScript();
        }
    }

    /**
     * Null or empty data, a null range, or text that is not a number all give false. A comma
     * decimal separator is accepted: "1500,50" parses to 1500.5, which passes for a range ending
     * at 15000 and fails for one ending at 1000.
     */
    public boolean validate(String data, Range range) {
        if (data != null && !data.isEmpty()) {
            if (range != null) {
                try {
                    float val = Float.parseFloat(data.replace(",", "."));
                    if (val <= range.getEnd())
                        return true;
                    else
                        return false;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return false;
    }
}
