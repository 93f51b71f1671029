/*
 * Groups a titled block of verification lines with its own purchase sum, serializable and
 * XML-bound, for the table array set on VerifyResult. Unlike VerifyDataItem, its constructor
 * accepts null for every part.
 */
package ru.torteza.srv.api.verify;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * <p>
 * Элемент таблицы подтверждения: заголовок, сумма и строки данных.
 *
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "verifyTableItem")
public class VerifyTableItem implements Serializable {
    static final long serialVersionUID = 2440727064982518595L;
    @XmlAttribute(name = "title")
    private String title;
    @XmlElement(name = "sum")
    private Sum sumPurchase;
    /**
     * Each array entry is written as a repeated lines element.
     */
    @XmlElement(name = "lines")
    private VerifyDataItem[] dataItems;

    public VerifyTableItem() {
    }

    /**
     * Keeps the given array reference rather than a copy, so later changes by the caller are
     * visible here.
     */
    public VerifyTableItem(String title, Sum sumPurchase, VerifyDataItem[] dataItems) {
        this.title = title;
        this.sumPurchase = sumPurchase;
        this.dataItems = dataItems;
    }

    public VerifyDataItem[] getDataItems() {
        return dataItems;
    }

    public Sum getSumPurchase() {
        return sumPurchase;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return new StringBuilder("VerifyTableItem[").
                append("title=").append(title).
                append(",sumPurchase=").append(sumPurchase).
                append(",dataItems=").append(Arrays.toString(dataItems)).
                append(']').toString();
    }
}
