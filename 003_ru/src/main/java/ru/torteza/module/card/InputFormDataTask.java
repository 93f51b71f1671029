/*
 * Submitted to the cheque context by InputFormAdapter; it converts the form data with
 * StoreHelper.convertDep and passes the result to that adapter's module listener.
 */
package ru.torteza.module.card;

import java.util.Map;
import java.util.concurrent.Callable;

import ru.torteza.input.model.StoreHelper;

final class InputFormDataTask implements Callable {
    private Map data;
    private InputFormAdapter parent;

    InputFormDataTask(InputFormAdapter parent, Map data) {
        this.parent = parent;
        this.data = data;
    }

    @Override
    public final Object call() throws Exception {
        parent.listener.onData(StoreHelper.convertDep(data));
        return null;
    }
}
