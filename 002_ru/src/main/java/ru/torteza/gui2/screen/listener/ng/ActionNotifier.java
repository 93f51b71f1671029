/*
 * Contract for dispatching a named action type, where init prepares the notifier for use.
 */
package ru.torteza.gui2.screen.listener.ng;

public interface ActionNotifier {
	public void init();
	public void notify(String type);
}
