/*
 * Buffers an operation's outcome and forwards it later. onError and onResult only store their
 * arguments, and a later call overwrites an earlier one. dispatch then passes the stored outcome
 * to the wrapped listener.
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

    @Override
    public void onError(BankModuleError error, String text) {
        this.error = error;
        this.text = text;
    }

    @Override
    public void onResult(T result, CardInfo ci) {
        this.result = result;
        this.ci = ci;
    }

    public void dispatch() {
        if (listener != null) {
            // A stored result wins over any stored error, so a seeded error followed by onResult
            // dispatches the result; with no listener nothing is sent.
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
                // Mirrors the choice dispatch makes, so the log shows what will be sent.
                return "Error:" + error + ", text:" + (text != null ? "'" + text + "'" : "null");
            }
        } else {
            return "No listener";
        }
    }
}
