/*
 * Visits a cash box and, only for boxes whose info type is 3 and that hold exactly one
 * denomination, passes that denomination and its count to the subclass's collect hook, logging
 * each decision. A box with several denominations is logged as an error, and an empty counts map
 * is skipped.
 */
package ru.torteza.hdw.dev.cashdisp.driver.boxes;

import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.MoneyFormatter;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxVisitor;

/**
 * Base for mapping currency to box
 * 
 *
 */
abstract class BoxProcessor implements BoxVisitor
{

    private final PayoutDispenserDriver driver;
    private final Logger log;

    public BoxProcessor(PayoutDispenserDriver drv, Logger log)
    {
        driver = drv;
        this.log = log;
    }

    @Override
    public final void visit(Box box)
    {
        // Boxes of any other type are passed over without logging.
        if (box.getBoxInfo().getType() == 3)
        {
            log.info("Process box: " + box);
            Map<Denomination, Integer> counts = box.getCounts();
            log.info("    Counts: " + counts);
            if (counts.size() == 1)
            {
                // The OK check asks the driver and takes no box, so within one walk the same
                // answer can apply to every box visited.
                if (driver.isBoxOk())
                {
                    // With exactly one entry, the first from the iterator is the only one.
                    Map.Entry<Denomination, Integer> entry = counts.entrySet().iterator().next();
                    log.info("    Contains: " + MoneyFormatter.formatDenomination(entry.getKey())
                            + ": " + entry.getValue());
                    collect(box, entry.getKey(), entry.getValue());
                } else
                    log.info("    Faulty box, skip");
            } else if (counts.size() > 1)
                log.error("    Wrong box count. Only one nominal may be present");
            else
                log.info("    Empty box, skip");
        }
    }

    /**
     * Called at most once per visit, with the box's single denomination and its count.
     */
    protected abstract void collect(Box box, Denomination den, int amount);
}
