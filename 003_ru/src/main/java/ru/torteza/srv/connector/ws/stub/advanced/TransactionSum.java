/*
 * A single integer sum, carried as one XML attribute of a server answer.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A sum of a server answer, in basic units.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advTransactionSum")
public class TransactionSum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An absent attribute reads as 0, which cannot be told apart from a real zero sum.
     */
    @XmlAttribute(name = "sum")
    private int sum;

    public TransactionSum() {
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    @Override
    public String toString() {
        return "TransactionSum{" + "sum=" + sum + '}';
    }
}
