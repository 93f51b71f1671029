/*
 * Holds a note or coin as an immutable value: a non-null Sum nominal plus a coin flag, compared
 * and hashed on both, so a 100 RUB note and a 100 RUB coin are different keys.
 */
package ru.ralriro.currency;

import java.io.Serializable;
import java.util.Objects;

/**
 * A note or coin: its nominal and whether it is a coin.
 */
public class Denomination implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Sum nominal;
    private final boolean coin;

    public Denomination(Sum nominal, boolean coin) {
        if (nominal == null) throw new IllegalArgumentException("Nominal is null");
        this.nominal = nominal;
        this.coin = coin;
    }

    public Sum getNominal() {
        return nominal;
    }

    public boolean isCoin() {
        return coin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Denomination)) return false;
        Denomination other = (Denomination) o;
        return coin == other.coin && nominal.equals(other.nominal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nominal, coin);
    }

    @Override
    public String toString() {
        // Gives, for example, "coin 10 RUB" for a coin whose nominal is 10 RUB, using Sum's own
        // text.
        return (coin ? "coin " : "note ") + nominal;
    }
}
