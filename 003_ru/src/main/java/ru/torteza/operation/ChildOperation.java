/*
 * Describes one sub-payment inside a group payment: its service, input form data, amounts and
 * identifiers. The no-argument constructor and the five-argument constructor always create four
 * empty insertion-ordered maps. The copy constructor takes new map copies but shares the service,
 * sums and the map values. Getters return the live maps, so callers change the object's state
 * directly through them.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;

public class ChildOperation implements Serializable {

    /**
     * Uses the same serialization version number as Operation and GroupOperation.
     */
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

    /**
     * LinkedHashMap keeps keys in insertion order, so iteration and toString follow the order in
     * which fields were put.
     */
    public ChildOperation(){
        form = new LinkedHashMap<String, String>();
        titles = new LinkedHashMap<String, String>();
        views = new LinkedHashMap<String, String>();
        inputElements = new LinkedHashMap<String, InputElement>();
    }
    
    /**
     * Copies each map into a new LinkedHashMap, so adding or removing keys on the copy leaves the
     * source unchanged. The InputElement values, the service and both sums are shared references.
     * With a null argument every field keeps its default, so all four maps stay null.
     */
    public ChildOperation(ChildOperation oth){
        if (oth != null){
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
     * this() runs first so the maps exist before the scalar fields are assigned.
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
     * There is no setter for this map, so input elements are added through the returned live map.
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

    /**
     * Titles and views are left out of this text even though the copy constructor copies them.
     */
    @Override
    public String toString() {
        return new StringBuilder("ChildOperation{").append("service=").append(service).append(", form=").append(form).append(", inputElements=").append(inputElements).append(", sumOutcome=").append(sumOutcome).append(", commission=").append(commission).append(", idOperation=").append(idOperation).append(", checkNumber=").append(checkNumber).append('}').toString();
    }
}
