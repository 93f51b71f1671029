/*
 * Callback told when a device's power turns on or off.
 */
package ru.torteza.app.state;

public interface PowerListener {
    void onPowerChanged(boolean poweredOn);
}
