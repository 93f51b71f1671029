/*
 * One branch of a Switch. Its expression is evaluated when the switch has no comparison value;
 * otherwise its value is compared with that value. Its sequence runs when the branch is chosen.
 * Null fields are left out of JSON output.
 */
package ru.torteza.input.model.advanced.actions.conditional;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionElement;

/**
 * equals is not overridden, so Switch recognises its default case only by identity.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Case implements Serializable {
	
	public static final long serialVersionUID = 0L;
	
	/**
	 * Выражение, возвращающее при выполнении true или false.
	 */
	private String expression;
	
	/**
	 * Значение, сравниваемое со значением switch.
	 */
	private String value;
	
	private List<ActionElement> sequence;
	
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
	
	public List<ActionElement> getSequence() {
		return sequence;
	}
	
	public void setSequence(List<ActionElement> sequence) {
		this.sequence = sequence;
	}
	
	@Override
	public String toString() {
		return "Case{" +
				"expression=" + expression +
				", condition=" + value +
				", sequence=" + sequence +
				'}';
	}
}
