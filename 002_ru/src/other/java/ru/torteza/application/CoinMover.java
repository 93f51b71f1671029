/*
 * Moves each accepted coin into the hopper, one unit per notification. Hopper errors are reported,
 * and neither exception type reaches the caller.
 */
package ru.torteza.application;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;

/**
 * Отправляет полученные монеты в хоппер.
 * 
 */
public class CoinMover implements CashObserver {

    private Hopper hopper;
    private Logger log;
    
    public CoinMover(Hopper hopper) {
        if (hopper == null) {
            throw new NullPointerException("Hopper");
        }
    
        this.hopper = hopper;
    
        log = Logger.getLogger("coin");
    }

    @Override
    public void notify(CashUnit cu) {
        log.info("Move " + cu + " to hopper");
        
        try {
            // Adds exactly one unit of cu per call.
            hopper.add(cu, 1);
            log.info("Moved successfully");
        } catch (HopperException ex) {
            // A hopper failure is reported through ProblemNotifier and logged as an error, while
            // an IOException is only logged at info level.
            ProblemNotifier.notifyProblem("Hopper: " + cu + ", " + ex.getMessage());
            log.error("Hopper error", ex);
        } catch (IOException ex) {
            log.info("IO error", ex);
        }
    }
}
