/*
 * Runnable wrapper that calls MobileIdentifyService.updateResources, so a reload can run on a
 * thread or executor.
 */
package ru.torteza.services.identify;

public final class ResourceUpdateTask implements Runnable {

    @Override
    public final void run() {
        MobileIdentifyService.updateResources();
    }
}
