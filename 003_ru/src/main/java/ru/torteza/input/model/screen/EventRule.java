/*
 * Pairs an event with the id of the action it triggers; both are set once in the constructor and
 * then only read through getters.
 */
package ru.torteza.input.model.screen;

import java.io.Serializable;

/**
 * Установление правила события: событие и действие, которое оно вызывает
 */
public class EventRule implements Serializable {
	public static final long serialVersionUID = 0L;

	private final Event event;

	private final String  actionId;

	public EventRule(Event event, String actionId) {
		this.event = event;
		this.actionId = actionId;
	}

	public Event getEvent() {
		return event;
	}

	public String getActionId() {
		return actionId;
	}

	@Override
	public String toString() {
		return "EventRule{" +
				"event=" + event +
				", actionId=" + actionId +
				'}';
	}
}
