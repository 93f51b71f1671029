package ru.ralriro.model.locker;

public final class LockerChecks {

    private LockerChecks() {
    }

    /**
     * A controller number is its place among the locker's controllers, counted from 0.
     */
    public static void checkControllerNumber(int controllerNumber) {
        if (controllerNumber < 0) throw new IllegalArgumentException("Controller number is negative: " + controllerNumber);
    }
}
