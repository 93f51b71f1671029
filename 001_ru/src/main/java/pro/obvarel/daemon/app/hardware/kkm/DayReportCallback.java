/*
 * Print job that makes the fiscal day report without a reset, then logs the result and publishes
 * it as an event message. KkmHandler creates it for the shift totals route.
 */
package pro.obvarel.daemon.app.hardware.kkm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.daemon.events.EventReporter;
import ru.torteza.hdw.dev.printer.OperationPrinter;
import ru.torteza.hdw.dev.printer.PrinterChannel;
import ru.torteza.hdw.dev.printer.ReportResult;
import ru.torteza.hdw.dev.printer.job.PrintJob;

class DayReportCallback implements PrintJob {
    private static Logger log = LoggerFactory.getLogger("pro.obvarel.daemon.app.hardware.kkm.KkmDayCloser");

    private final boolean reset;

    public DayReportCallback(boolean reset) {
        this.reset = reset;
    }

    @Override
    public void print(PrinterChannel job) {
        log.info("Process makeDayReportWithoutReset");
        OperationPrinter fiscalApi = job.getPrinter();
        // When the channel yields no OperationPrinter, the printer lacks a fiscal module and
        // nothing is printed. The event message is sent only after the report call returns.
        if (fiscalApi != null) {
            ReportResult res = fiscalApi.makeDayReportWithoutReset();
            log.info("Day report res: {}", res);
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
