package ru.torteza.module.power;

/**
 * Told when the terminal's power source changes: from the mains to the battery and back.
 */
public interface PowerSourceListener {

    void onBatteryPower();

    void onExternalPower();
}
