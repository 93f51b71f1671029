package ru.torteza.input.model.advanced;

import java.io.Serializable;

/**
 * Work of a scenario that runs outside the screen thread: execute does the work and returns its
 * result, onResult gets that result back afterwards.
 */
public interface AsyncTask extends Serializable {

    Object execute();

    void onResult(Object result);
}
