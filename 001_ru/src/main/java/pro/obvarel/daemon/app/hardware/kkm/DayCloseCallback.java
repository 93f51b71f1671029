/*
 * Print job that makes the fiscal day report with the reset flag its creator chose, then logs the
 * result and publishes it as an event message.
 */
package pro.obvarel.daemon.app.hardware.kkm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.daemon.events.EventReporter;
import ru.torteza.hdw.dev.printer.OperationPrinter;
import ru.torteza.hdw.dev.printer.PrinterChannel;
import ru.torteza.hdw.dev.printer.ReportResult;
import ru.torteza.hdw.dev.printer.job.PrintJob;

class DayCloseCallback implements PrintJob {
    /**
     * Logs under the DayCloseAction logger name, so its output sits with the scheduled task's
     * output.
     */
    private static Logger log = LoggerFactory.getLogger("pro.obvarel.daemon.app.hardware.kkm.DayCloseAction");

    private final boolean reset;

    public DayCloseCallback(boolean reset) {
        this.reset = reset;
    }

    @Override
    public void print(PrinterChannel job) {
        log.info("Process makeDayReport");
        OperationPrinter fiscalApi = job.getPrinter();
        // A null OperationPrinter means the connected printer has no fiscal module; the job then
        // only logs, and no report is made.
        if (fiscalApi != null) {
            ReportResult res = fiscalApi.makeDayReport(reset);
            log.info("Close res: {}", res);
            EventReporter.message("Result: " + res);
        } else {
            log.info("Printer does not support fiscal-module");
        }
    }

    @Override
    public void onMalfunction(Throwable t) {
        log.error("Error on process job", t);
    }
}
