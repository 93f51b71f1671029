/*
 * Holds an immutable, ordered set of lights that IndicationApi.setLights turns on.
 */
package ru.torteza.locker2;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The cells whose lights are on; every other light is off.
 */
public class LightSet {

    private final SortedSet<LockerLight> lights;

    public LightSet(SortedSet<LockerLight> lights) {
        if (lights == null) throw new IllegalArgumentException("Lights is null");
        // Copying into a new TreeSet keeps later changes to the caller's set out and orders the
        // lights block first, then number.
        this.lights = Collections.unmodifiableSortedSet(new TreeSet<>(lights));
    }

    public SortedSet<LockerLight> getLights() {
        return lights;
    }

    @Override
    public String toString() {
        return "LightSet" + lights;
    }
}
