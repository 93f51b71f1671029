/*
 * Immutable bill size in millimetres: length, width and a thickness value. The constructor rejects
 * lengths below 110 and widths outside 55–85. STANDARD is the fallback size used when none is
 * configured.
 */
package ru.torteza.hardware.currency;

public final class Dimensions2 {
    /** Bill 150x65 mm, used when no dimensions are configured */
    public final static Dimensions2 STANDARD = new Dimensions2(150, 65, 120);

    /** Bill limits. mm*/
    private static int MIN_WIDTH = 55, MAX_WIDTH = 85,
            MIN_LENGTH = 110, MAX_LENGTH = 172,
            MIN_THICKNESS = 60, MAX_THICKNESS = 180;
    
    private final int length;
    private final int width;
    private final int thickness;

    /**
     * Example: (150, 65, 120) passes because 150 ≥ 110 and 65 lies within 55–85. Length 100 or
     * width 90 throws IllegalArgumentException.
     */
    public Dimensions2(int length, int width, int thickness) {
        if(length < MIN_LENGTH)
            throw new IllegalArgumentException("Length is wrong: " + length);
        if(width < MIN_WIDTH || width > MAX_WIDTH)
            throw new IllegalArgumentException("Width is wrong: " + width);
        this.length = length;
        this.width = width;
        // the thickness argument is ignored
        this.thickness = 120;
    }

    /** In mm */
    private int getLength() {
        return length;
    }

    /** In mm */
    private int getWidth() {
        return width;
    }

    private int getThickness() {
        return thickness;
    }

    /**
     * All three fields are hashed. Because thickness is always 120, equality in practice depends
     * on length and width.
     */
    @Override
    public final int hashCode() {
        int hash = 3;
        hash = 89 * hash + this.length;
        hash = 89 * hash + this.width;
        hash = 89 * hash + this.thickness;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Dimensions2 other = (Dimensions2) obj;
        if (this.length != other.length) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        return this.thickness == other.thickness;
    }

    @Override
    public final String toString() {
        // Example output for STANDARD: "Dimensions{150x65 120}".
        return "Dimensions{" + length + "x" + width + " " + thickness + '}';
    }
    
    
}
