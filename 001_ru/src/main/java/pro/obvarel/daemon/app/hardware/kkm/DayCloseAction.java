/*
 * Scheduled task that closes the fiscal business day at the time given in the point's business day
 * profile. getStartTime reads that time from the reference store on every call. execute hands the
 * printer a DayCloseCallback with reset off, and that callback calls makeDayReport.
 */
package pro.obvarel.daemon.app.hardware.kkm;

import java.time.LocalTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.scheduler.task.ScheduledTask;
import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.model2.ref.PointDto;

import ru.torteza.hdw.dev.printer.ListenablePrinter;

public class DayCloseAction implements ScheduledTask {
    private static Logger log = LoggerFactory.getLogger("pro.obvarel.daemon.app.hardware.kkm.DayCloseAction");
    private final ListenablePrinter printer;
    private final ReferenceStore references;

    public DayCloseAction(ListenablePrinter printer, ReferenceStore references) {
        this.printer = printer;
        this.references = references;
    }

    @Override
    public String getName() {
        return "kkm-businessday";
    }

    @Override
    public LocalTime getStartTime() {
        // Returns null when the references have no point or the point has no business day profile.
        // Only the profile's fiscalAutoCloseShift is used.
        PointDto point = references.getReferences().getPoint();
        if (point != null && point.getBusinessDayProfile() != null) {
            return point.getBusinessDayProfile().getFiscalAutoCloseShift();
        }
        return null;
    }

    @Override
    public void execute() {
        log.info("Kkm: Try to make day report");
        // The scheduled close opens the next shift as the point says (the close route always does).
        printer.setStatusListener(new DayCloseCallback(false));
    }
}
