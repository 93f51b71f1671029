package ru.torteza.pos;

import ru.torteza.hdw.base.Device;

/**
 * Main interface, implements all the basic operations. Inherits mechanism of {@link Device}
 * to manage hardware behavior.
 */
public interface PosDevice extends Device {

    /**
     * Returns full model name.
     * 
     * @return the model name
     */
    String getModelName();


    /**
     * Checks whether POS device is connected.
     *
     * @return true if device is present
     */
    boolean isConnected();

    /**
     * Readiness is reported separately from isConnected, isOnline and getStatus; this interface
     * does not tie them together.
     */
    boolean isReady();

    /**
     * Examines device state, is it ready for work.
     *
     * @return Current STATUS_XXX_ code
     */
    int getStatus();

    /** Находится ли устройство на связи */
    boolean isOnline();

    /**
     * Starts a payment operation.
     *
     * @param op
     */
    void startOperation(CashlessOperation op) throws TortezaPosException;

    /**
     * Call-back for operations
     *
     * @return
     */
    OperationCallback getOperationCallback();

    /**
     * Current operation
     * 
     * @return current operation
     */
    PosOperation getOperation();

}
