package ru.torteza.locker2;

public interface IndicationApi {

    /**
     * Lights the cells of the set and puts out all others.
     */
    void setLights(LightSet lights);
}
