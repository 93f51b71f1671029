/*
 * Contract for a fiscal controller: record cash-in and cash-out sums, open and close the device
 * link, report status to listeners, and expose the threads that callers must start.
 */
package ru.torteza.fcontroller;

import java.io.IOException;
import java.util.List;

public interface FiscalController {

	void registerCashIn(Integer sum);

	void registerCashOut(Integer sum);

	void addListener(FiscalControllerListener listener);

	FiscalControllerStatus getStatus();

	void open() throws IOException;

	void close();

	List<Thread> getThreads();

}
