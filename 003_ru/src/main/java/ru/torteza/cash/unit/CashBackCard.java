package ru.torteza.cash.unit;

import ru.torteza.cash.Sum;

/**
 * A cash-back card taken in as a unit of cash: its id in the cash scheme (the schemes give 1000,
 * 2000, ...), its nominal, and the reference of the issued card that it stands for.
 */
public class CashBackCard extends IdentityMoneyUnit {

    private int ref;

    public CashBackCard(int id, Sum nominal) {
        super(id, nominal);
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }

    public int getRef() {
        return ref;
    }

    public void setRef(int ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        return new StringBuilder("CashBackCard[")
                .append(id).append(",").append(nominal).append(",").append(ref).append("]")
                .toString();
    }
}
