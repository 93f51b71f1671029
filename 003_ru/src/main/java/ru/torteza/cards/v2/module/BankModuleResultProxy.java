/*
 * Buffers the outcome of an operation and forwards it to the wrapped listener only when dispatch
 * is called. This lets the caller preset an error that a later report replaces.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.BankModuleError;

public class BankModuleResultProxy<T extends OperationResult> implements BankModuleResultListener<T> {

    private final BankModuleResultListener<T> listener;

    private BankModuleError error;
    private String text;
    private T result;
    private CardInfo ci;

    public BankModuleResultProxy(BankModuleResultListener<T> listener) {
        this.listener = listener;
        this.error = null;
        this.text = null;
        this.result = null;
    }

    public void onError(BankModuleError error, String text) {
        this.error = error;
        this.text = text;
    }

    /**
     * Does not clear an earlier error; dispatch simply prefers a non-null result.
     */
    public void onResult(T result, CardInfo ci) {
        this.result = result;
        this.ci = ci;
    }

    /**
     * A stored result wins over any stored error. When the result is null, the last error and text
     * are sent, and both may be null. With no listener, nothing happens.
     */
    public void dispatch() {
        if (listener != null) {
            if (result != null) {
                listener.onResult(result, ci);
            } else {
                listener.onError(error, text);
            }
        }
    }

    @Override
    public String toString() {
        if (listener != null) {
            if (result != null) {
                return "Result:" + result + ", CardInfo:" + ci;
            } else {
                return "Error:" + error + ", text:" + (text != null ? "'" + text + "'" : "null");
            }
        } else {
            return "No listener";
        }
    }
}
