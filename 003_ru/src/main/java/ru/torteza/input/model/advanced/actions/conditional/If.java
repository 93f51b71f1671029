/*
 * Script action that picks one of two element lists and runs it in a child context. With an
 * expression set, the calculator's Boolean result decides. Otherwise arg1 and arg2 are compared
 * first as decimal numbers and, if that fails, as strings, null checks or a regex. Every branch
 * hands its boolean to createActionContext, which picks thenElements or elseElements.
 */
package ru.torteza.input.model.advanced.actions.conditional;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.expression.calculator.CalculateException;
import ru.torteza.input.model.advanced.expression.calculator.ScriptCalculator;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class If implements ActionElement {
    public static final long serialVersionUID = 0L;

    /**
     * Выражение, возвращающее при выполнении true или false.
     */
    private String expression;

    /**
     * Первый аргумент.
     */
    private String arg1;

    /**
     * Второй аргумент.
     */
    private String arg2;

    /**
     * Условие. "<" или "lt", ">" или "gt", "==", "!=", ">=" или "ge", "<=" или "le",
     * "is-null", "is-not-null", "~".
     */
    private String condition;

    /**
     * Выполняется, если результат true.
     */
    private List<ActionElement> thenElements;

    /**
     * Выполняется, если результат false.
     */
    private List<ActionElement> elseElements;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<ActionElement> getElseElements() {
        return elseElements;
    }

    public void setElseElements(List<ActionElement> elseElements) {
        this.elseElements = elseElements;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String arg1) {
        this.arg1 = arg1;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String arg2) {
        this.arg2 = arg2;
    }

    public List<ActionElement> getThenElements() {
        return thenElements;
    }

    public void setThenElements(List<ActionElement> thenElements) {
        this.thenElements = thenElements;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        ActionContext local;
        if (expression != null) {
            local = expressionBranch(context);
        } else {
            // Сначала пробуем числовое сравнение, затем строковое.
            try {
                // A parse failure, or a condition the numeric branch lacks (is-null, is-not-null,
                // ~), arrives as ExecuteException and falls through to stringBranch; e.g. values
                // abc and abc with == fail BigDecimal parsing and are then compared as strings.
                local = numericBranch(context);
            } catch (ExecuteException ex) {
                // stringBranch returns null only for an unknown condition, which is reported with
                // the numeric failure as its cause.
                if ((local = stringBranch(context)) == null) {
                    throw new ExecuteException("Unknown condition(str): '" + condition + "'", ex);
                }
            } catch (Exception ex) {
                throw new ExecuteException(ex);
            }
        }
        // local is never null here: every path above either assigns a context or throws.
        local.execute();
    }

    /**
     * Evaluates the expression against the parent context data; a null or non-Boolean result is an
     * error, and calculator failures keep their message.
     */
    private ActionContext expressionBranch(ActionContext parentContext) throws ExecuteException {
        try {
            Object result;
            if ((result = ScriptCalculator.evaluate(expression, parentContext.getData())) == null) {
                throw new ExecuteException("Result is null");
            }
            if (!(result instanceof Boolean)) {
                throw new ExecuteException("Incorrect result type: " + result.getClass().getName());
            }
            return createActionContext("if_" + expression, parentContext, (Boolean) result);
        } catch (CalculateException ex) {
            throw new ExecuteException(ex.getMessage(), ex);
        }
    }

    /**
     * Resolves both arguments to strings and parses them as BigDecimal, so compareTo compares by
     * value, not scale: 1.0 == 1 is true, and 10 > 9.5 selects thenElements.
     */
    private ActionContext numericBranch(ActionContext parentContext) throws ExecuteException {
        // E.g. arg1 a, condition > and arg2 b give the name if_a_>_b.
        final String contextName = "if_" + arg1 + "_" + condition + "_" + arg2;
        try {
            BigDecimal v1 = new BigDecimal(ActionParams.getStringParam(arg1, parentContext));
            BigDecimal v2 = new BigDecimal(ActionParams.getStringParam(arg2, parentContext));
            // >
            if (">".equals(condition) || "gt".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) > 0);
            }
            // <
            if ("<".equals(condition) || "lt".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) < 0);
            }
            // ==
            if ("==".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) == 0);
            }
            // !=
            if ("!=".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) != 0);
            }
            // >=
            if (">=".equals(condition) || "ge".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) >= 0);
            }
            // <=
            if ("<=".equals(condition) || "le".equals(condition)) {
                return createActionContext(contextName, parentContext, v1.compareTo(v2) <= 0);
            }

        } catch (NumberFormatException ex) {
            throw new ExecuteException(ex);
        }

        // Reached for conditions with no numeric meaning; execute treats this the same way as a
        // parse failure.
        throw new ExecuteException("Unknown condition(float): '" + condition + "'");
    }

    /**
     * Handles ==, !=, is-null, is-not-null and ~, and returns null for any other condition so that
     * execute can report it.
     */
    private ActionContext stringBranch(ActionContext context) throws ExecuteException {
        final String contextName = "if_" + arg1 + "_" + condition + "_" + arg2;
        // ==
        if ("==".equals(condition)) {
            // Fails only when neither argument names a value in the context, so one side may be a
            // literal.
            checkArguments(context, this.arg1, this.arg2);
            String value1 = ActionParams.resolveString(this.arg1, context);
            String value2 = ActionParams.resolveString(this.arg2, context);
            // The resolved strings are compared with equals, which is case-sensitive.
            return createActionContext(contextName, context, value1.equals(value2));
        }
        // !=
        if ("!=".equals(condition)) {
            checkArguments(context, this.arg1, this.arg2);
            String value1 = ActionParams.resolveString(this.arg1, context);
            String value2 = ActionParams.resolveString(this.arg2, context);
            return createActionContext(contextName, context, !value1.equals(value2));
        }
        // is-null
        if ("is-null".equals(condition)) {
            // Looks up arg1 as a context key directly, without resolving it; arg2 is ignored.
            return createActionContext(contextName, context, context.get(arg1) == null);
        }
        if ("is-not-null".equals(condition)) {
            return createActionContext(contextName, context, context.get(arg1) != null);
        }
        // regex
        if ("~".equals(condition)) {
            // arg1 must exist in the context before it is resolved to the text to test.
            if (context.get(arg1) == null) {
                throw new ExecuteException(String.format("Argument %s was not found", arg1));
            }
            String value1;
            if ((value1 = ActionParams.resolveString(this.arg1, context)) == null) {
                throw new ExecuteException("Unknown variable '" + arg1 + "'");
            }
            String regex;
            // arg2 is used as the pattern after trimming, without variable substitution; a blank
            // pattern is rejected.
            if ((regex = this.arg2.trim()).isEmpty()) {
                throw new ExecuteException("Void regex");
            }
            try {
                // matches needs the whole value to match: value 12345 with pattern \d+ gives true,
                // but with \d{3} gives false.
                return createActionContext(contextName, context, value1.matches(regex));
            } catch (PatternSyntaxException ex) {
                throw new ExecuteException("Wrong regex: " + regex, ex);
            }
        }
        return null;
    }

    /**
     * true selects thenElements and false selects elseElements; the child context runs under the
     * given name with the parent context as its parent.
     */
    private ActionContext createActionContext(String contextName,
                                              ActionContext parentContext,
                                              boolean conditions) {
        if (conditions) {
            return new ActionContext(contextName, parentContext, thenElements);
        } else {
            return new ActionContext(contextName, parentContext, elseElements);
        }
    }

    /**
     * Both names go through variable substitution first; this throws only when both lookups come
     * back null.
     */
    private static void checkArguments(ActionContext context, String arg1, String arg2) throws ExecuteException {
        if (context.get(ActionParams.substituteVariables(arg1, context)) == null
                && context.get(ActionParams.substituteVariables(arg2, context)) == null) {
            throw new ExecuteException(String.format("%s, %s: both arguments were not found.", arg1, arg2));
        }
    }

    @Override
    public String toString() {
        return "If{" +
                "arg1=" + arg1 +
                ", arg2=" + arg2 +
                ", condition=" + condition +
                ", thenElements=" + thenElements +
                ", elseElements=" + elseElements +
                '}';
    }
}
