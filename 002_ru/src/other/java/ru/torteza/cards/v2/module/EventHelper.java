/*
 * Sends one UI event through runAndWait; the UI listener receives the notifier itself rather than
 * a callback that wraps it.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

public class EventHelper extends UIHelper
{
    public EventHelper(UserInterfaceEventListener uiListener, Logger log)
    {
        super(uiListener,log);
    }

    public synchronized void eventWait(final UserInterfaceEvent event)
    {
        runAndWait("EventSender", "Event confirm", new Runnable() {
            public void run(){
                uiListener.onEvent(event,getNotifier());
                log.debug("User interface event:" + event);
            }
        });
    }
}
