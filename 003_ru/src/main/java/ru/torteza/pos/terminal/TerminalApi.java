/*
 * Calls a driver makes on a payment terminal: initialization, state and info queries, sending a
 * cashless operation, and access to the latest result. Checked calls throw TerminalApiException,
 * which the driver loops answer by initializing the terminal again.
 */
package ru.torteza.pos.terminal;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.PosOperation;

public interface TerminalApi {

    void initializeTerminal() throws TerminalApiException;

    DeviceState getState() throws TerminalApiException;

    DeviceInfo getDeviceInfo() throws TerminalApiException;

    void sendOperation(CashlessOperation operation) throws TerminalApiException;

    Executable getExecutable();

    ResultProvider getResultProvider();

    /**
     * ResultDeliveryTask uses this to read a result once the driver thread reaches that task.
     */
    interface ResultProvider {

        PosOperation.OperationResult getResult();
    }

    interface Executable {

        void execute() throws TerminalApiException;
    }
}
