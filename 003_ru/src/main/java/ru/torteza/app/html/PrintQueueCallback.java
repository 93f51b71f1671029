/*
 * Receives print-queue outcomes and turns each into a message on the owning controller's handler,
 * reached through the CashHandler passed in.
 */
package ru.torteza.app.html;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Locale;

import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.KkmListener;

final class PrintQueueCallback implements KkmListener {
    private HtmlController.CashHandler outer;

    PrintQueueCallback(HtmlController.CashHandler outer) {
        this.outer = outer;
    }

    /* (non-Javadoc)
     * @see ru.torteza.hardware.device.print.queue.KkmListener#onResult(ru.torteza.hardware.device.print.kkm.ReportResult)
     */
    @Override
    public final void onResult(ReportResult result) {
        // A successful result shows the stackoutcompletion info message; an error shows status
        // 0x8888 with the result's message and numeric code filled into an English-locale
        // template.
        if (!result.isError())
            outer.owner.handler.showInfo(0, "stackoutcompletion");
        else
            outer.owner.handler.showStatus(0x8888, MessageFormat.format(LocalizedMessages.get("Collection.report.result", Locale.ENGLISH), result.getMessage(), Integer.valueOf(result.getResult())));
    }

    /*(non-Javadoc)
     * @see ru.torteza.hardware.device.print.queue.KkmListener#onError(java.lang.Exception)
     */
    @Override
    public final void onError(Exception ex) {
        // The exception is passed as a format argument, so its toString appears in the text.
        outer.owner.handler.showStatus(0x8888, MessageFormat.format(LocalizedMessages.get("Collection.report.failure", Locale.ENGLISH), ex));
    }

    @Override
    public final void onComplete() {
        // onComplete also reports through status 0x8888, with a fixed English text.
        outer.owner.handler.showStatus(0x8888, LocalizedMessages.get("Collection.report.unsupport", Locale.ENGLISH));
    }
}
