/*
 * Holds the record of one payment: its operation, output and commission sums, date, id, doc number
 * and a map of extra data. The class is Serializable with a fixed version, so a Payment can travel
 * inside a serialized Pack's payments list or its payback field.
 */
package ru.torteza.app.session;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import ru.torteza.cash.Sum;

public class Payment implements Serializable {

    static final long serialVersionUID = 1632469994915762973L;

    private Sum operationSum;
    private Sum sumOut;
    /**
     * The name sumСomm begins with the Cyrillic letter С, so its getter and setter must be spelled
     * with that same letter to match.
     */
    private Sum sumСomm;
    private Date date;
    private int id;
    private int doc;
    /**
     * Null until setData is called; the setter keeps the given map rather than a copy.
     */
    private Map<String, Object> data;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getDoc() {
        return doc;
    }

    public void setDoc(int doc) {
        this.doc = doc;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Sum getOperationSum() {
        return operationSum;
    }

    public void setOperationSum(Sum operationSum) {
        this.operationSum = operationSum;
    }

    public Sum getSumOut() {
        return sumOut;
    }

    public void setSumOut(Sum sumOut) {
        this.sumOut = sumOut;
    }

    public Sum getSumСomm() {
        return sumСomm;
    }

    public void setSumСomm(Sum sumСomm) {
        this.sumСomm = sumСomm;
    }

    /**
     * Lists operationSum, sumOut, date, id, doc and data in that order; the commission sum is not
     * part of the text.
     */
    @Override
    public String toString() {
        return "Payment{"
                + ", operationSum=" + operationSum + ", sumOut=" + sumOut + ", date=" + date + ", id=" + id + ", doc=" + doc + ", data=" + data + '}';
    }
}
