package ru.torteza.hardware.device.present;

/**
 * State code reported by a present dispenser. Two statuses are equal when their codes are.
 */
public final class PresentStatus {

    private final int state;

    public PresentStatus(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PresentStatus && ((PresentStatus) obj).state == state;
    }

    @Override
    public int hashCode() {
        return state;
    }

    @Override
    public String toString() {
        return "PresentStatus{state=" + state + '}';
    }
}
