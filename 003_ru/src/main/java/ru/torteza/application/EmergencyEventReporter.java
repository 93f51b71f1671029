/*
 * Turns card module emergency events into Warning events queued to the server, logging each one
 * first. Three known events get fixed English text, other events use the enum name, and the
 * optional message is appended in every case.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.EmergencyEvent;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class EmergencyEventReporter implements EmergencyEventListener {
	private static final Logger LOG = Logger.getLogger("app");
	private final QueuedServerConnector client;

	public EmergencyEventReporter(final QueuedServerConnector client) {
		if (client == null) {
			throw new NullPointerException("Client interface is needed");
		}
		this.client = client;
	}

	@Override
	public final void onProblem(final EmergencyEvent sEvent, final String popupIgnored) {
		EmergencyEventReporter.LOG.error(sEvent + " " + popupIgnored);
		String text = null;
		switch (sEvent) {
		case CARD_CAPTURED: {
			text = "Card captured " + describeMessage(popupIgnored);
			break;
		}
		case EPP_MASTER_KEY_ABSENT: {
			text = "Epp master key absent " + describeMessage(popupIgnored);
			break;
		}
		case EPP_SESSION_KEYS_UPDATE_FAILED: {
			text = "Epp session keys update error " + describeMessage(popupIgnored);
			break;
		}
		default: {
			text = sEvent.toString() + describeMessage(popupIgnored);
			break;
		}
		}
		this.client.enqueueEvent(new Event(EventType.Warning, text));
	}

	/**
	 * Returns an empty string for null, otherwise the message with a leading space.
	 */
	private static String describeMessage(final String message) {
		if (message == null) {
			return "";
		}
		return " " + message;
	}
}
