/*
 * Immutable webcam capture settings: frame resolution plus always-open and mirror flags. The
 * constructor rejects only a null resolution.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.Dimension;

public class WcmOptions {
    /**
     * Width and height in pixels, parsed by WcmSection from text such as 640x480.
     */
    private final Dimension resolution;
    private final boolean alwaysOpen;
    private final boolean mirror;

    public WcmOptions(Dimension resolution, boolean alwaysOpen, boolean mirror) {
        if (resolution == null) throw new NullPointerException("Resolution is null");
        // The Dimension object is kept by reference as passed in.
        this.resolution = resolution;
        this.alwaysOpen = alwaysOpen;
        this.mirror = mirror;
    }

    public Dimension getResolution() {
        return resolution;
    }

    public boolean isAlwaysOpen() {
        return alwaysOpen;
    }

    public boolean isMirror() {
        return mirror;
    }

    @Override
    public String toString() {
        return "WcmOptions{" +
                "resolution=" + resolution +
                ", alwaysOpen=" + alwaysOpen +
                ", mirror=" + mirror +
                '}';
    }
}
