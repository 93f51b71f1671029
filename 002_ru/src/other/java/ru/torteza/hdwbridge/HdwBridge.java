/*
 * Holds one shared log4j logger named "pay" for static access.
 */
package ru.torteza.hdwbridge;

public class HdwBridge {
    public static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger("pay");
}
