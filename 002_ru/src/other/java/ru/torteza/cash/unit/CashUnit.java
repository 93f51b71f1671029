/*
 * Money unit with an id, a nominal and a type that must be NOTE, COIN or VIRTUAL. The constructor
 * rejects any other type, and the two-argument constructor defaults to NOTE.
 */
package ru.torteza.cash.unit;

import ru.torteza.cash.Sum;

public class CashUnit extends IdentityMoneyUnit {
    private static final long serialVersionUID = 2206386566200628873L;    

    public static final int VIRTUAL = 2;
    public static final int NOTE = 3;
    public static final int COIN = 4;

    private int type;

    /**
     * Конструктор наличной единицы на основе
     * @param id
     * @param nominal
     * @param type
     */
    public CashUnit(int id, Sum nominal, int type) {
        super(id, nominal);
        // Any other value, for example 1, throws IllegalArgumentException before the type is
        // stored.
        if(type != NOTE && type != COIN && type != VIRTUAL){
            throw new IllegalArgumentException("Type "+type+" is not supported");
        }
        this.type = type;
    }

    public CashUnit(int id, Sum nominal){
        this(id, nominal, NOTE);                
    }    

    /**
     * Возвращает значение типа купюры/монеты
     * @return
     */
    public int getType() {
        return type;
    }    

    @Override
    public String toString(){
        // Since the constructor admits only three types, any value that is neither NOTE nor COIN
        // prints as "virtual".
        return "CashUnit[id="+id+",nominal="+nominal+",type="+(type == NOTE ? "note" : (type == COIN ? "coin" : "virtual"))+']';
    }
}
