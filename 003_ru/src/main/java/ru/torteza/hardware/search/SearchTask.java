/*
 * Per-port pool job: returns a ResultApplier or null, and can be cancelled.
 */
package ru.torteza.hardware.search;

import java.util.concurrent.Callable;

public interface SearchTask extends Callable<ResultApplier>, PortListener {
	void cancel();
}
