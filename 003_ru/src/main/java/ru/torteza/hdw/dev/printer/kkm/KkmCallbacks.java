/*
 * Callback for start, stop and error events, none carrying arguments.
 */
package ru.torteza.hdw.dev.printer.kkm;

public interface KkmCallbacks {

	void onStart();

	void onStop();

	void onError();
}
