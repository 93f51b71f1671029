/*
 * Callbacks for a dispense operation: begin and end markers, the sums involved and the final
 * result.
 */
package ru.torteza.hdw.dev.cashdisp;

import java.util.List;

import ru.torteza.hardware.currency.Sum;

public interface OperationListener {

    void onSums(List<Sum> sums);

    void onResult(OperationDispenseResult result);

    void onBegin();

    void onEnd();

}
