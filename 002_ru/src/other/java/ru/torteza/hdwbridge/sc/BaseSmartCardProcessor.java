/*
 * Abstract base for SmartCardProcessor implementations that gives subclasses the shared
 * HdwBridge.LOG logger.
 */
package ru.torteza.hdwbridge.sc;

import org.apache.log4j.Logger;

import ru.torteza.hdwbridge.HdwBridge;

public abstract class BaseSmartCardProcessor implements SmartCardProcessor {

    protected static Logger log = HdwBridge.LOG;

}
