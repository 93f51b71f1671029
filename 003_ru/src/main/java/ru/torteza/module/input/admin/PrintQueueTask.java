/*
 * Runs a report for a single KkmOperation through the printer queue and shows the outcome in a
 * dialog. execute returns the ReportResult, or the caught exception instead of throwing it.
 * onComplete shows an Info dialog for a result and an Error dialog for an exception.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.text.MessageFormat;

import ru.torteza.app.context.ServiceContext;
import ru.torteza.app.task.Task2;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;

public final class PrintQueueTask implements Task2 {

	private final KkmOperation operation;
	private final ServiceContext context;
	
	public PrintQueueTask(final KkmOperation operation, final ServiceContext context) {
		this.operation = operation;
		this.context = context;
	}

	@Override
	public final String getTitle() {
		return LocalizedMessages.get("ServiceMenu.report.wait");
	}

	@Override
	public final Object execute() {
		try {
			// Exceptions are returned as values, so a queue failure ends up in the Error branch of
			// onComplete instead of propagating.
			return context.getPrinterQueue().executeReport(new ReportRequest(operation));
		} catch (Exception ex) {
			return ex;
		}
	}
	
	@Override
	public final void onComplete(Object object) {
		DialogScreen dialog = null;
		if (object instanceof ReportResult) {
			final ReportResult result = (ReportResult) object;
			// The localized pattern receives the result's message as argument 0 and its result
			// value as argument 1.
			dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
					MessageFormat.format(LocalizedMessages.get("ServiceMenu.report.result"), result.getMessage(), result.getResult()),
					15, DC.cases(1), UserCase.Ok);
		} else if (object instanceof Exception) {
			final Exception ex = (Exception) object;
			dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
					MessageFormat.format(LocalizedMessages.get("ServiceMenu.report.failure"), ex),
					15, DC.cases(1), UserCase.Ok);
		}
		// Any other object, including null, leaves dialog null, and null is then passed to
		// showDialog.
		context.showDialog(dialog);
	}
}
