/*
 * Forwards each watchdog event to ApplicationStarter. It queues a Warning event with the text
 * "<channel> is <type>" on the owner's serverClient and logs the same text on the owner's logger.
 */
package ru.torteza.app;

import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.srv.api.event.EventType;

final class WatchdogEventForwarder implements EventListener {
    private ApplicationStarter owner;

    WatchdogEventForwarder(ApplicationStarter owner) {
        this.owner = owner;
    }

    @Override
    public final void onEvent(EventListener.EventData event) {
        owner.serverClient.enqueueEvent(new ru.torteza.srv.api.event.Event(EventType.Warning, event.getChannel().toString() + " is " + event.getType().toString()));
        owner.logger.info(event.getChannel().toString() + " is " + event.getType().toString());
    }
}
