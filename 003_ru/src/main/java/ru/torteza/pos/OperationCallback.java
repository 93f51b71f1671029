package ru.torteza.pos;

/**
 * onDone carries no result; it only signals completion.
 */
public interface OperationCallback {

	/**
     * Notifies the caller that the POS operation is finished.
     */
    void onDone();
}
