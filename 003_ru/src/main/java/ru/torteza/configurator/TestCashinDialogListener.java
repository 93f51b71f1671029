package ru.torteza.configurator;

/**
 * Told when the cash-in test dialog is closed, so the test can stop the device.
 */
public interface TestCashinDialogListener {
    void onClose();
}
