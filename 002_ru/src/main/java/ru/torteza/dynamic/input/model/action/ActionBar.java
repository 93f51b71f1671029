package ru.torteza.dynamic.input.model.action;

/**
 * The actions a screen offers: going on to the next screen, back to the previous one, or to
 * payment, which finishes the session.
 */
public class ActionBar {
    private final boolean next;

    private final boolean prev;

    private final boolean pay;

    public ActionBar(final boolean next, final boolean prev, final boolean pay) {
        this.next = next;
        this.prev = prev;
        this.pay = pay;
    }

    public boolean hasNext() {
        return next;
    }

    public boolean hasPrev() {
        return prev;
    }

    public boolean hasPay() {
        return pay;
    }

    @Override
    public String toString() {
        return "ActionBar{next=" + next + ", prev=" + prev + ", pay=" + pay + '}';
    }
}
