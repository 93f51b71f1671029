/*
 * Starts the given update thread at once, with no delay or check.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

class GxUpdateTask implements UpdateTask
{

    @Override
    public void startUpdate(Thread thread)
    {
        thread.start();
    }
}
