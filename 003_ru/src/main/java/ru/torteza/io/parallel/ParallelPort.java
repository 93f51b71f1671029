/*
 * Parallel port whose opening and status reads are native methods; open refuses a port that is
 * already open, then hands the name to the native layer, and the status getters query it directly
 * on each call without caching.
 */
package ru.torteza.io.parallel;

import java.io.IOException;

import ru.torteza.io.BasePort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

/**
 * Описание параллельного (LPT) порта
 */
public class ParallelPort extends BasePort {

    public ParallelPort(String name) {
        super(name);
    }

    @Override
    public PortType getType() {

        return PortType.ParallelPort;
    }

    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {

        if (isOpen()) {
            throw new IllegalStateException("Port already open");
        }
        // Checked exceptions from the native open tell a missing device, a wrong port type or a
        // busy port apart.
        openNative(name);
    }

    /**
     * Status lines of the port, each read from the native layer: Select, Error and Paper Out.
     */
    public boolean isSelected() throws IOException {

        return isSelectedNative();
    }

    public boolean isError() throws IOException {

        return isErrorNative();
    }

    public boolean isPaperOut() throws IOException {

        return isPaperOutNative();
    }

    @Override
    public String asStr() {
        // The name alone identifies the port.
        return getName();
    }

    @Override
    public String toString() {
        return "ParallelPort{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * Native bodies come from a loaded library; calling one without it fails with
     * UnsatisfiedLinkError.
     */
    private native boolean isSelectedNative() throws IOException;

    private native boolean isErrorNative() throws IOException;

    private native boolean isPaperOutNative() throws IOException;

    private native void openNative(String name) throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;
}
