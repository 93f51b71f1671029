package ru.torteza.cash;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Хранилище принятых средств: единицы наличных средств с их количеством
 * и карты CashBackCard, а также общая сумма.
 */
public class Keeper implements Serializable {
    static final long serialVersionUID = -2239565873386617678L;
    /**
     * Counts per unit; a unit that compares equal to one already present shares its counter, and a
     * count may go negative after removeCash.
     */
    private final Map<CashUnit, Integer> cashUnits = new HashMap<CashUnit, Integer>();
    private final List<CashBackCard> cashBackCards = new LinkedList<CashBackCard>();
    /**
     * Running total of every unit and card added, kept in step with the map and the card list by
     * each add and remove call.
     */
    private Sum sum = new Sum();
    
    /**
     * Set when the keeper is created; setCreated may replace it.
     */
    private Date created = new Date();
    
        
    /**
     * Добавляет сдачу, раскладывая ее на безналичные единицы номиналом 1000, 1 и 0.01
     * 
     * @param payback сдача
     * @param protectedCash если true, идентификаторы единиц отрицательны
     */
    public final synchronized void addPayback (final Sum payback, boolean protectedCash) {
        // The change is split greedily into units of 1000, 1 and 0.01; 123456 basic units give 1 x
        // 1000, 234 x 1 and 56 x 0.01, that is 1234.56.
        int basicSum = payback.getBasicSum();
        // A negative factor flips the unit ids, which is what isProtected looks for.
        int kProtected = protectedCash ? -1 : 1;

        // тип 2 - безналичные средства
        int count;
        // A zero or negative payback passes no branch and adds nothing.
        if ((count = basicSum / 100000) > 0) {
            CashUnit cu = new CashUnit(kProtected * 1002, new Sum(1000.0), 2);
            addCash(cu, count); basicSum -= count*100000;
        }
        if ((count = basicSum / 100) > 0) {
            CashUnit cu = new CashUnit(kProtected * 1001, new Sum(1.0), 2);
            addCash(cu, count); basicSum -= count*100;
        }
        if (basicSum > 0) {
            CashUnit cu = new CashUnit(kProtected * 1000, new Sum(0.01), 2);
            addCash(cu, basicSum); 
        }
    }
    
    /**
     * Добавляет одну единицу наличных средств
     *
     * @param cu единица наличных средств
     */
    public final synchronized void addCash (final CashUnit cu) {
        addCash(cu, 1);
    }
    
    /**
     * The total is raised before the map entry, so every added unit counts in getSum at once.
     */
    public synchronized void addCash(final CashUnit cu, int count) {
        sum = sum.add(cu.getNominal().mul(count));
        if(cashUnits.containsKey(cu)) { 
            Integer value = cashUnits.get(cu); 
            cashUnits.put(cu, value + count); 
        }
        else  {
            cashUnits.put(cu, count); 
        }
    }
    
    /**
     * Удаляет одну единицу наличных средств
     *
     * @param cu единица наличных средств
     */
    public final synchronized void removeCash (final CashUnit cu) {
        removeCash(cu, 1);
    }
    
    /**
     * Удаляет заданное количество единиц наличных средств
     *
     * @param cu единица наличных средств
     * @param count количество
     */
    public final synchronized void removeCash (final CashUnit cu, int count) {
        // A unit that was never added is stored with a negative count, and the total may drop
        // below zero.
        sum = sum.sub(cu.getNominal().mul(count));
        if(cashUnits.containsKey(cu)) { 
            Integer value = cashUnits.get(cu); 
            cashUnits.put(cu, value - count); 
        }
        else  {
            cashUnits.put(cu, -count); 
        }
    }      
    
    /**
     * Добавляет CashBackCard и увеличивает сумму на ее номинал
     *
     * @param cbc карта
     */
    public final synchronized void addCashBackCard (final CashBackCard cbc) {
        // The card nominal goes into the total, but the card list is kept apart from the unit map.
        sum = sum.add(cbc.getNominal());
        cashBackCards.add(cbc);
    }
    
    /**
     * Получает неизменяемый список CashBackCard
     *
     * @return список CashBackCard
     */
    public final synchronized List<CashBackCard> getCashBackCards() {
        // A read-only view of the live list; cards added later show up in it.
        return Collections.unmodifiableList (cashBackCards);
    }
    
    /*
     * Получает единицы наличных средств и их количество
     *
     * @return единицы наличных средств
     */
    public final synchronized Map<CashUnit, Integer> getCashUnits() {
        return cashUnits;
    }
    
    /**
     * Получает сумму
     *
     * @return сумма
     */
    public final synchronized Sum getSum() {
        return sum;
    }
    
    /**
     * Возвращает сумму наличных средств
     *
     * @return сумма наличных
     */
    public synchronized Sum getCashSum() {
        Sum res = new Sum();
        for(CashUnit cu: cashUnits.keySet()) {
            // Any type other than 2 counts as cash, such as 3 and 4 used by the schemes for notes
            // and coins.
            if(cu.getType() != 2) 
                res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
        }
        return res;
    }
    
    /**
     * Возвращает сумму безналичных средств вместе с CashBackCard
     *
     * @return сумма безналичных средств
     */
    public synchronized Sum getCashlessSum() {
        Sum res = new Sum();
        for(CashUnit cu: cashUnits.keySet()) {
            if(cu.getType() == 2) 
                res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
        }
        // Cards count as cashless here but not in getVirtualSum.
        for(CashBackCard cbc: cashBackCards) {
            res = res.add(cbc.getNominal());
        }
        return res;
    }
    
    /**
     * Возвращает сумму безналичных единиц без CashBackCard
     *
     * @return сумма виртуальных средств
     */
    public synchronized Sum getVirtualSum() {
        Sum res = new Sum();
        for(CashUnit cu: cashUnits.keySet()) {
            // Only type 2 units, the ones addPayback creates, without cards.
            if(cu.getType() == 2) 
                res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
        }
        return res;
    }    
    
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }    
    
    public boolean isProtected() {
        for(CashUnit cu: cashUnits.keySet()) {
            // Any negative id means addPayback ran with protectedCash set.
            if(cu.getId() < 0) return true;
        }
        return false;
    }    

    @Override
    public String toString(){
        return new StringBuilder("Keeper[")
                .append("CashUnits: ").append(this.cashUnits)
                .append(" CashBackCards").append(this.cashBackCards)
                .append("]").toString();
    }
}
