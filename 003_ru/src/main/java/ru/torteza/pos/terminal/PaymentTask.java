/*
 * Queued wrapper that sends one cashless operation to the terminal when the driver thread executes
 * it. A TerminalApiException from the send reaches the driver loop, which then initializes the
 * terminal again.
 */
package ru.torteza.pos.terminal;

import ru.torteza.pos.CashlessOperation;

final class PaymentTask implements TerminalTask {

    private final TerminalApi api;
    private final CashlessOperation operation;

    public PaymentTask(TerminalApi api, CashlessOperation operation) {
        this.api = api;
        this.operation = operation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void execute() throws TerminalApiException {
        api.sendOperation(operation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        // Provides the text for the loop's "Process operation" log line.
        return new StringBuilder().append("PaymentOperation{").append("operation=").append(operation).append('}').toString();
    }
}
