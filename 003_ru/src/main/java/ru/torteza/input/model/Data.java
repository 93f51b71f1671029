/*
 * Serializable container for a transaction sum, a list of input elements, nested data and a fee.
 * Because of the class-level NON_NULL rule, Jackson leaves any null field out of the JSON, so an
 * unset sum or fee does not appear at all.
 */
package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Data implements Serializable {

    static final long serialVersionUID = -1;

    private TransactionSum sum;
    private List<InputElement> elements;
    private NestedData nestedData;
    private FeeSum feeSum;

    public Data(){
    }

    /**
     * Keeps the given list by reference; the other fields stay null and are omitted from JSON.
     */
    public Data(List<InputElement> elements) {
        this.elements = elements;
    }

    public NestedData getNestedData() {
        return nestedData;
    }

    public void setNestedData(NestedData nestedData) {
        this.nestedData = nestedData;
    }

    public List<InputElement> getElements() {
        return elements;
    }

    public void setElements(List<InputElement> elements) {
        this.elements = elements;
    }

    public TransactionSum getSum() {
        return sum;
    }

    public void setSum(TransactionSum sum) {
        this.sum = sum;
    }

    public FeeSum getFeeSum() {
        return feeSum;
    }

    public void setFeeSum(FeeSum feeSum) {
        this.feeSum = feeSum;
    }

    @Override
    public String toString() {
        return "Data{" +
                "sum=" + sum +
                ", elements=" + elements +
                ", nestedData=" + nestedData +
                ", feeSum=" + feeSum +
                '}';
    }
}
