/*
 * One level of an answer tree. It holds a list of input elements, a sum, a fee, and a NestedData
 * that holds further Data records, so answers can nest to any depth. JAXB fills the fields
 * directly from child elements.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One record of a server answer: input elements, a sum, a fee and nested records.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advData")
public class Data implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each repeated elements child becomes one list entry, in document order.
     */
    @XmlElement(name = "elements")
    private List<InputElement> elements;

    @XmlElement(name = "sum")
    private TransactionSum sum;

    /**
     * The field is named data but binds to the nested element and holds NestedData, not Data;
     * getData and setData reach it.
     */
    @XmlElement(name = "nested")
    private NestedData data;

    @XmlElement(name = "feeSum")
    private FeeSum feeSum;

    public Data() {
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

    public NestedData getData() {
        return data;
    }

    public void setData(NestedData data) {
        this.data = data;
    }

    public FeeSum getFeeSum() {
        return feeSum;
    }

    public void setFeeSum(FeeSum feeSum) {
        this.feeSum = feeSum;
    }

    @Override
    public String toString() {
        // Recurses into nested records through NestedData.toString.
        return "Data{" + "elements=" + elements + ", sum=" + sum + ", data=" + data + ", feeSum=" + feeSum + '}';
    }
}
