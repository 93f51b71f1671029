/*
 * Keeps one static, process-wide list of cash-in modules and fans operations out to them. register
 * adds a device's module when it has one. dispatchOperation enables every module whose cash info
 * supports the operation's currency. disableAll switches the enabled ones off and can then wait
 * for each to reach its safe state.
 */
package ru.torteza.hdw.dev.cpd;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.dev.cashacc.CashInOperation;

public class CashInRegistry
{
    /**
     * Modules keep their registration order, and dispatchOperation and disableAll visit them in
     * that order.
     */
    private final static List<CashInModule> modules = new LinkedList<CashInModule>();
    private static final Logger logger = LoggerFactory.getLogger(CashInRegistry.class);

    public static List<CashInModule> getModules()
    {
        return Collections.unmodifiableList(modules);
    }

    public static void register(CashProcessingDevice device)
    {
        if (device == null) {
            throw new IllegalArgumentException("Device is null");
        }
        // A device without a cash-in module is silently skipped rather than rejected.
        if (device.getCashInModule() == null) {
            return;
        }

        modules.add(device.getCashInModule());
    }

    public static boolean isAnyBusy()
    {
        for (CashInModule mod : modules) {
            if (mod.isBusy()) {
                return true;
            }
        }
        return false;
    }

    public static void dispatchOperation(CashInOperation oper)
    {
        if (oper == null) {
            throw new IllegalArgumentException("CashInOperation is null");
        }

        for (CashInModule mod : modules) {
            CashInfo2 info = mod.getCashInfo();
            if (info.supportsCurrency(oper.getCurrency())) {
                // A module that keeps the interface's default enable throws
                // UnsupportedOperationException here, which ends the dispatch for every module
                // after it.
                mod.enable(oper);
            } else {
                logger.info("Device {} is not support currency {}, skip",
                        mod, oper.getCurrency());
            }
        }
    }

    public static void disableAll(boolean wait)
    {
        // Every enabled module is told to disable first and only then awaited, so they wind down
        // together; with wait false the method returns right after disabling.
        List<CashInModule> workDevices = new LinkedList<CashInModule>();
        for (CashInModule mod : modules) {
            if (mod.isEnabled()) {
                logger.info("Disable {}", mod);
                mod.disable();
                workDevices.add(mod);
            }
        }
        if (wait && !workDevices.isEmpty()) {
            try {
                for (CashInModule mod : workDevices) {
                    logger.info("Wait for disable {}", mod);
                    mod.awaitSafeState();
                    logger.info("Done");
                }
            } catch (InterruptedException e) {
                // An interrupt stops waiting for the remaining modules and restores the thread's
                // interrupt flag for the caller.
                logger.error("Thread interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }
}
