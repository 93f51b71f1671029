/*
 * Creates the application's named log4j loggers once, when the class is initialized. Only the gui
 * and pay loggers are kept in public constants. The other names are just looked up, which
 * registers those loggers in log4j's repository so later Logger.getLogger calls with the same
 * names get the same instances.
 */
package ru.torteza.app;

import org.apache.log4j.Logger;

public final class LogChannels {
    /**
     * Static field initializers and static blocks run in source order. These names must stay above
     * the static block, or it would read them as null.
     */
    private static String guiName = "gui";
    private static String startName = "start";
    private static String payName = "pay";
    private static String lockerName = "locker";
    private static String updateName = "update";
    private static String appName = "app";
    private static String dbgName = "dbg";
    private static String cashinObserverName = "cashin-observer";
    private static String cashinName = "cashin";
    private static String printName = "print";
    private static String netName = "net";
    private static String dialupName = "dialup";
    private static String utilityName = "utility";
    private static String advName = "adv";
    private static String transactionsName = "transactions";
    /**
     * guiLogger and payLogger are final, so the static block must assign each of them exactly
     * once.
     */
    public static final Logger guiLogger;
    private static Logger startLogger;
    public static final Logger payLogger;
    private static Logger lockerLogger;
    private static Logger updateLogger;
    private static Logger appLogger;
    private static Logger dbgLogger;
    private static Logger cashinLogger;
    private static Logger cashinObserverLogger;
    private static Logger printLogger;
    private static Logger netLogger;
    private static Logger dialupLogger;
    private static Logger utilityLogger;
    private static Logger advLogger;
    private static Logger transactionsLogger;

    static {
        // Logger.getLogger returns the cached logger for a name, so repeated class loads or other
        // callers share these instances.
        guiLogger = Logger.getLogger(guiName);
        Logger.getLogger(startName);
        payLogger = Logger.getLogger(payName);
        Logger.getLogger(lockerName);
        Logger.getLogger(updateName);
        Logger.getLogger(appName);
        Logger.getLogger(dbgName);
        Logger.getLogger(cashinName);
        Logger.getLogger(cashinObserverName);
        Logger.getLogger(printName);
        Logger.getLogger(netName);
        Logger.getLogger(dialupName);
        Logger.getLogger(utilityName);
        Logger.getLogger(advName);
        Logger.getLogger(transactionsName);
    }
}
