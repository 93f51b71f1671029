/*
 * Listener for the empty event, with an event kind that tells whether it is final.
 */
package ru.torteza.hdw.dev.cashdisp;

public interface EmptyListener {

    public enum Event {

        /**
         * Begin and Progress are not final; isFinalState is true only for Error and Success.
         */
        Begin(false),
        Progress(false),
        Error(true),
        Success(true);

        /** Признак конечного события. **/
        private final boolean finalState;

        Event(boolean finalState) {
            this.finalState = finalState;
        }

        public final boolean isFinalState() {
            return finalState;
        }

    }

    /**
     * Takes no argument, so no Event value reaches the listener through this method.
     */
    void onEvent();

}
