/*
 * Queued task that reads the terminal's current operation result on the driver thread and passes
 * it to one handler. Both the business-day closer and TerminalDriverBase.execute create it.
 */
package ru.torteza.pos.terminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.pos.PosOperation;

class ResultDeliveryTask implements TerminalTask {

    private Logger log;
    private TerminalApi api;
    private PosOperation.ResultHandler listener;

    public ResultDeliveryTask(TerminalApi api, PosOperation.ResultHandler listener) {
        this.log = LoggerFactory.getLogger(ResultDeliveryTask.class);
        this.api = api;
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void execute() {
        // The handler is not null-checked here; TerminalDriverBase.execute rejects null, and
        // BusinessDayCloser always passes a new handler.
        listener.onResult(api.getResultProvider().getResult());
    }
}
