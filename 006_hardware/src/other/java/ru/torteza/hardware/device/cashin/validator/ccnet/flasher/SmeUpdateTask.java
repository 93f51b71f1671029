/*
 * Runs the given thread's run method directly on the calling thread, blocking until done.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

class SmeUpdateTask implements UpdateTask {

    @Override
    public void startUpdate(Thread thread) {
        thread.run();
    }
}
