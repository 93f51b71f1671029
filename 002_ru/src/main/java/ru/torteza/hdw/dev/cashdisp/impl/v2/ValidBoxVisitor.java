/*
 * Base for visitors that act only on boxes fit to dispense: type 3, holding exactly one
 * denomination entry, and reported working by the driver. Each such box is passed with its
 * denomination and count to onValidBox; other boxes are logged and skipped.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.MoneyFormatter;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxVisitor;

abstract class ValidBoxVisitor implements BoxVisitor {
    private final BoxedCashDispenserDriver drv;
    private final Logger log;

    public ValidBoxVisitor(BoxedCashDispenserDriver drv, Logger log) {
        this.drv = drv;
        this.log = log;
    }

    @Override
    public final void visit(Box box) {
        // Reject (type 4) and jam (type 5) boxes are ignored here without logging.
        if (box.getBoxInfo().getType() == 3) {
            log.info("Process box: " + box);
            Map<Denomination, Integer> counts = box.getCounts();
            log.info("    Counts: " + counts);
            if (counts.size() == 1) {
                if (drv.isBoxWorkingProperly(box.getId())) {
                    Map.Entry<Denomination, Integer> entry = counts.entrySet().iterator().next();
                    log.info("    Contains: " + MoneyFormatter.formatDenomination(entry.getKey()) + ": " + entry.getValue());
                    onValidBox(box, entry.getKey(), entry.getValue());
                } else {
                    log.info("    Faulty box, skip");
                }

            } else if (counts.size() > 1)
                log.error("    Wrong box count. Only one nominal may be present");
            else
                log.info("    Empty box, skip");
        }
    }

    protected abstract void onValidBox(Box box, Denomination key, int v);
}
