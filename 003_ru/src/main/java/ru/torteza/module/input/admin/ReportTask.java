/*
 * Background task that runs a KKM report-by-date operation through the service context's printer
 * queue and shows the outcome. execute returns either the ReportResult from the queue or the
 * thrown exception as a plain value. onComplete turns that value into an info dialog with the
 * report's message and result, or an error dialog with the exception. getTitle supplies the
 * localized waiting text.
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
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;

public final class ReportTask implements Task2 {
    private ReportByDate operation;
    private ServiceContext context;

    public ReportTask(ReportByDate operation, ServiceContext context) {
        this.operation = operation;
        this.context = context;
    }

    @Override
    public final String getTitle() {
        return LocalizedMessages.get("ServiceMenu.report.wait");
    }

    @Override
    public final Object execute() {
        // Catching and returning the exception keeps execute from throwing, so a failure reaches
        // onComplete as an ordinary argument.
        try {
            return context.getPrinterQueue().executeKkmOperation(operation);
        } catch (Exception ex) {
            return ex;
        }
    }

    @Override
    public final void onComplete(Object object) {
        DialogScreen dialog = null;
        // The argument's type picks the dialog. A ReportResult fills the result message with its
        // message and result, and an Exception fills the failure message with the exception
        // formatted through its toString.
        if (object instanceof ReportResult) {
            ReportResult rr = (ReportResult) object;
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                    MessageFormat.format(LocalizedMessages.get("ServiceMenu.report.result"), rr.getMessage(), rr.getResult()), 15, DC.cases(1), UserCase.Ok);
        } else if (object instanceof Exception) {
            Exception ex = (Exception) object;
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    MessageFormat.format(LocalizedMessages.get("ServiceMenu.report.failure"), ex), 15, DC.cases(1), UserCase.Ok);
        }
        context.showDialog(dialog);

    }
}
