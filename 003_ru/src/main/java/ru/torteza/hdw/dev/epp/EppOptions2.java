/*
 * Pin-pad options holding the complete length, validated once at construction.
 */
package ru.torteza.hdw.dev.epp;

public class EppOptions2 {

    private int completeLength;

    public EppOptions2(int completeLength) {
        // Accepts 0..12 inclusive; 12 passes, while 13 or -1 throw IllegalArgumentException.
        if (completeLength < 0 || completeLength > 12) {
            throw new IllegalArgumentException("Lengnt must be in range 0..12");
        }
        this.completeLength = completeLength;
    }

    public final int getCompleteLength() {
        return completeLength;
    }

    @Override
    public String toString() {
        return "EppOptions{"
                .concat("completeLength=").concat(String.valueOf(completeLength))
                .concat("}");
    }

}
