/*
 * Serializable record of one child operation within a group: the service, form values with their
 * titles and view strings, input elements, outgoing sum, commission, operation id and check
 * number. The constructors create the four maps as LinkedHashMaps, so iterating them keeps
 * insertion order. The copy constructor gives the copy its own maps, but it shares the service,
 * the sums and the map values with the source.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;

public class ChildOperation implements Serializable {
	static final long serialVersionUID = 5587199856230760758L;

	private Service service;
	private Map<String, String> form;
	private Map<String, String> titles;
	private Map<String, String> views;
	private Map<String, InputElement> inputElements;
	private Sum sumOutcome;
	private Sum commission;
	private Integer idOperation;
	private Integer checkNumber;

	public ChildOperation() {
		form = new LinkedHashMap<String, String>();
		titles = new LinkedHashMap<String, String>();
		views = new LinkedHashMap<String, String>();
		inputElements = new LinkedHashMap<String, InputElement>();
	}

	/**
	 * A null source leaves every field null, maps included, whereas the no-argument constructor
	 * creates empty maps. If a setter has put null into a map field of the source, copying it
	 * throws NullPointerException.
	 */
	public ChildOperation(ChildOperation oth) {
		if (oth != null) {
			service = oth.service;
			form = new LinkedHashMap<String, String>(oth.form);
			views = new LinkedHashMap<String, String>(oth.views);
			titles = new LinkedHashMap<String, String>(oth.titles);
			inputElements = new LinkedHashMap<String, InputElement>(oth.inputElements);
			sumOutcome = oth.sumOutcome;
			commission = oth.commission;
			idOperation = oth.idOperation;
			checkNumber = oth.checkNumber;
		}
	}

	/**
	 * Starts from empty maps through this(), then sets the scalar fields.
	 */
	public ChildOperation(Service service, Sum sumOutcome, Sum commission, Integer idOperation, Integer checkNumber) {
		this();
		this.service = service;
		this.sumOutcome = sumOutcome;
		this.commission = commission;
		this.idOperation = idOperation;
		this.checkNumber = checkNumber;
	}

	public Map<String, String> getForm() {
		return form;
	}

	/**
	 * Stores the given map itself, so the caller's later changes show here and iteration order
	 * depends on the map passed in.
	 */
	public void setForm(Map<String, String> form) {
		this.form = form;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Sum getSumOutcome() {
		return sumOutcome;
	}

	public void setSumOutcome(Sum sumOutcome) {
		this.sumOutcome = sumOutcome;
	}

	public Map<String, String> getTitles() {
		return titles;
	}

	public void setTitles(Map<String, String> titles) {
		this.titles = titles;
	}

	public Map<String, String> getViews() {
		return views;
	}

	public void setViews(Map<String, String> views) {
		this.views = views;
	}

	/**
	 * There is no setter; callers fill the returned live map directly.
	 */
	public Map<String, InputElement> getInputElements() {
		return inputElements;
	}

	public Sum getCommission() {
		return commission;
	}

	public void setCommission(Sum commission) {
		this.commission = commission;
	}

	public Integer getIdOperation() {
		return idOperation;
	}

	public void setIdOperation(Integer idOperation) {
		this.idOperation = idOperation;
	}

	public Integer getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(Integer checkNumber) {
		this.checkNumber = checkNumber;
	}

	@Override
	public String toString() {
		// Titles and views are not included in this text.
		return "ChildOperation{" + "service=" + service + ", form=" + form + ", inputElements=" + inputElements + ", sumOutcome=" + sumOutcome + ", commission=" + commission + ", idOperation=" + idOperation + ", checkNumber=" + checkNumber + '}';
	}
}
