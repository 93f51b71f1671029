/*
 * Script action that selects one Case and runs its sequence in a child context. The comparison
 * value comes from the expression result, or else from value. When there is one, the first case
 * whose resolved value equals it wins. When there is none, the first case whose own expression
 * evaluates to true wins. defaultCase is used when nothing matches, and an empty sequence runs
 * when there is no default either.
 */
package ru.torteza.input.model.advanced.actions.conditional;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.expression.calculator.CalculateException;
import ru.torteza.input.model.advanced.expression.calculator.ScriptCalculator;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Switch implements ActionElement {
	
	public static final long serialVersionUID = 0L;
	
	/**
	 * Если expression равно null, то происходит переключение на основе
	 * value. В ином случае переключение происходит на выражении.
	 */
	private String expression;
	
	private String value;
	
	private List<Case> cases;
	
	private Case defaultCase;
	
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String condition) {
		this.value = condition;
	}
	
	public List<Case> getCases() {
		return cases;
	}
	
	public void setCases(List<Case> cases) {
		this.cases = cases;
	}
	
	public Case getDefaultCase() {
		return defaultCase;
	}
	
	public void setDefaultCase(Case defaultCase) {
		this.defaultCase = defaultCase;
	}
	
	@Override
	public String toString() {
		return "Switch{" +
				"expression=" + expression +
				", condition=" + value +
				", cases=" + cases +
				", defaultCase=" + defaultCase +
				'}';
	}
	
	@Override
	public void execute(ActionContext context) throws ExecuteException {
		// The name becomes switch_ plus value when a comparison value exists, switch_default for
		// the default case, switch_case_ plus the case expression otherwise, and stays switch when
		// nothing was chosen.
		String contextName = "switch";
		String compValue = getCompValue(context);
		Case c = getCase(compValue, context);
		if (compValue != null) {
			contextName = contextName + "_" + value;
		} else if (c != null) {
			if (c.equals(defaultCase)) {
				contextName = contextName + "_default";
			} else {
				contextName = contextName + "_case_" + c.getExpression();
			}
		}
		// With no matching case and no default, an empty sequence runs so the child context still
		// executes.
		if (c == null) {
			c = new Case();
			c.setSequence(new LinkedList<ActionElement>());
		}
		new ActionContext(contextName, context, c.getSequence()).execute();
	}
	
	/**
	 * Numeric calculator results are turned into hundredths strings by format so they compare with
	 * numeric case values; 2.5 becomes 250. Other results use toString.
	 */
	private String getCompValue(ActionContext context) throws ExecuteException {
		if (expression != null) {
			try {
				Object result;
				if ((result = ScriptCalculator.evaluate(expression, context.getData())) instanceof Double) {
					return format((Double) result);
				} else if (result instanceof Integer) {
					return format((Integer) result);
				} else {
					return result.toString();
				}
			} catch (CalculateException ex) {
				throw new ExecuteException(ex.getMessage(), ex);
			}
		}
		// Without an expression, value is resolved like a case value; if both are null there is no
		// comparison value, and getCase switches to expression mode.
		if (value != null) {
			return getArg(value, context);
		}
		return null;
	}
	
	private Case getCase(String compValue, ActionContext context) throws ExecuteException {
		Case c;
		if (compValue == null) {
			try {
				// Cases are tried in list order; the first whose expression gives true is
				// returned, and a non-Boolean result stops the switch with an error.
				for (Iterator iterator = cases.iterator(); iterator.hasNext(); ) {
					Object result;
					if (!((result = ScriptCalculator.evaluate((c = (Case) iterator.next()).getExpression(), context.getData())) instanceof Boolean)) {
						throw
								new ExecuteException(
										new StringBuilder()
												.append("Incorrect result type \"")
												.append(result.getClass().getName())
												.append("\" in ")
												.append(c)
												.toString()
								);
					}
					if ((Boolean) result) return c;
				}
			} catch (CalculateException ex) {
				throw new ExecuteException(ex.getMessage(), ex);
			}
		} else {
			for (Case aCase : cases) {
				// Each case value is resolved the same way as the switch value, so two arguments
				// that both resolve to the number 3 both become 300 and match.
				if (compValue.equals(getArg((c = aCase).getValue(), context))) {
					return c;
				}
			}
		}
		return defaultCase;
	}
	
	/**
	 * Tries the id as a number first and returns it in hundredths; if that throws
	 * ExecuteException, returns the resolved string unchanged.
	 */
	private String getArg(String id, ActionContext context) throws ExecuteException {
		try {
			String arg;
			double d = ActionParams.getDoubleParam(id, context);
			arg = format(d);
			return arg;
		} catch (ExecuteException ex) {
			return ActionParams.resolveString(id, context);
		}
	}
	
	/**
	 * Multiplies by 100 and rounds to the nearest long: 3.456 gives 345.6 and then 346.
	 */
	private String format(double d) {
		return Long.toString(Math.round(d * 100.0D));
	}
}
