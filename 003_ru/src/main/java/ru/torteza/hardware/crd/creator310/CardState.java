/*
 * Holds the three status values from the reader's card state reply as immutable unsigned ints,
 * which CardCommands fills from the reply bytes. Equality and hashing cover all three values, and
 * toString prints each one in hex.
 */
package ru.torteza.hardware.crd.creator310;

import ru.torteza.io.ByteUtil;

final class CardState {

    public CardState(int cardPosition, int frontOptions, int rearOptions) {
        this.cardPosition = cardPosition;
        this.frontOptions = frontOptions;
        this.rearOptions = rearOptions;
    }

    private final int cardPosition;
    private final int frontOptions;
    private final int rearOptions;

    private static int codeN = 0x4E;
    private static int codeJ = 0x4A;
    private static int codeK = 0x4B;
    private static int codeI = 0x49;
    private static int codeH = 0x48;

    public final int getCardPosition() {
        return cardPosition;
    }

    public final int getFrontOptions() {
        return frontOptions;
    }

    public final int getRearOptions() {
        return rearOptions;
    }

    @Override
    public final String toString() {
        return "CardState{" + "cardPosition=" + ByteUtil.toHexByte(new int[]{cardPosition})
                + ", frontOptions=" + ByteUtil.toHexByte(new int[]{frontOptions})
                + ", rearOptions=" + ByteUtil.toHexByte(new int[]{rearOptions}) + '}';
    }

    @Override
    public final int hashCode() {
        int hash = 5;
        // Folds the fields in order with multiplier 83 from seed 5, so (1, 2, 3) gives
        // ((5*83+1)*83+2)*83+3 = 2865993.
        hash = 83 * hash + this.cardPosition;
        hash = 83 * hash + this.frontOptions;
        hash = 83 * hash + this.rearOptions;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires exactly the same runtime class, not just an instanceof match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CardState other = (CardState) obj;
        if (this.cardPosition != other.cardPosition) {
            return false;
        }
        if (this.frontOptions != other.frontOptions) {
            return false;
        }
        if (this.rearOptions != other.rearOptions) {
            return false;
        }
        return true;
    }

}
