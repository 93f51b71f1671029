/*
 * Delivers a UI event on the notification queue thread and blocks the caller until the UI listener
 * runs the supplied notifier; synchronized so only one event waits at a time.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

public class EventHelper extends UIHelper {
    public EventHelper(final UserInterfaceEventListener uiListener, final Logger log) {
        super(uiListener, log);
    }

    /**
     * Событие (одновременный только 1 вызов этого метода)
     * (ожидание подтверждения, сон потока)
     * @param event код события
     */
    @SuppressWarnings("CallToThreadRunDirectly")
    public synchronized void eventWait(final UserInterfaceEvent event) {
        runAndWait("EventSender", "Event confirm", new Runnable() {
            @Override
            public void run() {
                // The listener must run this notifier to release the waiting caller.
                uiListener.onEvent(event, getNotifier());
                log.debug("User interface event:" + event);
            }
        });
    }

}
