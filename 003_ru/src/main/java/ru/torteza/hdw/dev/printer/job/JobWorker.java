/*
 * Exposes a print worker's threads and the printer service that accepts its jobs.
 */
package ru.torteza.hdw.dev.printer.job;

import java.util.List;

import ru.torteza.hdw.dev.printer.ListenablePrinter;

/**
 * Сервис печати
 */
public interface JobWorker {
	List<Thread> getThreads();

	ListenablePrinter getPrintService();
}
