/*
 * Serializable JAXB holder for a sum, a list of cash-back card stubs written as cbcs elements, and
 * a map from cash unit stubs to counts. The list setter stores the caller's list, while the map
 * setter copies entries into the map the holder already owns.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Keeper")
public class KeeperStub implements Serializable {

    private static final long serialVersionUID = -5062891999942797286L;
    
    @XmlElement(name = "sum")
    private Sum sum;
    
    @XmlElement(name = "cbcs")
    private List<CashBackCardStub> cashBackCards = new LinkedList<CashBackCardStub>();
    
    /**
     * Keys are CashUnitStub objects, which do not override equals or hashCode, so a lookup matches
     * only the same instance.
     */
    private Map<CashUnitStub, Integer> cashUnits = new HashMap<CashUnitStub, Integer>();

    public List<CashBackCardStub> getCashBackCards() {
        return cashBackCards;
    }

    public Map<CashUnitStub, Integer> getCashUnits() {
        return cashUnits;
    }

    public Sum getSum() {
        return sum;
    }

    public void setCashBackCards(List<CashBackCardStub> cashBackCards) {
        this.cashBackCards = cashBackCards;
    }

    /**
     * Copies entries into the existing HashMap instead of storing the argument, so later changes
     * to the caller's map do not show here. A null argument throws from putAll after the map has
     * already been cleared.
     */
    public void setCashUnits(Map<CashUnitStub, Integer> cashUnits) {
        this.cashUnits.clear();
        this.cashUnits.putAll(cashUnits);
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }

}
