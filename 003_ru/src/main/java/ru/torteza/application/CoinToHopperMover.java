/*
 * Moves each accepted coin unit into the hopper as the acceptor reports it, and logs the outcome.
 */
package ru.torteza.application;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashUnitListener;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.hardware.device.hopper.HopperException;

/** Перемещатель средств в хоппер */
public final class CoinToHopperMover implements CashUnitListener {

    /** Хоппер, в котором скапливаются монеты */
    private HopperBase hopper;

    private Logger logger;

    public CoinToHopperMover(HopperBase hopper) {
        // A null hopper fails here with NullPointerException rather than on the first coin.
        if(hopper == null)
            throw new NullPointerException("Hopper");
        this.hopper = hopper;
        logger = Logger.getLogger("coin");
    }

    @Override
    public void accept(CashUnit cashUnit) {
        logger.info("Move " + cashUnit + " to hopper");
        try {
            // A HopperException raises an operator problem notice with the unit and the message.
            // An IOException is only logged. Neither failure reaches the caller, and the unit is
            // not retried.
            hopper.addCash(cashUnit);
            logger.info("Moved successfully");
        } catch (HopperException e) {
            ProblemNotifier.notifyProblem("Hopper: " + cashUnit + ", " + e.getMessage());
            logger.error("Hopper error", e);
        } catch (IOException e) {
            logger.info("IO error", e);
        }
    }
}
