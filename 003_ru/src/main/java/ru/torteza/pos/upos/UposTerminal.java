/*
 * Exposes the script-driven UposDevice through the shared terminal driver base, under the name
 * "upos" and with the same storage directory, and reports itself as not simulated.
 */
package ru.torteza.pos.upos;

import java.io.File;

import ru.torteza.pos.PosProperties;
import ru.torteza.pos.terminal.AbstractTerminalDriver;

public final class UposTerminal extends AbstractTerminalDriver {

    public UposTerminal(final File storageDir, PosProperties properties) {
        super(storageDir, "upos", properties, new UposDevice(storageDir));
    }

    public final boolean isSimulated() {
        return false;
    }

}
