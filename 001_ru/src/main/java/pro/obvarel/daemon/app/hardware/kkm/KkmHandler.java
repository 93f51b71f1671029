/*
 * Web handler for two fixed local paths that trigger fiscal shift operations on the printer. The
 * close path hands the printer a DayCloseCallback with reset on, and the totals path a
 * DayReportCallback. Any other path is answered as unhandled.
 */
package pro.obvarel.daemon.app.hardware.kkm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;

import ru.torteza.hdw.dev.printer.ListenablePrinter;

public class KkmHandler extends WebHandler {
    private final static Logger log = LoggerFactory.getLogger("pro.obvarel.daemon.app.hardware.kkm.KkmHandler");

    private final ListenablePrinter printer;

    public KkmHandler(RequestContext context, ListenablePrinter printer) {
        // A null printer is rejected here, so handle never has to check it.
        super(context);
        if (printer == null)
            throw new IllegalArgumentException("Print spooler is null");
        this.printer = printer;
    }

    @Override
    public HandlerResponse handle(HttpRequest request, String blobDir) throws HandlerException {
        // Paths must match exactly, so a trailing slash does not match. Both routes return OK once
        // the job is handed to the printer. The report result goes to the log and EventReporter,
        // not into the HTTP response.
        if ("/obvarel/local/system/device/kkm/businessday/close".equals(request.getPath())) {
            log.info("Try to close shift");
            printer.setStatusListener(new DayCloseCallback(true));
            return HandlerResponse.OK;
        } else if ("/obvarel/local/system/device/kkm/businessday/totals".equals(request.getPath())) {
            log.info("Try to print shift totals");
            printer.setStatusListener(new DayReportCallback(true));
            return HandlerResponse.OK;
        } else {
            return HandlerResponse.UNHANDLED;
        }
    }
}
