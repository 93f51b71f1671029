package ru.torteza.hdw.dev;

/**
 * Switches an emulated device between normal work and an error state.
 */
public interface EmulatorControl {

    void setNormal();

    void setError();
}
