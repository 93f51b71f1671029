/*
 * Callback for an online request's outcome: error code plus reply, or cancellation.
 */
package ru.torteza.module.input.convert;

import ru.torteza.dynamic.input.model.transport.message.TransportMessage;

public interface ResultListener {

    boolean onResult(int error, TransportMessage result);

    boolean onCancel();
}
