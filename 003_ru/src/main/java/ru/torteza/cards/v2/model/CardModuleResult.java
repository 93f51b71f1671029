/*
 * Pairs an error with a data value of any type in one immutable holder; both are stored as given
 * and either may be null.
 */
package ru.torteza.cards.v2.model;

public class CardModuleResult<T> {
    private final CardModuleError error;
    private final T data;

    public CardModuleResult(CardModuleError error, T data) {
        this.error = error;
        this.data = data;
    }

    public CardModuleError getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "error=" + error +
                ", data=" + data +
                '}';
    }
}
