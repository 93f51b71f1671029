/*
 * Holds the result of applying a bonus, bound by JAXB as three attributes: first, balance and
 * bonus.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Результат применения бонуса
 *
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "BonusResult")
public class BonusResult {

    // Primitive fields stay false or 0 when the attribute is missing from the XML, so a missing
    // value cannot be told from an explicit false or 0.
    @XmlAttribute (name = "first")
    private boolean first;

    @XmlAttribute (name = "balance")
    private int balance;

    @XmlAttribute (name = "bonus")
    private int bonus;

    // JAXB needs this no-argument constructor; values then arrive through the fields or the
    // setters.
    public BonusResult() {
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    @Override
    public String toString() {
        return "BonusResult{" +
                "first=" + first +
                ", balance=" + balance +
                ", bonus=" + bonus +
                '}';
    }
}
