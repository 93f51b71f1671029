/*
 * Starts a firmware update described by an UpdateOperation.
 */
package ru.torteza.hdw.base;

public interface FirmwareUpdater {
    void startUpdate(UpdateOperation operation);
}
