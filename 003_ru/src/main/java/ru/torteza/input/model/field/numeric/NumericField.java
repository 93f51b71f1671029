/*
 * Models a numeric input field whose format is a count of integer digits and a count of decimal
 * digits, plus an updown double, serialized by Jackson with null properties left out. During init
 * the field looks up its own id in the exchange data. A matching InputElement supplies the value
 * and, only when the field has no title, the title as well. A missing entry or one of any other
 * type falls back to the default value.
 */
package ru.torteza.input.model.field.numeric;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InputField;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumericField extends InputField {

	public static final long serialVersionUID = 0L;

	private int unitCount;
	private int decimalCount;
	private double updown;

	public NumericField() {
		setType(FieldType.Numeric);
	}

	public int getDecimalCount() {
		return decimalCount;
	}

	public void setDecimalCount(int decimalCount) {
		this.decimalCount = decimalCount;
	}

	public int getUnitCount() {
		return unitCount;
	}

	public void setUnitCount(int unitCount) {
		this.unitCount = unitCount;
	}

	public double getUpdown() {
		return updown;
	}

	public void setUpdown(double updown) {
		this.updown = updown;
	}

	@Override
	public String toString() {
		return "NumericField[" +
				"id=" + getId() +
				",format=" + unitCount + "." + decimalCount +
				", validator=" + getValidator() +
				']';
	}

	@Override
	public void init(ExchangeData environment) {
		// The lookup key is the field id, so data stored under any other key is not seen here.
		Object dataObject = environment.getData().get(getId());
		if (dataObject instanceof InputElement) {
			InputElement dataElement = (InputElement) dataObject;
			String dataElementTitle = dataElement.getKeyTitle();
			// A non-empty existing title always wins; the element's key title only fills a null or
			// empty one.
			if ((title == null || title.isEmpty()) && dataElementTitle != null && !dataElementTitle.isEmpty()) {
				setTitle(dataElementTitle);
			}
			setValue(dataElement.getValue());
		} else {
			// A null lookup result also fails the instanceof test and ends up here.
			setValue(getDefaultValue());
		}
	}
}
