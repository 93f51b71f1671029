/*
 * Callback that receives each status a fiscal controller publishes.
 */
package ru.torteza.fcontroller;

public interface FiscalControllerListener {

	void onStatusChanged(FiscalControllerStatus status);

}
