/*
 * Holds the characters one key can produce and picks one of them from the current shift and
 * caps-lock state.
 */
package ru.torteza.hardware.bar.hid;

public class CharacterSet {

    private final Character normalSymbol;
    private final Character upperSymbol;
    private final Character shiftSymbol;

    public CharacterSet(Character symbol) {
        // Letter form: upper is the uppercase of symbol and shift is null, so select applies the
        // caps-lock rule.
        this(symbol, Character.valueOf(Character.toUpperCase(symbol)), null);
    }

    public CharacterSet(Character normalSymbol, Character shiftSymbol) {
        this(normalSymbol, null, shiftSymbol);
    }

    public CharacterSet(Character normalSymbol, Character upperSymbol, Character shiftSymbol) {
        this.normalSymbol = normalSymbol;
        this.upperSymbol = upperSymbol;
        this.shiftSymbol = shiftSymbol;
    }

    public Character select(boolean shiftPressed, boolean capsLocked) {
        // A shift character makes caps lock irrelevant: '1'/'!' gives '!' only with shift.
        // Otherwise shift and caps cancel: 'a' gives 'A' when exactly one is on, and 'a' when both
        // or neither are.
        if (shiftSymbol != null) {
            return shiftPressed ? shiftSymbol : normalSymbol;
        } else {
            return (shiftPressed == capsLocked) ? normalSymbol : upperSymbol;
        }
    }

    @Override
    public String toString() {
        return "CharacterSet{" + "normalSymbol=" + normalSymbol + ", upperSymbol=" + upperSymbol
                + ", shiftSymbol=" + shiftSymbol + '}';
    }
}
