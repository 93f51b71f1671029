package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.expression.calculator.CalculateException;
import ru.torteza.input.model.advanced.expression.calculator.ScriptCalculator;

/**
 * Добавляет/изменяет элемент в ActionContext. Имеет два аргумента и математическую операцию, которую необходимо
 * выполнить над этими аргументами.
 *
 * В аттрибуты arg1, arg2, можно подставлять строку следующего вида:
 *  ${key} - в этом случае key берется из ActionContext
 *  "str" - литерал
 *  5 - литерал
 *
 * resultKey - ключ, по которому добавится параметр в ActionContext после завершения вычислений
 * resultTitle - заголовок элемента
 *
 * operation - операция, которую необходимо выполнить. Поддерживаются +-* /.
 *
 * В ActionContext добавляется строка опеределенного формата, а не число с плавающей запятой!
 *
 *
 * Пример использования:
 * <pre>
 * <action type="math"
 *     arg1="${attr_key_1}"
 *     arg2="100"
 *     resultKey="attr_key"
 *     resultTitle="key title"
 *     operation="+"/>
 *
 * или
 *
 * <action type="math"
 *     expression="attr{attr_key_1} + 66 / division(100, 50)"
 *     resultKey="attr_key"
 *     resultTitle="key title"
 * </pre>
 *
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Math extends BiArgumentsAction {

    public static final long serialVersionUID = 0;

    /**
     * When set, the expression alone gives the result, and arg1, arg2 and operation take no part
     * in the calculation.
     */
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return "Math{" +
                "arg1=" + arg1 +
                ", arg2=" + arg2 +
                ", operation=" + operation +
                ", resultKey=" + resultKey +
                ", expression=" + expression +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        String result;

        // Only Double, Integer and String results are accepted, so a Long or Boolean result is
        // rejected. Numbers go through format, and strings are stored as they are.
        if(expression != null) {
            try {
                Object calcResult = ScriptCalculator.evaluate(expression, context.getData());

                if(calcResult instanceof Double) {
                    result = format((Double)calcResult);
                } else if(calcResult instanceof Integer) {
                    // The Integer widens to double, so 5 becomes "5".
                    result = format((Integer)calcResult);
                } else if(calcResult instanceof String) {
                    result = (String) calcResult;
                } else {
                    throw new ExecuteException("Incorrect result type: " + calcResult.getClass().getName());
                }
            } catch (CalculateException ex) {
                throw new ExecuteException(ex.getMessage(), ex);
            }
        } else {
            // Both arguments are read as doubles through ActionParams.
            double val1 = ActionParams.getFloatParam(arg1, context);
            double val2 = ActionParams.getFloatParam(arg2, context);
            double value = 0;
            if("+".equals(operation)) {
                value = val1 + val2;
            } else if("-".equals(operation)) {
                value = val1 - val2;
            } else if("/".equals(operation)) {
                // Divisors below 0.00001 in absolute value are rejected as well, for example
                // 0.000005. java.lang.Math is written out in full because this class is named
                // Math.
                if(val2 == 0 || java.lang.Math.abs(val2) < 0.00001) {
                    throw new ExecuteException("Math. Devide by zero");
                }
                value = val1 / val2;
            } else if("*".equals(operation)) {
                value = val1 * val2;
            }
            result = format(value);

        }

        InputElement ie = new InputElement();
        ie.setKey(resultKey);
        ie.setKeyTitle(resultTitle);
        ie.setFlags(flags);
        // The original value, value and value title all hold the same string.
        ie.setOriginalValue(result);
        ie.setValue(result);
        ie.setValueTitle(result);
        // Variable flags from arg1, then arg2, are applied in both modes, even when expression
        // produced the result.
        ie = ActionParams.applyVariableFlag(ie, arg1, context);
        ie = ActionParams.applyVariableFlag(ie, arg2, context);
        context.put(resultKey, ie);

        context.execute();
    }

    /**
     * Keeps at most two decimals, drops trailing zeros, uses a '.' separator and no grouping. So
     * 1234.5 gives "1234.5", 2.0 gives "2", and 1.0/3 gives "0.33". DecimalFormat rounds
     * half-even, so 0.125 gives "0.12". Other symbols, such as the minus sign, still follow the
     * default locale.
     */
    public static String format(double sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(sum);
    }
}
