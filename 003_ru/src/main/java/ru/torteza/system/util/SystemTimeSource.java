/*
 * Serves TimeSource seconds straight from UptimeCounter.getSeconds().
 */
package ru.torteza.system.util;

import ru.torteza.app.tools.UptimeCounter;

public final class SystemTimeSource implements TimeSource {

    @Override
    public final long getSeconds() { return UptimeCounter.getSeconds(); }
    
}
