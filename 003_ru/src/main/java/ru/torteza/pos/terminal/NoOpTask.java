/*
 * Task that does nothing when run. onDone queues it so the driver loop wakes from its poll and
 * finishes a pass without querying the terminal state.
 */
package ru.torteza.pos.terminal;

final class NoOpTask implements TerminalTask {

    private final TerminalApi api;

    public NoOpTask(TerminalApi api) {
        this.api = api;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void execute() throws TerminalApiException {
        // do nothing
    }
}
