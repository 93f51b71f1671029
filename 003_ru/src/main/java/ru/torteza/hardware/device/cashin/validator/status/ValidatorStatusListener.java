/*
 * Callback interface receiving a single ValidatorStatus through update.
 */
package ru.torteza.hardware.device.cashin.validator.status;

public interface ValidatorStatusListener {
    void update(ValidatorStatus status);
}
