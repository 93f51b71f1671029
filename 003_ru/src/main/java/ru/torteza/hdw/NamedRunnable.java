/*
 * Pairs a Runnable with a name, both fixed at construction. toString renders them as
 * NamedRunnable{runnable=..., name=...}.
 */
package ru.torteza.hdw;

public final class NamedRunnable {
    private final Runnable runnable;
    private final String name;

    private NamedRunnable(Runnable runnable, String name) {
        this.runnable = runnable;
        this.name = name;
    }

    private Runnable getRunnable() {
        return runnable;
    }

    private String getName() {
        return name;
    }

    @Override
    public final String toString() {
        return "NamedRunnable{" +
                "runnable=" + runnable +
                ", name=" + name +
                '}';
    }
}
