/*
 * Holds a single action with no arguments; BaseCashValidator keeps one in its callback field.
 */
package ru.torteza.hardware.device.cashin.validator;

public interface Callback {

    void invoke();
}
