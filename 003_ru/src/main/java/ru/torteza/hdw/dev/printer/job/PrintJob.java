package ru.torteza.hdw.dev.printer.job;

import ru.torteza.hdw.dev.printer.PrinterChannel;

/**
 * Задание для печти.
 */
public interface PrintJob {

	void print(PrinterChannel printer);

	/**
	 * Told when printing this job failed with an error that left print.
	 */
	default void onMalfunction(Throwable error) {
	}

}
