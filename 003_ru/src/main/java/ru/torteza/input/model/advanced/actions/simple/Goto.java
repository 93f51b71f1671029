package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.expression.calculator.CalculateException;
import ru.torteza.input.model.advanced.expression.calculator.ScriptCalculator;

/**
 *
 * Экшен, осуществляющий переход на другой скрипт. Куда именно перейти, может быть задано непосредственно, а может
 * задаваться скриптом.
 * <pre>
 *   &lt;action type="goto">
 *     &lt;expression>attr{car_code} == '99'&lt;/expression>
 *     &lt;target>passport&lt;/target>
 *     &lt;targetElse>car&lt;/targetElse>
 *   &lt;/action>
 * </pre>
 * <p>
 * Пример использования с динамическим именем экрана
 * <pre>
 *   &lt;action type="goto">
 *     &lt;expression>attr{key_core} == '01'&lt;/expression>
 *     &lt;target>Auto_Screen_Nonres_${car_code}&lt;/target>
 *   &lt;/action>
 * </pre>
 *
 * expression - скрипт, результатом которого должен быть boolean.
 * target - целевой скрипт, если скрипт вернул true или если не задано expression.
 * targetElse - это целевой скрипт, если результатом скрипта expression был false.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Goto implements ActionElement {

    public static final long serialVersionUID = 0;

    /**
     * Скрипт, результат выполнения которого должен быть boolean. true возвращает target, false - targetElse.
     */
    private String expression;
    /**
     * Это целевой скрипт, если скрипт вернул true или если не задано expression
     */
    private String target;

    /**
     * Это целевой скрипт, если результатом скрипта expression был false.
     */
    private String targetElse;

    public Goto() {
    }

    /**
     * For an unconditional jump, only target is needed.
     */
    public Goto(String target) {
        this.target = target;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetElse() {
        return targetElse;
    }

    public void setTargetElse(String targetElse) {
        this.targetElse = targetElse;
    }

    @Override
    public String toString() {
        return "Goto{" +
                "expression=" + expression +
                ", target=" + target +
                ", targetElse=" + targetElse +
                '}';
    }

    /**
     * The expression is evaluated against the raw context data map, and only a Boolean result is
     * accepted.
     */
    @Override
    public void execute(ActionContext context) throws ExecuteException {
        if(expression != null) {
            try {
                Object result = ScriptCalculator.evaluate(expression, context.getData());
                if(!(result instanceof Boolean)) {
                    throw new ExecuteException("Incorrect result type: " + result.getClass().getName());
                }
                Boolean bAnswer = (Boolean) result;
                // true picks target, false picks targetElse.
                executeGoto(context, bAnswer ? target : targetElse);
            } catch (CalculateException ex) {
                // Calculator errors keep their message and cause.
                throw new ExecuteException(ex.getMessage(), ex);
            }
        } else {
            // Without an expression, target is always used and targetElse is ignored.
            executeGoto(context, target);
        }
    }

    /**
     * Resolves ${...} placeholders in the chosen name, as in the dynamic screen example. Unlike
     * the other actions here, it calls finishScript rather than context.execute().
     */
    private void executeGoto(ActionContext context, String target) throws ExecuteException {
        context.finishScript(ActionParams.substituteVariables(target, context));
    }
}
