/*
 * Adapts a PaymentsExporter.UnloadTask to the Unloader interface by passing every unload call
 * straight to the wrapped task.
 */
package ru.torteza.module.input.admin;

import java.io.IOException;

import ru.torteza.operation.Operation;

final class ForwardingUnloader implements Unloader {

	private PaymentsExporter.UnloadTask	task;

	private ForwardingUnloader(PaymentsExporter.UnloadTask task) {
		this.task = task;
	}

	@Override
	public final Operation[] unload(Operation[] operations) throws IOException {
		return task.unload(operations);
	}

}
