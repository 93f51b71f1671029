/*
 * Callbacks for choosing a show by its long id, or for cancelling.
 */
package ru.torteza.gui.screen.content.bilektron;

public interface BilektronSessionListener {
	public void onSelectShow(long id);
	public void onCancel();
}
