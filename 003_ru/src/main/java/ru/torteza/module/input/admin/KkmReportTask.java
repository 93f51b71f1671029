/*
 * Prints a KKM report of the configured count through the printer queue and shows the outcome in a
 * dialog. execute returns either the ReportResult or the caught exception instead of throwing, and
 * onComplete picks the dialog text by checking which of the two it received.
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
import ru.torteza.hardware.device.print.kkm.PrintRequest;
import ru.torteza.hardware.device.print.kkm.ReportResult;

public final class KkmReportTask implements Task2 {
	
	private int reportCount;
	private ServiceContext context;

	public KkmReportTask(int count, ServiceContext context) {
		this.reportCount = count;
		this.context = context;
	}
	
	@Override
	public final String getTitle() {
		return LocalizedMessages.get("ServiceMenu.report.wait");
	}

	@Override
	public final Object execute() {
		try {
			// Any exception from the queue is returned rather than thrown, so the failure branch
			// of onComplete can report it.
			return this.context.getPrinterQueue().executeKkm(new PrintRequest(reportCount));
		} catch (Exception ex) {
			return ex;
		}
	}
	
	@Override
	public final void onComplete(Object object) {
		DialogScreen dialog = null;
		if (object instanceof ReportResult) {
			final ReportResult result = (ReportResult) object;
			dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
					MessageFormat.format(LocalizedMessages.get("ServiceMenu.report.result"), result.getMessage(), result.getResult()),
					15, DC.cases(1), UserCase.Ok);
		} else if (object instanceof Exception) {
			final Exception ex = (Exception) object;
			// The exception is formatted through its toString, which gives its class name and
			// message.
			dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
					MessageFormat.format(LocalizedMessages.get("ServiceMenu.report.failure"), ex),
					15, DC.cases(1), UserCase.Ok);
		}
		// For an object that is neither a ReportResult nor an Exception, dialog stays null and
		// null is passed on.
		context.showDialog(dialog);
	}
}
