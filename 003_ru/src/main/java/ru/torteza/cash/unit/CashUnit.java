/*
 * Money unit with an id, a nominal and a kind: note, coin or virtual. The kind is checked once in
 * the constructor and is not changed afterwards. Equality and ordering come from
 * IdentityMoneyUnit.
 */
package ru.torteza.cash.unit;

import ru.torteza.cash.Sum;

public class CashUnit extends IdentityMoneyUnit {

    private static final long serialVersionUID = 2206386566200628873L;
    public static final int VIRTUAL = 2;
    public static final int NOTE = 3;
    public static final int COIN = 4;
    private int type;

    public CashUnit(int id, Sum nominal, int type) {
        super(id, nominal);
        // Any other type value, such as 1 or 5, is rejected with IllegalArgumentException.
        if (type != NOTE && type != COIN && type != VIRTUAL) {
            throw new IllegalArgumentException("Type " + type + " is not supported");
        }

        this.type = type;
    }

    public CashUnit(int id, Sum nominal) {
        // Units created without a type are notes.
        this(id, nominal, NOTE);
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return new StringBuilder("CashUnit[id=").append(id)
                .append(",nominal=").append(nominal)
                .append(",type=").append((type == NOTE ? "note" : (type == COIN ? "coin" : "virtual")))
                .append(']')
                .toString();
    }
}
