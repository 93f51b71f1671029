/*
 * Strategy for how a prepared update thread gets started, per device family.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

interface UpdateTask {

    void startUpdate(Thread thread);
}
